/*
 * Registers a screen-sized pass-through encoder config for the type just before Robolectric builds
 * the codec.
 */
package com.selverel.cyzone.maquilladorvirtual.host;

import android.content.res.Resources;
import android.media.MediaCodec;
import android.util.DisplayMetrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the device's video encoder, on Robolectric's ShadowMediaCodec: Robolectric's own
 * encoders take 512-byte buffers, too small for a frame, so every frame would be dropped. An
 * encoder made by type here takes buffers that hold a whole screen in YUV 4:2:0 and hands each
 * frame on as it is given, uncompressed; Robolectric's MediaMuxer writes them to the file.
 */
@Implements(MediaCodec.class)
public class ShadowHostMediaCodec extends ShadowMediaCodec
{
    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder)
    {
        if (encoder && nameIsType)
        {
            DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
            int frame = screen.widthPixels * screen.heightPixels * 3 / 2;
            addEncoder(name, new CodecConfig(frame, frame, (in, out) -> out.put(in)));
        }
        super.__constructor__(name, nameIsType, encoder);
    }
}

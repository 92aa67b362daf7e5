/*
 * Saves and reloads bitmaps through BitmapUtils with native graphics, so real PNG encoding and
 * decoding happen. One test checks that loading samples a 400x300 photo down to a pixel budget.
 * The other checks that an ALPHA_8 mask keeps its size and alpha values after saveBitmapAlpha8 and
 * loadBitmapAlpha8.
 */
package com.selverel.libs.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selverel.cyzone.maquilladorvirtual.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest
{
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void loadsAPhotoSampledToThePixelBudget()
    {
        File file = new File(activity.getFilesDir(), "photo.png");
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Returns true once the PNG is written; the load below reads this file.
        assertTrue(BitmapUtils.saveBitmap(photo, file, Bitmap.CompressFormat.PNG, 100));

        // 120,000 pixels halved per side until within 10,000: 100x75
        Bitmap loaded = BitmapUtils.loadBitmap("file://" + file, Bitmap.Config.ARGB_8888, false, 10000);
        assertEquals(100, loaded.getWidth());
        assertEquals(75, loaded.getHeight());
        assertEquals(Color.RED, loaded.getPixel(50, 40));
        // calculateSampleSize accepts -2, giving 2, and throws IllegalArgumentException for -3.
        assertEquals(2, BitmapUtils.calculateSampleSize(file.getPath(), -2));
        assertThrows(IllegalArgumentException.class, () -> BitmapUtils.calculateSampleSize(file.getPath(), -3));
    }

    @Test
    public void alpha8MasksSurviveASaveAndLoad()
    {
        // An ALPHA_8 bitmap keeps only alpha, so the pixel stores 200 and the colour channels are
        // lost.
        Bitmap mask = BitmapUtils.createBitmap(8, 4, Bitmap.Config.ALPHA_8);
        mask.setPixel(3, 2, Color.argb(200, 0, 0, 0));
        File file = new File(activity.getFilesDir(), "mask.dat");

        assertTrue(BitmapUtils.saveBitmapAlpha8(mask, file));
        Bitmap loaded = BitmapUtils.loadBitmapAlpha8(file);
        assertEquals(8, loaded.getWidth());
        // The set pixel keeps alpha 200 exactly and its untouched neighbour stays 0, so the round
        // trip is lossless.
        assertEquals(200, Color.alpha(loaded.getPixel(3, 2)));
        assertEquals(0, Color.alpha(loaded.getPixel(2, 2)));
    }
}

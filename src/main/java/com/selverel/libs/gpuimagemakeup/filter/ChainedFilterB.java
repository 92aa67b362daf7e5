/*
 * Extends the library's three-input filter with a way to replace the texture coordinates of its
 * second input by packing a float array into a direct buffer. The constructor starts them at the
 * unrotated coordinates, so the second input is sampled upright until a caller sets others.
 */
package com.selverel.libs.gpuimagemakeup.filter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.co.cyberagent.android.gpuimage.GPUImageThreeInputFilter;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Base of the multi-input chain (Texture4Filter and up): a three-input graph filter whose second
 * input's texture coordinates are set with setTextureVertices.
 */
public class ChainedFilterB extends GPUImageThreeInputFilter {

    public ChainedFilterB(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        // Set here, not through setRotation: TextureOverlayFilter takes setRotation for its own
        // input.
        setTextureVertices(TextureRotationUtil.TEXTURE_NO_ROTATION);
    }

    /**
     * @param vertices texture coordinates of the second input, 4 (x, y) corners
     */
    public void setTextureVertices(float[] vertices) {
        // 4 bytes per float in native byte order, the layout GL reads directly; 8 floats take 32
        // bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder());
        buffer.asFloatBuffer().put(vertices);
        // The floats were written through a view, so the byte buffer's position stays at 0, ready
        // to be read from the start.
        mTexture2CoordinatesBuffer = buffer;
    }
}

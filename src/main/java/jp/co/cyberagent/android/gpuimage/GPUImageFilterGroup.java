/*
 * Forwards init, surface size and destroy to every filter it holds, and on draw chooses which
 * filter goes to the screen, then draws all filters in list order. Since each filter reads what
 * its feeders drew earlier in the same pass, sources must be added before the filters they feed.
 */
package jp.co.cyberagent.android.gpuimage;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Draws its filters in the order they were added; the framebuffer graph their addTarget calls
 * built carries the images between them. A filter no other filter feeds reads the group's input
 * texture; the others read their input slots. When the group draws to the screen, the last
 * filter that is fed by the graph draws there (the last filter, if none is fed).
 */
public class GPUImageFilterGroup extends GPUImageFilter {

    /**
     * getFilters hands out this list itself, so changes made through it change the group.
     */
    protected List<GPUImageFilter> mFilters = new ArrayList<GPUImageFilter>();

    private final FloatBuffer mGLCubeBuffer;
    private final FloatBuffer mGLTextureBuffer;
    private final FloatBuffer mGLTextureFlipBuffer;

    public GPUImageFilterGroup() {
        mGLCubeBuffer = toBuffer(CUBE);
        mGLTextureBuffer = toBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
        // Vertically flipped coordinates, used by a fed filter that draws to the screen.
        mGLTextureFlipBuffer = toBuffer(TextureRotationUtil.getRotation(Rotation.NORMAL, false, true));
    }

    public void addFilter(GPUImageFilter filter) {
        if (filter != null) {
            // Null is ignored.
            mFilters.add(filter);
        }
    }

    public List<GPUImageFilter> getFilters() {
        return mFilters;
    }

    /**
     * The group's output is its last filter's output.
     */
    @Override
    public void addTarget(GPUImageFilter target, int slot) {
        // The group must hold a filter before addTarget is called; a filter added afterwards is
        // not linked.
        mFilters.get(mFilters.size() - 1).addTarget(target, slot);
    }

    @Override
    public void onInit() {
        super.onInit();
        for (GPUImageFilter filter : mFilters) {
            filter.ifNeedInit();
        }
    }

    @Override
    public void onDestroy() {
        for (GPUImageFilter filter : mFilters) {
            // Filters are destroyed before the group itself.
            filter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        for (GPUImageFilter filter : mFilters) {
            // Filters with a fixed framebuffer size keep it; only their surface size changes.
            filter.onOutputSizeChanged(width, height);
        }
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer, boolean toScreen) {
        runPendingOnDrawTasks();
        if (!isInitialized() || mFilters.isEmpty()) {
            return;
        }
        // For filters [A, B, C] where A feeds B and nothing feeds C, B is chosen; with nothing
        // fed, C, the last, is.
        GPUImageFilter display = mFilters.get(mFilters.size() - 1);
        for (GPUImageFilter filter : mFilters) {
            if (filter.mFBOHandler.isTargetSet()) {
                display = filter;
            }
        }
        for (GPUImageFilter filter : mFilters) {
            // Every other filter draws off-screen even when the group draws to the screen.
            boolean drawToScreen = toScreen && filter == display;
            if (!filter.mFBOHandler.isTargetSet()) {
                // An unfed filter reads the group's input with the caller's quad and coordinates.
                filter.onDraw(textureId, cubeBuffer, textureBuffer, drawToScreen);
            } else {
                // Framebuffer contents are upside down against the screen.
                filter.onDraw(-1, mGLCubeBuffer, drawToScreen ? mGLTextureFlipBuffer : mGLTextureBuffer, drawToScreen);
            }
        }
    }
}

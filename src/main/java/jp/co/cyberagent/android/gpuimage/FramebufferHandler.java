/*
 * Tracks the framebuffers one filter reads and writes, and hands its output on to other handlers.
 * PointDrawFilter's draw shows the order: obtain an output from the pool, activate it, render,
 * call notifyTargets so each target takes a reference, then release its own output and inputs.
 * Reference counts on TextureFramebuffer decide when a framebuffer goes back to FramebufferPool:
 * every set adds one, every release removes one, and the last release returns it. Slots must be
 * empty before they are set, so each frame has to release before the next one sets them.
 */
package jp.co.cyberagent.android.gpuimage;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FramebufferHandler {

    static final String TAG = FramebufferHandler.class.getSimpleName();
    
    /**
     * Each target handler maps to the slots it receives this handler's output in; -1 means the
     * output becomes the target's own output instead of an input.
     */
    private Map<FramebufferHandler, List<Integer>> targets = new HashMap<>();
    /**
     * Set on a handler when another handler registers it with an index of 0 or more; addTarget
     * never sets it on the caller.
     */
    private boolean hasValidTarget = false;

    private TextureFramebuffer[] inputFramebuffers;
    private TextureFramebuffer outputFramebuffer;
    
    /**
     * Grows or shrinks the input array, keeping the slots that fit: going from 2 to 4 keeps slots
     * 0 and 1 and adds two empty ones, and going from 4 to 2 drops slots 2 and 3 without releasing
     * them.
     */
    public void setInputCapacity(int inputCount) {
        if (inputFramebuffers == null) {
            inputFramebuffers = new TextureFramebuffer[inputCount];
        } else if (inputFramebuffers.length < inputCount) {
            TextureFramebuffer [] inputFramebuffersOld = inputFramebuffers;
            inputFramebuffers = new TextureFramebuffer[inputCount];
            for (int i = 0; i < inputFramebuffersOld.length; i++) {
                inputFramebuffers[i] = inputFramebuffersOld[i];
            }
        } else if (inputFramebuffers.length > inputCount) {
            TextureFramebuffer [] inputFramebuffersOld = inputFramebuffers;
            inputFramebuffers = new TextureFramebuffer[inputCount];
            for (int i = 0; i < inputCount; i++) {
                inputFramebuffers[i] = inputFramebuffersOld[i];
            }
        }
    }

    public void setOutputFramebuffer(TextureFramebuffer framebuffer) {
        // Only one output is held at a time, so releaseOutput must run before a new one is set.
        if (this.outputFramebuffer != null) {
            throw new RuntimeException("OutputFramebuffer has been set.");
        }
        this.outputFramebuffer = framebuffer;
        // This is the handler's own hold on the framebuffer, balanced by removeReference in
        // releaseOutput.
        this.outputFramebuffer.addReference();
    }

    public void obtainOutputFramebuffer(int directWidth, int directHeight) {
        if (outputFramebuffer != null) {
            throw new RuntimeException("OutputFramebuffer has been set.");
        }
        FramebufferPool pool = FramebufferPool.getInstance();
        // Reuses a cached framebuffer of the same size from the current EGL context when there is
        // one, otherwise creates a new one.
        TextureFramebuffer framebuffer = pool.obtain(directWidth, directHeight);
        setOutputFramebuffer(framebuffer);
    }

    public void activateOutput() {
        // Throws NullPointerException unless an output was set or obtained first.
        outputFramebuffer.activate();
    }

    /**
     *
     * @param target the filter whose input you want to add the output of current filter
     * @param index  the index that specifies which input of target filter is bound to the output buffer of current filter
     */
    public void addTarget(FramebufferHandler target, int index) {
        // -1 is the only negative value allowed; anything lower is rejected.
        if (index < -1) {
            throw new IllegalArgumentException("Invalid index " + index);
        }

        if (targets.containsKey(target)) {
            boolean existing = false;
            List<Integer> currentIndices = targets.get(target);
            // Scans the whole list; a repeated target-and-index pair is logged and ignored, so
            // notifyTargets never sets the same slot twice, which would throw.
            for (int currentIndex : currentIndices) {
                if (currentIndex == index) {
                    existing = true;
                }
            }
            if (existing) {
                Log.d(TAG, "You already added this target at specified index");
                return;
            } else {
                currentIndices.add(index);
            }
        } else {
            List<Integer> currentIndices = new ArrayList<>();
            currentIndices.add(index);
            targets.put(target, currentIndices);
        }

        // Only input links with an index of 0 or more mark the target; an output link with -1
        // leaves its flag alone.
        if (index >= 0) {
            target.hasValidTarget = true;
        }
    }

    public void clear() {
        releaseInputs();
        releaseOutput();
        // A new map replaces the old one, dropping every link this handler had to its targets.
        targets = new HashMap<>();
        hasValidTarget = false;
    }

    public void notifyTargets() {
        // Each link gives the target its own reference, so this must run before releaseOutput.
        // With two input targets the count goes from 1 to 3, then releaseOutput brings it to 2 and
        // the framebuffer stays active.
        for (Map.Entry<FramebufferHandler, List<Integer>> filterInfo : targets.entrySet()) {
            FramebufferHandler targetHandler = filterInfo.getKey();
            List<Integer> indices = filterInfo.getValue();
            for (int index : indices) {
                if (index < 0) {
                    // if index is smaller than 0 then this is not an filter so just set output
                    targetHandler.setOutputFramebuffer(outputFramebuffer);
                } else {
                    targetHandler.setInputFramebuffer(outputFramebuffer, index);
                }
            }
        }
    }

    public void setInputFramebuffer(TextureFramebuffer framebuffer, int index) {
        // Requires setInputCapacity to have been called with a count above index and the slot to
        // have been released since its last use; otherwise this throws.
        if (inputFramebuffers[index] != null) {
            throw new RuntimeException("InputFramebuffer " + index + " has been set.");
        }
        this.inputFramebuffers[index] = framebuffer;
        framebuffer.addReference();
    }

    public void releaseOutput() {
        if (outputFramebuffer != null) {
            // Only the last holder returns the framebuffer to the pool; the others just drop their
            // reference.
            if (outputFramebuffer.removeReference() == 0) {
                FramebufferPool pool = FramebufferPool.getInstance();
                pool.release(outputFramebuffer);
            }
            outputFramebuffer = null;
        }
    }

    public void releaseInputs() {
        // A handler whose capacity was never set loops zero times.
        int n = inputFramebuffers != null ? inputFramebuffers.length : 0;
        for (int i = 0; i < n; i++) {
            if (inputFramebuffers[i] != null) {
                if (inputFramebuffers[i].removeReference() == 0) {
                    FramebufferPool pool = FramebufferPool.getInstance();
                    pool.release(inputFramebuffers[i]);
                }
                inputFramebuffers[i] = null;
            }
        }
    }

    public int getInputTextureId(int paramIndex) {
        // Returns -1 when there is no input array or the slot is empty; an index at or past the
        // capacity still throws.
        return inputFramebuffers != null && inputFramebuffers[paramIndex] != null ? inputFramebuffers[paramIndex].getTextureId() : -1;
    }

    public boolean hasOutput() {
        return outputFramebuffer != null;
    }
    
    public boolean isTargetSet() {
        return hasValidTarget;
    }

    public void logState() {
        Log.d(TAG, "=== FBO Handler print START ===");
        if (outputFramebuffer == null) {
            Log.d(TAG, "Output FBO is null");
        } else {
            outputFramebuffer.logStateLabeled("Output FBO");
        }

        if (inputFramebuffers == null || inputFramebuffers.length == 0) {
            Log.d(TAG, "Input FBO is null");
        } else {
            for (int i = 0; i < inputFramebuffers.length; i++) {
                TextureFramebuffer framebuffer = inputFramebuffers[i];
                if (framebuffer == null) {
                    Log.d(TAG, "Input FBO " + i + " is null");
                } else {
                    framebuffer.logStateLabeled("Input FBO " + i);
                }
            }
        }
        Log.d(TAG, "=== FBO Handler print END ===");
    }

    public boolean matchesOutput(int directWidth, int directHeight) {
        // Returns false when no output is held, so callers treat that like a size mismatch.
        return hasOutput() ? outputFramebuffer.matchesSize(directWidth, directHeight) : false;
    }
}

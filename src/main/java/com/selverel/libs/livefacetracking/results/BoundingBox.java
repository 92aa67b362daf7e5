/*
 * Wraps an Android Rect as {left, top, right, bottom}, built from a four-int array or a Rect, and
 * converts back to that array only when isValid passes.
 */
package com.selverel.libs.livefacetracking.results;

import android.graphics.Rect;

public class BoundingBox
{
    public Rect rect;

    /**
     * A null array or one not exactly four long leaves rect null, so isValid is false and toArray
     * returns null.
     */
    public BoundingBox(final int[] array) {
        if (array != null && array.length == 4) {
            this.rect = new Rect(array[0], array[1], array[2], array[3]);
        }
        else {
            this.rect = null;
        }
    }

    public BoundingBox(final Rect rect) {
        this.rect = rect;
    }

    public BoundingBox copy() {
        return new BoundingBox(new Rect(this.rect));
    }

    public boolean isValid() {
        // For example, Rect(10, 20, 110, 140) passes, while a negative left fails.
        return this.rect != null && !this.rect.isEmpty() && this.rect.width() > 0 && this.rect.height() > 0 && this.rect.left >= 0 && this.rect.right >= 0;
    }

    public int[] toArray() {
        return (!this.isValid())? null : new int[] { this.rect.left, this.rect.top, this.rect.right, this.rect.bottom };
    }
}

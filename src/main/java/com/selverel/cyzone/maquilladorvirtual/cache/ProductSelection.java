/*
 * Holds the chosen product line and calls a weakly held listener on every select, including
 * repeats of the same line or null.
 */
package com.selverel.cyzone.maquilladorvirtual.cache;

import com.selverel.cyzone.maquilladorvirtual.config.ProductLine;

import java.lang.ref.WeakReference;

public class ProductSelection {
    private ProductLine selected = null;
    /**
     * Once the listener is collected, selections are still stored but nobody is told.
     */
    private final WeakReference<SelectionListener> cache;

    public ProductSelection(SelectionListener cache) {
        this.cache = new WeakReference<>(cache);
    }

    public void select(ProductLine line) {
        selected = line;
        SelectionListener listener = this.cache.get();
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    public ProductLine getSelected() {
        return selected;
    }

    public interface SelectionListener {
        void onSelectionChanged();
    }
}

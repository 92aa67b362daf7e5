/*
 * Holds one value through a strong, soft or weak reference chosen by ReferenceType, so the same
 * holder can either keep a value alive or let the garbage collector reclaim it. At most one of the
 * three reference fields is non-null, and only the field matching type is read. set and setType
 * both clear all three fields before storing.
 */
package com.selverel.libs.data;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public class ReferenceHolder<T> {

    private T strongRef;
    private WeakReference<T> weakRef;
    private SoftReference<T> softRef;

    public enum ReferenceType {
        hard, soft, weak
    }

    private ReferenceType type = ReferenceType.soft;

    public ReferenceHolder(T val, ReferenceType type) {
        this.type = type;
        set(val);
    }

    public ReferenceHolder() {
        this(null, ReferenceType.soft);
    }

    public ReferenceHolder(ReferenceType t) {
        this(null, t);
    }

    public ReferenceHolder(T val) {
        this(val, ReferenceType.soft);
    }

    /**
     * Re-stores the current value under the new type. If a soft or weak referent has already been
     * collected, the holder ends up empty.
     */
    public void setType(ReferenceType type) {
        T prev = resolve();
        clear();
        this.type = type;
        set(prev);
    }

    /**
     * Returns null when nothing was set or when the soft or weak referent has been cleared by the
     * collector.
     */
    private T resolve() {
        T obj = null;
        switch (type) {
        case hard: {
            obj = strongRef;
            break;
        }
        case soft: {
            if (softRef != null) {
                obj = softRef.get();
            }
            break;
        }
        case weak: {
            if (weakRef != null) {
                obj = weakRef.get();
            }
            break;
        }
        default: {
            throw new IllegalStateException();
        }
        }

        return obj;
    }

    public void clear() {
        strongRef = null;
        softRef = null;
        weakRef = null;
    }

    /**
     * Setting null just empties the holder, which get then reports the same way as a collected
     * value.
     */
    public void set(T val) {
        clear();
        if (val != null) {
            switch (type) {
            case hard: {
                strongRef = val;
                break;
            }
            case soft: {
                softRef = new SoftReference<T>(val);
                break;
            }
            case weak: {
                weakRef = new WeakReference<T>(val);
                break;
            }
            default: {
                throw new IllegalStateException();
            }
            }
        }
    }

    public T get() {
        return resolve();
    }

}

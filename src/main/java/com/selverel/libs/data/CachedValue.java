/*
 * Computes a value lazily and keeps it in a ReferenceHolder, soft by default, so the garbage
 * collector may drop it. get recomputes through the Computable whenever the holder is empty:
 * before the first call, after clear, or after the referent has been collected.
 */
package com.selverel.libs.data;

public class CachedValue<T> {

    private ReferenceHolder<T> holder = new ReferenceHolder<T>();
    private Computable<T> computable;

    public interface Computable<T> {

        public T compute();

    }

    public CachedValue(Computable<T> computable, ReferenceHolder.ReferenceType type) {
        this.computable = computable;
        holder.setType(type);
    }

    public CachedValue(Computable<T> computable) {
        this(computable, ReferenceHolder.ReferenceType.soft);
    }

    public void setType(ReferenceHolder.ReferenceType type) {
        holder.setType(type);
    }

    public void clear() {
        holder.clear();
    }

    private void put(T val) {
        holder.set(val);
    }

    /**
     * A null result from compute throws NullPointerException instead of being stored, because a
     * stored null would look the same as an empty holder and would trigger a recompute on every
     * call.
     */
    public T get() {
        T data = holder.get();
        if (data == null) {
            data = computable.compute();
            if (data == null) {
                throw new NullPointerException("computale returned null");
            }
            put(data);
        }

        return data;
    }

}

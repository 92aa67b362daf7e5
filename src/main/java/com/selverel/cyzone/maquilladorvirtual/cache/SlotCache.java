/*
 * Keeps, for each ProductGroup, one fixed-size array of Settings slots tied to a single
 * ProductType, and a current slot index for each type. Products are added at their type's current
 * index, placed at explicit indices, removed by case-insensitive title, or cleared. Placing a
 * product of another type in the same group empties that group first, so a group holds one type at
 * a time. resizeSlots changes a group's slot count and moves the index to the first empty slot.
 * Mutations report onChanged to a weakly held listener, and index writes report onTypeChanged.
 */
package com.selverel.cyzone.maquilladorvirtual.cache;

import com.selverel.cyzone.maquilladorvirtual.config.Placement;
import com.selverel.cyzone.maquilladorvirtual.config.ProductGroup;
import com.selverel.cyzone.maquilladorvirtual.config.ProductType;
import com.selverel.cyzone.maquilladorvirtual.config.Settings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;

public class SlotCache {

    /**
     * Filled for every ProductGroup in the constructor, so lookups by group find a slot from then
     * on.
     */
    private EnumMap<ProductGroup, CategorySlot> slotsByCategory = new EnumMap<>(ProductGroup.class);
    /**
     * Indices are kept per type although slots are per group; a type with no entry reads as 0
     * through indexOf.
     */
    private EnumMap<ProductType, Integer> indexByType = new EnumMap<>(ProductType.class);
    private final WeakReference<SlotCacheListener> listener;

    public SlotCache(ProductLevels levels, SlotCacheListener listener) {

        for (ProductGroup group : ProductGroup.values()) {
            ProductType[] types = group.types.toArray(new ProductType[0]);
            // The initial slot count comes from levels.getStepValue of the group's first type; a
            // group with no types gets NONE and a zero-length array, in which placeAt stores
            // nothing.
            slotsByCategory.put(group, new CategorySlot(types.length > 0 ? types[0] : ProductType.NONE, new Settings[types.length > 0 ? levels.getStepValue(types[0]) : 0]));
            for (ProductType type : types) {
                indexByType.put(type, 0);
            }
        }

        this.listener = new WeakReference<>(listener);
    }

    private void notifyChanged() {
        SlotCacheListener listener = this.listener.get();
        if (listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Title is the identity used by every comparison, so a product without one is ignored
     * everywhere.
     */
    public boolean isValid(Settings product) {
        return product != null && product.title != null;
    }

    public boolean contains(Settings product) {
        if (!isValid(product)) { return false; }


        ProductGroup group = ProductGroup.groupOf(product.category);
        CategorySlot slot = slotsByCategory.get(group);

        // A product whose type differs from the group's current type is never reported as
        // contained, even when a slot has the same title.
        if (slot.type == product.category) {
            for (Settings each : slot.slots) {
                if (isValid(each) && each.title.equalsIgnoreCase(product.title)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void placeAtCurrent(Settings product) {
        if (isValid(product)) {
            placeAt(product, indexOf(product.category));
        }
    }

    private void placeAt(Settings product, int index) {
        if (isValid(product)) {
            ProductGroup group = ProductGroup.groupOf(product.category);
            CategorySlot slot = slotsByCategory.get(group);

            // Switching the group to another type drops its stored products but keeps the slot
            // count.
            if (slot.type != product.category) {
                slot.type = product.category;
                slot.slots = new Settings[slot.slots.length];
            }

            if (slot.slots.length > 0) {
                // The index wraps around the array: with 3 slots, index 4 writes slot 1.
                slot.slots[index % slot.slots.length] = product;
            }

        }
    }

    /**
     * No bounds check here; placeAt wraps the stored value when it is used.
     */
    public void setIndex(ProductType type, int index) {
        if (type != null) {
            storeIndex(type, index);
        }
    }

    public void resizeSlots(ProductType product, int newLevel) {

        ProductGroup group = ProductGroup.groupOf(product);
        CategorySlot slot = slotsByCategory.get(group);

        if (slot.type != product) {
            slot.type = product;
            slot.slots = new Settings[slot.slots.length];
        }

        int newIndex = indexOf(product);

        // Example: slots [A,B,C] resized to 2 become [A,B] with no empty slot, so the index is 0;
        // resized to 5 they become [A,B,C,null,null] and the index is 3. With an unchanged count,
        // the stored index is kept.
        if (slot.slots.length != newLevel) {
            Settings[] newSlots = new Settings[newLevel];
            for (int i = 0; i < newSlots.length; i++) {
                if (i < slot.slots.length) {
                    newSlots[i] = slot.slots[i];
                } else {
                    newSlots[i] = null;
                }
            }
            slot.slots = newSlots;

            // Point at the first empty slot, or at 0 when every slot is filled.
            for (int i = 0; i < newSlots.length; i++) {
                if (newSlots[i] == null) {
                    newIndex = i;
                    break;
                } else {
                    newIndex = 0;
                }
            }
        }

        // newLevel must be positive, because modulo by zero throws ArithmeticException.
        storeIndex(product, newIndex%newLevel);

        notifyChanged();
    }

    private void storeIndex(ProductType product, int newLevel) {
        if (product != null) {
            // onTypeChanged fires even when the stored index is unchanged.
            indexByType.put(product, newLevel);
            SlotCacheListener listener = this.listener.get();

            if (listener != null) {
                listener.onTypeChanged(product);
            }
        }
    }

    public void addProduct(Settings product) {
        // onChanged fires even when the product was invalid and nothing was placed.
        placeAtCurrent(product);
        notifyChanged();
    }

    public void addProducts(ArrayList<Settings> products) {
        if (products != null) {
            for (Settings product : products) {
                placeAtCurrent(product);
            }
            notifyChanged();
        }
    }

    /**
     * placement.strength serves as the slot index and wraps through placeAt; one onChanged follows
     * the whole batch.
     */
    public void placeAll(ArrayList<Placement> products) {
        if (products != null) {
            for (Placement placement : products) {
                Settings product = placement.product;
                int index = placement.strength;
                if (product != null) {
                    placeAt(product, index);
                }
            }
            notifyChanged();
        }
    }

    public void removeProduct(Settings product) {
        // Matching ignores the group's current type and clears every slot with an equal title;
        // invalid input sends no notification.
        if (isValid(product)) {
            ProductGroup group = ProductGroup.groupOf(product.category);
            CategorySlot slot = slotsByCategory.get(group);

            for (int i = 0; i < slot.slots.length; i ++) {
                Settings each = slot.slots[i];
                if (isValid(each) && each.title.equalsIgnoreCase(product.title)) {
                    slot.slots[i] = null;
                }
            }
            notifyChanged();
        }
    }

    public void clearType(ProductType product) {
        if (product != null) {
            ProductGroup group = ProductGroup.groupOf(product);
            CategorySlot slot = slotsByCategory.get(group);
            // Does nothing, and sends no notification, when the group currently holds another
            // type.
            if (slot.type == product) {
                slot.slots = new Settings[slot.slots.length];
                storeIndex(product, 0);
                notifyChanged();
            }
        }
    }

    /**
     * Keeps each group's type and slot count, resets every type's index to 0 with one
     * onTypeChanged each, and then sends one onChanged.
     */
    public void clearAll() {

        for (ProductGroup group : ProductGroup.values()) {
            CategorySlot slot = slotsByCategory.get(group);
            slot.slots = new Settings[slot.slots.length];
            for (ProductType type : group.types) {
                storeIndex(type, 0);
            }
        }

        notifyChanged();
    }

    /**
     * Empty slots are included as nulls, in ProductGroup declaration order, because EnumMap
     * iterates that way.
     */
    public ArrayList<Settings> getAllProducts() {
        ArrayList<Settings> products = slotsByCategory != null ? new ArrayList<Settings>() : new ArrayList<Settings>();
        if (slotsByCategory != null) {
            for (CategorySlot slot : slotsByCategory.values()) {
                for (Settings product : slot.slots) {
                    products.add(product);
                }
            }
        }
        return products;
    }

    /**
     * The arrays are the live ones; a later retype, resize or clear replaces a group's array, so a
     * map taken earlier no longer follows that group.
     */
    public EnumMap<ProductGroup, Settings[]> getSlotMap() {
        EnumMap<ProductGroup, Settings[]> returned = new EnumMap<>(ProductGroup.class);

        EnumMap<ProductGroup, CategorySlot> slotMap = this.slotsByCategory;

        if (slotMap != null) {
            for (ProductGroup key : slotMap.keySet()) {
                if (key != null) {
                    CategorySlot slot = slotMap.get(key);
                    if (slot != null && slot.slots != null) {
                        returned.put(key, slot.slots);
                    }
                }
            }
        }

        return returned;
    }

    /**
     * Nulls for empty slots are kept; the list is empty when the group currently holds another
     * type.
     */
    public ArrayList<Settings> getProductsOfType(ProductType product) {
        ArrayList<Settings> located = new ArrayList<>();

        ProductGroup group = ProductGroup.groupOf(product);

        CategorySlot slot = this.slotsByCategory.get(group);
        if (slot.type == product) {
            for (Settings each : slot.slots) {
                located.add(each);
            }
        }

        return located;
    }

    /**
     * Unlike getProductsOfType, this skips nulls and ignores which type the group holds.
     */
    public ArrayList<Settings> getProductsOfCategory(ProductGroup category) {
        ArrayList<Settings> located = new ArrayList<>();
        CategorySlot slots = slotsByCategory.get(category);
        for (Settings product : slots.slots) {
            if (product != null) {
                located.add(product);
            }
        }

        return located;
    }

    public int getIndex(ProductType type) {
        return indexOf(type);
    }

    /**
     * Returns 0 for null and for types that never had an index stored.
     */
    public int indexOf(ProductType type) {
        if (type != null) {
            Integer index = indexByType.get(type);
            return index != null ? index : 0;
        }
        return 0;
    }


    public interface SlotCacheListener {
        void onTypeChanged(ProductType type);
        void onChanged();
    }

    /**
     * type is the only product type whose entries count in this group.
     */
    private class CategorySlot {
        public ProductType type;
        public Settings[] slots;
        public CategorySlot(ProductType type, Settings[] slots) {
            this.type = type;
            this.slots = slots;
        }
    }
}

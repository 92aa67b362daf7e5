/*
 * Turns the menu configuration, the URL look settings and the available product lines into the
 * ordered list of LookDraft entries held in menuItems, and later finds options in that list.
 * buildMenu first files each active settings entry under the look and category item whose
 * subcategory key it names, then adds instant looks whose categories have a product line. After
 * that it sorts the looks, sorts each look's category items and assigns option indices from the
 * look aliases and the subcategory subtype orders. menuItems is replaced in one assignment at the
 * end, so findOption sees an empty list before the first build.
 */
package com.selverel.cyzone.maquilladorvirtual.cache;

import android.text.TextUtils;

import com.selverel.cyzone.maquilladorvirtual.config.CategoryItem;
import com.selverel.cyzone.maquilladorvirtual.config.LookDraft;
import com.selverel.cyzone.maquilladorvirtual.config.MakeupConfig;
import com.selverel.cyzone.maquilladorvirtual.config.Look;
import com.selverel.cyzone.maquilladorvirtual.config.Option;
import com.selverel.cyzone.maquilladorvirtual.config.ProductLine;
import com.selverel.cyzone.maquilladorvirtual.config.Settings;
import com.selverel.cyzone.maquilladorvirtual.config.Subcategory;
import com.selverel.cyzone.maquilladorvirtual.utils.ProductUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MenuBuilder {
    /**
     * Starts empty and is replaced as a whole by buildMenu; findOption scans it in its sorted
     * order.
     */
    public ArrayList<LookDraft> menuItems = new ArrayList<>();

    // Builds the LookDraft menu items from the look configs of the menu
    public void buildMenu(MakeupConfig menuConfig, ArrayList<Settings> looksOnUrl, ArrayList<ProductLine> productLines) {

        // If any argument is null, nothing happens and menuItems keeps its previous value; if only
        // the categories list is null, menuItems becomes an empty list.
        if(menuConfig != null && looksOnUrl != null && productLines != null) {

            // The config's categories act as looks, and each look's layers are the subcategories
            // matched against settings keys.
            ArrayList<Look> lookConfigs = menuConfig.categories;
            ArrayList<LookDraft> menuItemsResult = new ArrayList<>();

            if(lookConfigs != null) {
                // These maps keep the ordering lists for each draft and category item, which can
                // only be applied once every draft has been built; they are keyed by the draft and
                // item objects.
                HashMap<LookDraft, ArrayList<String>> tagsMap = new HashMap<>();
                HashMap<LookDraft, ArrayList<String>> itemOrderMap = new HashMap<>();
                HashMap<CategoryItem, ArrayList<String>> categorySubTypeOrderMap = new HashMap<>();

                for (Settings config : looksOnUrl) {
                    // Entries that ProductUtils.isInactive rejects add nothing to the menu.
                    if(ProductUtils.isInactive(config))
                        continue;

                    Look foundLook = null;
                    Subcategory foundSubCategory = null;

                    // The first look whose subcategory key matches, ignoring case, wins, even if
                    // a later look has the same subcategory key.
                    if (config.category != null && config.category.key != null) {
                        String configSubCategory = config.category.key;
                        for (Look lookConfig : lookConfigs) {
                            if(lookConfig != null && lookConfig.layers != null) {
                                for (Subcategory subCat : lookConfig.layers) {
                                    if (subCat != null && subCat.key != null) {
                                        if (configSubCategory.equalsIgnoreCase(subCat.key)) {
                                            foundLook = lookConfig;
                                            foundSubCategory = subCat;
                                            break;
                                        }
                                    }
                                }
                                if (foundLook != null)
                                    break;
                            }
                        }
                    }

                    // Looks are merged by exact, case-sensitive title, so two settings entries that
                    // map to the same look share one LookDraft.
                    if (foundLook != null && foundLook.title != null && foundSubCategory != null && foundSubCategory.name != null) {
                        LookDraft newLookDraft = null;
                        for (LookDraft lookDraft : menuItemsResult) {
                            if (lookDraft != null && lookDraft.title != null) {
                                if (lookDraft.title.equals(foundLook.title)) {
                                    newLookDraft = lookDraft;
                                    break;
                                }
                            }
                        }

                        // Only a newly created draft records its look's tags and aliases, so later
                        // entries for the same title do not change that draft's ordering lists.
                        if (newLookDraft == null) {
                            newLookDraft = new LookDraft(foundLook);

                            menuItemsResult.add(newLookDraft);

                            tagsMap.put(newLookDraft, foundLook.tags);
                            itemOrderMap.put(newLookDraft, foundLook.aliases);
                        }

                        CategoryItem catItem = null;
                        // There is no break, so if two items share a name the last one is reused.
                        for (CategoryItem ci : newLookDraft.steps) {
                            if (ci != null && ci.name != null) {
                                if (ci.name.equals(foundSubCategory.name)) {
                                    catItem = ci;
                                }
                            }
                        }

                        if (catItem == null) {
                            catItem = new CategoryItem(foundSubCategory);
                            newLookDraft.steps.add(catItem);

                            // Only items created here get a subtype order, and instant-look items
                            // from the second loop never enter this map, so the last index pass
                            // skips their options.
                            categorySubTypeOrderMap.put(catItem, foundSubCategory.subtypeOrder);
                        }

                        // Add the Option to the category item if it's not already represented as an option in there
                        if (catItem.options != null && !TextUtils.isEmpty(config.name)) {
                            boolean shouldAdd = true;

                            // Option names are compared case-sensitively here, so two names that
                            // differ only in case both get options.
                            for (Option o : catItem.options) {
                                if (o != null && !TextUtils.isEmpty(o.name)) {
                                    if (config.name.equals(o.name)) {
                                        shouldAdd = false;
                                    }
                                }
                            }

                            if (shouldAdd) {
                                // Frame indices are looked up by the exact option name; a name
                                // missing from the subcategory's map gets an empty list rather
                                // than null.
                                ArrayList<Integer> frameIndices = foundSubCategory.subtypeOptionMap.get(config.name);
                                if (frameIndices == null)
                                    frameIndices = new ArrayList<>();

                                Option opt = new Option(config.name);
                                opt.values = frameIndices;

                                catItem.options.add(opt);
                            }
                        }
                    }
                }

                // For instant looks, add the category items that have a matching product line
                for (Look lookConfig : lookConfigs) {
                    // Instant looks are added after every settings-driven look, so without a
                    // categoryOrder they come last.
                    if (lookConfig != null) {
                        // Instant looks are built from the product lines, not from the URL
                        // settings. This uses a case-sensitive title check, unlike isInstant, which
                        // ignores case.
                        if ("instant".equals(lookConfig.title)) {
                            // A new draft is made for each look titled instant, without looking
                            // for an existing draft of that title.
                            LookDraft newLookDraft = new LookDraft(lookConfig);

                            // Each subcategory needs a corresponding product line to be shown
                            if(lookConfig.layers != null) {
                                for (Subcategory subCat : lookConfig.layers) {
                                    if (subCat == null)
                                        continue;

                                    CategoryItem catItem = new CategoryItem(subCat);

                                    // Each subcategory is added at most once, at the first
                                    // matching product line; with no match it is left out.
                                    if (catItem.key != null) {
                                        // See if any product line matches
                                        for (ProductLine line : productLines) {
                                            if (line == null || line.lineName == null)
                                                continue;

                                            // Product line names are trimmed before the
                                            // case-insensitive match; category keys are not.
                                            if (line.lineName.trim().equalsIgnoreCase(catItem.key)) {
                                                newLookDraft.steps.add(catItem);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // An instant look with no matching product line is left out of the
                            // menu entirely.
                            if(newLookDraft.steps != null && !newLookDraft.steps.isEmpty()) {
                                menuItemsResult.add(newLookDraft);

                                tagsMap.put(newLookDraft, lookConfig.tags);
                                itemOrderMap.put(newLookDraft, lookConfig.aliases);
                            }
                        }
                    }
                }

                // Set order of looks for the menu based on this array
                final ArrayList<String> categoryOrder = menuConfig.categoryOrder;
                // With no categoryOrder, the looks stay in build order: the order their first
                // settings entries appeared, then instant looks.
                if (categoryOrder != null) {
                    // A draft is ranked by the first categoryOrder entry that names either draft.
                    // Looks not listed compare as equal, so the stable sort keeps their insertion
                    // order. For example, with order ["b","a"], drafts [a, c, b] sort to [b, a,
                    // c].
                    Collections.sort(menuItemsResult, new Comparator<LookDraft>() {
                        @Override
                        public int compare(LookDraft lk1, LookDraft lk2) {
                            // Null drafts or titles are treated as unranked.
                            if (lk1 == null || lk2 == null || lk1.title == null || lk2.title == null)
                                return 0;

                            for (String order : categoryOrder) {
                                if(order != null) {
                                    if (order.equalsIgnoreCase(lk1.title))
                                        return -1;

                                    if (order.equalsIgnoreCase(lk2.title))
                                        return 1;
                                }
                            }

                            return 0;
                        }
                    });
                }

                // Drafts are visited through the map filled when each draft was added, and both
                // build loops add such an entry.
                for (LookDraft lookDraft : tagsMap.keySet()) {
                    if(lookDraft == null || lookDraft.steps == null)
                        continue;

                    final ArrayList<String> tags = tagsMap.get(lookDraft);
                    // A null tags list leaves that draft's steps in insertion order.
                    if (tags != null) {
                        // This uses the same first-match rule as the look sort, applied to
                        // category items with the look's subcategory order (tags).
                        Collections.sort(lookDraft.steps, new Comparator<CategoryItem>() {
                            @Override
                            public int compare(CategoryItem c1, CategoryItem c2) {
                                if (c1 == null || c2 == null || c1.key == null || c2.key == null)
                                    return 0;

                                for (String tag : tags) {
                                    if(tag != null) {
                                        if (tag.equalsIgnoreCase(c1.key))
                                            return -1;

                                        if (tag.equalsIgnoreCase(c2.key))
                                            return 1;
                                    }
                                }

                                return 0;
                            }
                        });
                    }
                }

                // First index pass: an option's index is its position in the look's aliases,
                // matched ignoring case; options not named there keep the index they already had.
                for (LookDraft lookDraft : itemOrderMap.keySet()) {
                    if (lookDraft == null || lookDraft.steps == null)
                        continue;

                    ArrayList<String> itemOrder = itemOrderMap.get(lookDraft);
                    if (itemOrder != null) {
                        for (CategoryItem ci : lookDraft.steps) {
                            if (ci == null || ci.options == null)
                                continue;

                            for (Option o : ci.options) {
                                if (o == null || o.name == null)
                                    continue;

                                // The position in the option order becomes the option's index. If
                                // a name appears twice in the list, the later index wins.
                                for (int locaIndex = 0; locaIndex < itemOrder.size(); locaIndex++) {
                                    String s = itemOrder.get(locaIndex);

                                    if(s != null) {
                                        if (s.equalsIgnoreCase(o.name)) {
                                            o.index = locaIndex;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // This pass runs after the alias pass, so a position in the subcategory's subtype
                // order overrides an alias position for the same option. For example, aliases [x,
                // y] give option y index 1, and a subtype order of [y] then sets it to 0.
                for (LookDraft lookDraft : itemOrderMap.keySet()) {
                    if (lookDraft == null || lookDraft.steps == null)
                        continue;

                    for (CategoryItem ci : lookDraft.steps) {
                        if (ci == null || ci.options == null)
                            continue;

                        ArrayList<String> localItemOrder = categorySubTypeOrderMap.get(ci);
                        if (localItemOrder != null) {
                            for (Option o : ci.options) {
                                if (o == null || o.name == null)
                                    continue;

                                for (int localOrderIndex = 0; localOrderIndex < localItemOrder.size(); localOrderIndex++) {
                                    String localOrder = localItemOrder.get(localOrderIndex);
                                    if (localOrder != null) {
                                        if (localOrder.equalsIgnoreCase(o.name)) {
                                            o.index = localOrderIndex;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Assigned only after sorting and indexing are done, so menuItems never holds a
            // half-built list.
            this.menuItems = menuItemsResult;
        }
    }

    /**
     * This throws if the draft's title is null.
     */
    public boolean isInstant(LookDraft itemLookDraft) {
        // A null draft yields false.
        if(itemLookDraft != null && itemLookDraft.title.equalsIgnoreCase("instant"))
            return true;

        return false;
    }

    /**
     * Returns the first option, over menuItems in sorted order, whose category key and option name
     * match the settings, ignoring case. Returns null if there is no match or the settings lack a
     * category or option name.
     */
    public Option findOption(Settings config) {
        Option foundOption = null;

        if(config != null && config.category != null && !TextUtils.isEmpty(config.category.key) && !TextUtils.isEmpty(config.name)) {
            // Find the Look & Category
            for (LookDraft draft : this.menuItems) {
                if (draft == null || draft.steps == null)
                    continue;

                for (CategoryItem item : draft.steps) {
                    if (item == null || item.options == null)
                        continue;

                    // Category keys are compared ignoring case here, while the build matched
                    // category item names exactly.
                    if (config.category.key.equalsIgnoreCase(item.key)) {
                        // Find the Option, if it exists
                        for (Option o : item.options) {
                            if (o != null && config.name.equalsIgnoreCase(o.name)) {
                                foundOption = o;
                                // The break leaves only the option loop, so a later matching
                                // category item in the same draft replaces this result; the draft
                                // loop stops after the first draft that produced a match.
                                break;
                            }
                        }
                    }
                }

                if (foundOption != null)
                    break;
            }
        }

        return foundOption;
    }
}

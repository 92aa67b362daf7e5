/*
 * Turns a JSON configuration document into a MakeupConfig holding opaque ARGB colours, the
 * opening-screen settings, model entries, the recognised main categories with their subcategories,
 * and the main category order. parse walks the document from top to bottom. It passes each model
 * object to ModelEntry.fromJson and builds one Look per recognised category, filled with
 * Subcategory items. Any JSON or encoding error makes it return null rather than a partial result.
 * parseDefault runs the same path over the embedded DEFAULT_CONFIG_JSON, and the copy constructor
 * builds new lists, so adding or removing entries in a copy leaves the source's lists untouched.
 */
package com.selverel.cyzone.maquilladorvirtual.config;

import android.graphics.Color;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public class MakeupConfig {
    /**
     * Each colour field holds an opaque ARGB int that parse builds from a hex string in the global
     * object; the mob-prefixed fields come from the mob_ keys of that same object.
     */
    public int mainOffTextColor;
    public int mainHoverTextColor;
    public int mainOnTextColor;
    public int mainOnBgColor;
    public int subOffTextColor;
    public int subHoverTextColor;
    public int subOnTextColor;
    public int mobMainOffTextColor;
    public int mobMainHoverTextColor;
    public int mobMainOnTextColor;
    public int mobMainOnBgColor;
    public int mobSubOffTextColor;
    public int mobSubHoverTextColor;
    public int mobSubOnTextColor;
    /**
     * Opening-screen values read from global: init_bgimg is kept verbatim, and the init_bg_cta
     * object supplies an enabled flag (true only for 1), an integer mode and a target string,
     * which may be empty.
     */
    public String initBgImage;
    public boolean initCtaEnabled;
    public int initCtaMode;
    public String initCtaTarget;
    /**
     * Filled only by parse or the copy constructor; all three start empty, so a config made with
     * the no-argument constructor has no models, categories or order.
     */
    public ArrayList<ModelEntry> models = new ArrayList<ModelEntry>();
    public ArrayList<Look> categories = new ArrayList<Look>();
    public ArrayList<String> categoryOrder = new ArrayList<String>();

    /**
     * Only these four maincategory ids are parsed, and categories keeps this order; other ids in
     * the JSON, such as init, hair, accesory and effect in the default, are skipped even though
     * maincategory_order may list them.
     */
    private static final String[] CATEGORY_IDS = new String[] { "face", "eyes", "lips", "instant" };

    /**
     * Returns null when jsonStr is not valid JSON, when a required key is missing or has the wrong
     * type, or on an encoding error. The required keys are global with all fourteen colour
     * strings, init_bgimg and init_bg_cta, the model array and the maincategory object, plus name
     * and enable inside each parsed category and subcategory.
     */
    public static MakeupConfig parse(String jsonStr) {
        MakeupConfig makeup = new MakeupConfig();
        try {
            org.json.JSONObject config = new org.json.JSONObject(jsonStr);

            org.json.JSONObject global = config.getJSONObject("global");

            // Prefixing FF forces full alpha, so "000000" becomes "#FF000000", opaque black; a
            // value whose prefixed form Color.parseColor cannot read throws
            // IllegalArgumentException, which this method does not catch.
            makeup.mainOffTextColor = Color.parseColor("#FF" + global.getString("main_off_txtcolor"));
            makeup.mainHoverTextColor = Color.parseColor("#FF" + global.getString("main_hover_txtcolor"));
            makeup.mainOnTextColor = Color.parseColor("#FF" + global.getString("main_on_txtcolor"));
            makeup.mainOnBgColor = Color.parseColor("#FF" + global.getString("main_on_bgcolor"));

            makeup.subOffTextColor = Color.parseColor("#FF" + global.getString("sub_off_txtcolor"));
            makeup.subHoverTextColor = Color.parseColor("#FF" + global.getString("sub_hover_txtcolor"));
            makeup.subOnTextColor = Color.parseColor("#FF" + global.getString("sub_on_txtcolor"));

            makeup.mobMainOffTextColor = Color.parseColor("#FF" + global.getString("mob_main_off_txtcolor"));
            makeup.mobMainHoverTextColor = Color.parseColor("#FF" + global.getString("mob_main_hover_txtcolor"));
            makeup.mobMainOnTextColor = Color.parseColor("#FF" + global.getString("mob_main_on_txtcolor"));
            makeup.mobMainOnBgColor = Color.parseColor("#FF" + global.getString("mob_main_on_bgcolor"));

            makeup.mobSubOffTextColor = Color.parseColor("#FF" + global.getString("mob_sub_off_txtcolor"));
            makeup.mobSubHoverTextColor = Color.parseColor("#FF" + global.getString("mob_sub_hover_txtcolor"));
            makeup.mobSubOnTextColor = Color.parseColor("#FF" + global.getString("mob_sub_on_txtcolor"));

            makeup.initBgImage = global.getString("init_bgimg");

            org.json.JSONObject initCtaConfig = global.getJSONObject("init_bg_cta");
            // getInt also accepts a numeric string, so both 0 and "0" work; any value other than 1
            // leaves the call-to-action disabled.
            makeup.initCtaEnabled = initCtaConfig.getInt("enabled") == 1;
            makeup.initCtaMode = initCtaConfig.getInt("mode");
            makeup.initCtaTarget = initCtaConfig.getString("target");

            // Each element must be a JSON object containing modelid and enable, or the whole parse
            // ends with null; disabled models are still added, with enabled false, in array order.
            org.json.JSONArray modelArray = config.getJSONArray("model");
            for (int i = 0; i < modelArray.length(); i++) {
                ModelEntry entry = ModelEntry.fromJson(modelArray.getJSONObject(i));
                if (entry != null) {
                    makeup.models.add(entry);
                }
            }

            org.json.JSONObject mainCategories = config.getJSONObject("maincategory");
            for (String s : CATEGORY_IDS) {
                if ((s == null) || !mainCategories.has(s)) {
                    continue;
                }

                // Inside a present category, name and enable are required; a missing one abandons
                // the whole configuration rather than skipping just this category.
                org.json.JSONObject looksJson = mainCategories.getJSONObject(s);
                Look look = new Look();
                // title holds the category id, for example "lips", while notes holds the display
                // name read from name.
                look.title = s;
                // Encoding the name to UTF-8 bytes and decoding them back is what requires the
                // UnsupportedEncodingException handler below.
                look.notes = new String(looksJson.getString("name").getBytes("UTF-8"), "UTF-8");
                // enable may be a number or a numeric string, so 1 and "1" both make published
                // true; the default JSON uses both forms.
                look.published = looksJson.getInt("enable") == 1;
                // Optional: a missing key reads as 0, so featured is true only when
                // mob_disable_subcategory is 1 or "1", as it is for lips in the default.
                look.featured = looksJson.optInt("mob_disable_subcategory", 0) == 1;

                // A category with no subcategory object, or an empty one, ends up with no layers
                // but is still added.
                org.json.JSONObject subcategoriesJson = looksJson.optJSONObject("subcategory");
                if (subcategoriesJson != null) {
                    // layers are filled in the object's key iteration order, not in
                    // subcategory_order; that order is kept separately in tags.
                    Iterator tags = subcategoriesJson.keys();
                    while (tags.hasNext()) {
                        String key = (String) tags.next();
                        // A null key ends the walk over all remaining subcategories instead of
                        // skipping only one.
                        if (key == null) {
                            break;
                        }

                        // Each subcategory value must be an object with name and enable, and
                        // enable follows the same rule as the category: only 1 or "1" means true.
                        org.json.JSONObject subcategoryJson = subcategoriesJson.getJSONObject(key);
                        Subcategory item = new Subcategory();
                        item.key = key;
                        item.name = new String(subcategoryJson.getString("name").getBytes("UTF-8"), "UTF-8");
                        item.enabled = subcategoryJson.getInt("enable") == 1;

                        // This per-subcategory subtype_order goes into the Subcategory, whereas
                        // the category-level subtype_order read further down goes into
                        // look.aliases.
                        org.json.JSONArray optionsJson = subcategoryJson.optJSONArray("subtype_order");
                        if (optionsJson != null) {
                            for (int j = 0; j < optionsJson.length(); j++) {
                                String option = optionsJson.getString(j);
                                if (option != null) {
                                    item.subtypeOrder.add(option);
                                }
                            }
                        }

                        // Each entry maps to either an array of indices or a single index.
                        org.json.JSONObject optionMapJson = subcategoryJson.optJSONObject("subtype_option_map");
                        // Example: {"a":[2,"x",-1,5],"b":3,"c":"z","d":[]} yields a→[2,5], b→[3]
                        // and d→[], and no entry for c; empty keys are skipped entirely.
                        if (optionMapJson != null) {
                            Iterator subtypeKeys = optionMapJson.keys();
                            while (subtypeKeys.hasNext()) {
                                String subtype = (String) subtypeKeys.next();
                                if (TextUtils.isEmpty(subtype)) {
                                    continue;
                                }

                                org.json.JSONArray indicesJson = optionMapJson.optJSONArray(subtype);
                                if (indicesJson != null) {
                                    ArrayList<Integer> indices = new ArrayList<Integer>();
                                    for (int i1 = 0; i1 < indicesJson.length(); i1++) {
                                        // optInt returns -1 for an element that is not a number,
                                        // so such elements fall out together with negative ones;
                                        // order and duplicates are kept.
                                        int index = indicesJson.optInt(i1, -1);
                                        if (index >= 0) {
                                            indices.add(index);
                                        }
                                    }
                                    // Stored even when empty, so a subtype whose array had no
                                    // valid index still appears with an empty list.
                                    item.subtypeOptionMap.put(subtype, indices);
                                } else {
                                    // A single number or numeric string becomes a one-element
                                    // list; anything else, including a negative value, leaves the
                                    // subtype out of the map.
                                    int index = optionMapJson.optInt(subtype, -1);
                                    if (index >= 0) {
                                        ArrayList<Integer> indices = new ArrayList<Integer>();
                                        indices.add(index);
                                        item.subtypeOptionMap.put(subtype, indices);
                                    }
                                }
                            }
                        }

                        // Added whatever its enabled flag, so a disabled subcategory such as
                        // concealer in the default is still present, with enabled false.
                        look.layers.add(item);
                    }
                }

                // tags keeps subcategory_order as given; ids listed there need not exist in
                // layers, and layers missing from this list are not removed.
                org.json.JSONArray tagsJson = looksJson.optJSONArray("subcategory_order");
                if (tagsJson != null) {
                    for (int i = 0; i < tagsJson.length(); i++) {
                        String tag = tagsJson.getString(i);
                        if (tag != null) {
                            look.tags.add(tag);
                        }
                    }
                }

                // aliases gets the category-level subtype_order, read the same way as tags; no
                // default category defines it, so with the default it stays empty.
                org.json.JSONArray aliasesJson = looksJson.optJSONArray("subtype_order");
                if (aliasesJson != null) {
                    for (int i = 0; i < aliasesJson.length(); i++) {
                        String alias = aliasesJson.getString(i);
                        if (alias != null) {
                            look.aliases.add(alias);
                        }
                    }
                }

                // Every look for a present id is added, whether or not it is published.
                makeup.categories.add(look);
            }

            // maincategory_order is optional and copied as given; in the default it names ids such
            // as init and hair that have no Look in categories, so code that looks up categories
            // by these ids must cope with no match.
            org.json.JSONArray categoryOrderJson = config.optJSONArray("maincategory_order");
            if (categoryOrderJson != null) {
                for (int i = 0; i < categoryOrderJson.length(); i++) {
                    String category = categoryOrderJson.getString(i);
                    if (category != null) {
                        makeup.categoryOrder.add(category);
                    }
                }
            }

            return makeup;
        } catch (org.json.JSONException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Runs parse on the embedded DEFAULT_CONFIG_JSON, so it returns null only if that constant no
     * longer has the keys parse requires.
     */
    public static MakeupConfig parseDefault() {
        return MakeupConfig.parse(DEFAULT_CONFIG_JSON);
    }

    public MakeupConfig() {

    }

    /**
     * Scalars are copied directly, and list entries are copied through the ModelEntry and Look
     * copy constructors into this object's own lists; null entries are dropped. A null source
     * throws NullPointerException on the first field read.
     */
    public MakeupConfig(MakeupConfig source) {
        mainOffTextColor = source.mainOffTextColor;
        mainHoverTextColor = source.mainHoverTextColor;
        mainOnTextColor = source.mainOnTextColor;
        mainOnBgColor = source.mainOnBgColor;
        subOffTextColor = source.subOffTextColor;
        subHoverTextColor = source.subHoverTextColor;
        subOnTextColor = source.subOnTextColor;
        mobMainOffTextColor = source.mobMainOffTextColor;
        mobMainHoverTextColor = source.mobMainHoverTextColor;
        mobMainOnTextColor = source.mobMainOnTextColor;
        mobMainOnBgColor = source.mobMainOnBgColor;
        mobSubOffTextColor = source.mobSubOffTextColor;
        mobSubHoverTextColor = source.mobSubHoverTextColor;
        mobSubOnTextColor = source.mobSubOnTextColor;
        initBgImage = source.initBgImage;
        initCtaEnabled = source.initCtaEnabled;
        initCtaMode = source.initCtaMode;
        initCtaTarget = source.initCtaTarget;

        // The null checks cover a source whose public list fields were set to null after
        // construction.
        if (source.models != null) {
            for (ModelEntry model: source.models) {
                if (model != null) {
                    models.add(new ModelEntry(model));
                }
            }
        }

        if (source.categories != null) {
            for (Look c: source.categories) {
                if (c != null) {
                    categories.add(new Look(c));
                }
            }
        }

        // Strings are immutable, so the same instances are reused; only the list itself is new.
        if (source.categoryOrder != null) {
            for (String s: source.categoryOrder) {
                if (s != null) {
                    categoryOrder.add(s);
                }
            }
        }
    }

    /**
     * Embedded document in the shape parse expects, used by parseDefault; it holds more main
     * categories than CATEGORY_IDS names, and its enable values appear both as numbers and as
     * numeric strings.
     */
    private static final String DEFAULT_CONFIG_JSON = "{\n" +
            "  \"global\": {\n" +
            "    \"main_off_txtcolor\": \"000000\",\n" +
            "    \"main_hover_txtcolor\": \"FF2A68\",\n" +
            "    \"main_on_txtcolor\": \"FF2A68\",\n" +
            "    \"main_on_bgcolor\": \"FFFFFF\",\n" +
            "    \"sub_off_txtcolor\": \"FFFFFF\",\n" +
            "    \"sub_hover_txtcolor\": \"FFFFFF\",\n" +
            "    \"sub_on_txtcolor\": \"FF2A68\",\n" +
            "    \"mob_main_off_txtcolor\": \"000000\",\n" +
            "    \"mob_main_hover_txtcolor\": \"FF2A68\",\n" +
            "    \"mob_main_on_txtcolor\": \"FFFFFF\",\n" +
            "    \"mob_main_on_bgcolor\": \"FF2A68\",\n" +
            "    \"mob_sub_off_txtcolor\": \"000000\",\n" +
            "    \"mob_sub_hover_txtcolor\": \"000000\",\n" +
            "    \"mob_sub_on_txtcolor\": \"000000\",\n" +
            "    \"init_bgimg\": \"data/app/init_bgimg/img-388481-277250-558241.jpg\",\n" +
            "    \"init_bg_cta\": {\n" +
            "      \"enabled\": 0,\n" +
            "      \"mode\": 0,\n" +
            "      \"target\": \"\"\n" +
            "    }\n" +
            "  },\n" +
            "  \"model\": [\n" +
            "    {\n" +
            "      \"modelid\": \"mfmodel-cyzone-0\",\n" +
            "      \"enable\": 1\n" +
            "    },\n" +
            "    {\n" +
            "      \"modelid\": \"mfmodel-cyzone-1\",\n" +
            "      \"enable\": 1\n" +
            "    },\n" +
            "    {\n" +
            "      \"modelid\": \"mfmodel-cyzone-2\",\n" +
            "      \"enable\": 1\n" +
            "    },\n" +
            "    {\n" +
            "      \"modelid\": \"mfmodel-gi2-0\",\n" +
            "      \"enable\": 0\n" +
            "    },\n" +
            "    {\n" +
            "      \"modelid\": \"mfmodel-gi2-1\",\n" +
            "      \"enable\": 0\n" +
            "    },\n" +
            "    {\n" +
            "      \"modelid\": \"mfmodel-gi2-2\",\n" +
            "      \"enable\": 0\n" +
            "    },\n" +
            "    {\n" +
            "      \"modelid\": \"mfmodel-gi2-3\",\n" +
            "      \"enable\": 0\n" +
            "    },\n" +
            "    {\n" +
            "      \"modelid\": \"mfmodel-gi2-4\",\n" +
            "      \"enable\": 0\n" +
            "    },\n" +
            "    {\n" +
            "      \"modelid\": \"mfmodel-gi2-5\",\n" +
            "      \"enable\": 0\n" +
            "    },\n" +
            "    {\n" +
            "      \"modelid\": \"mfmodel-gi2-6\",\n" +
            "      \"enable\": 0\n" +
            "    },\n" +
            "    {\n" +
            "      \"modelid\": \"mfmodel-gi2-7\",\n" +
            "      \"enable\": 0\n" +
            "    }\n" +
            "  ],\n" +
            "  \"maincategory\": {\n" +
            "    \"init\": {\n" +
            "      \"name\": \"INICIO\",\n" +
            "      \"enable\": \"1\"\n" +
            "    },\n" +
            "    \"face\": {\n" +
            "      \"name\": \"ROSTRO\",\n" +
            "      \"enable\": \"1\",\n" +
            "      \"subcategory\": {\n" +
            "        \"foundation\": {\n" +
            "          \"name\": \"BASE\",\n" +
            "          \"enable\": \"1\"\n" +
            "        },\n" +
            "        \"concealer\": {\n" +
            "          \"name\": \"CORRECTOR\",\n" +
            "          \"enable\": \"0\"\n" +
            "        },\n" +
            "        \"powder\": {\n" +
            "          \"name\": \"POLVOS\",\n" +
            "          \"enable\": \"1\"\n" +
            "        },\n" +
            "        \"blush\": {\n" +
            "          \"name\": \"RUBOR\",\n" +
            "          \"enable\": \"1\"\n" +
            "        }\n" +
            "      },\n" +
            "      \"subcategory_order\": [\n" +
            "        \"foundation\",\n" +
            "        \"concealer\",\n" +
            "        \"powder\",\n" +
            "        \"blush\"\n" +
            "      ]\n" +
            "    },\n" +
            "    \"eyes\": {\n" +
            "      \"name\": \"OJOS\",\n" +
            "      \"enable\": \"1\",\n" +
            "      \"subcategory\": {\n" +
            "        \"eyeliner\": {\n" +
            "          \"name\": \"DELINEADOR\",\n" +
            "          \"enable\": \"1\"\n" +
            "        },\n" +
            "        \"mascara\": {\n" +
            "          \"name\": \"MASCARA\",\n" +
            "          \"enable\": \"1\"\n" +
            "        },\n" +
            "        \"eyeshadow\": {\n" +
            "          \"name\": \"SOMBRAS\",\n" +
            "          \"enable\": \"1\"\n" +
            "        }\n" +
            "      },\n" +
            "      \"subcategory_order\": [\n" +
            "        \"eyeliner\",\n" +
            "        \"mascara\",\n" +
            "        \"eyeshadow\"\n" +
            "      ]\n" +
            "    },\n" +
            "    \"lips\": {\n" +
            "      \"name\": \"LABIOS\",\n" +
            "      \"enable\": \"1\",\n" +
            "      \"subcategory\": {\n" +
            "        \"lipgloss\": {\n" +
            "          \"name\": \"BRILLO\",\n" +
            "          \"enable\": \"1\"\n" +
            "        },\n" +
            "        \"lipliner\": {\n" +
            "          \"name\": \"DELINEADOR\",\n" +
            "          \"enable\": 1\n" +
            "        },\n" +
            "        \"lipcolor\": {\n" +
            "          \"name\": \"LABIAL\",\n" +
            "          \"enable\": \"1\"\n" +
            "        }\n" +
            "      },\n" +
            "      \"subcategory_order\": [\n" +
            "        \"lipgloss\",\n" +
            "        \"lipcolor\",\n" +
            "        \"lipliner\"\n" +
            "      ],\n" +
            "      \"mob_disable_subcategory\":\"1\"\n" +
            "    },\n" +
            "    \"hair\": {\n" +
            "      \"name\": \"PELO\",\n" +
            "      \"enable\": 0,\n" +
            "      \"subcategory\": {\n" +
            "        \"hairstyle\": {\n" +
            "          \"name\": \"PEINADO\",\n" +
            "          \"enable\": \"1\"\n" +
            "        },\n" +
            "        \"haircolor\": {\n" +
            "          \"name\": \"COLOR\",\n" +
            "          \"enable\": \"1\"\n" +
            "        }\n" +
            "      },\n" +
            "      \"subcategory_order\": [\n" +
            "        \"hairstyle\",\n" +
            "        \"haircolor\"\n" +
            "      ]\n" +
            "    },\n" +
            "    \"accesory\": {\n" +
            "      \"name\": \"ACCESORIOS\",\n" +
            "      \"enable\": \"0\",\n" +
            "      \"subcategory\": {\n" +
            "      },\n" +
            "      \"subcategory_order\": [\n" +
            "      ]\n" +
            "    },\n" +
            "    \"instant\": {\n" +
            "      \"name\": \"LOOKS\",\n" +
            "      \"enable\": 1,\n" +
            "      \"subcategory\": {\n" +
            "        \"day\": {\n" +
            "          \"name\": \"D\u00c3\u008dA\",\n" +
            "          \"enable\": \"1\"\n" +
            "        },\n" +
            "        \"night\": {\n" +
            "          \"name\": \"NOCHE\",\n" +
            "          \"enable\": \"1\"\n" +
            "        }\n" +
            "      },\n" +
            "      \"subcategory_order\": [\n" +
            "        \"day\",\n" +
            "        \"night\"\n" +
            "      ]\n" +
            "    },\n" +
            "    \"effect\": {\n" +
            "      \"name\": \"EFECTOS\",\n" +
            "      \"enable\": \"0\"\n" +
            "    }\n" +
            "  },\n" +
            "  \"maincategory_order\": [\n" +
            "    \"init\",\n" +
            "    \"face\",\n" +
            "    \"eyes\",\n" +
            "    \"lips\",\n" +
            "    \"hair\",\n" +
            "    \"accesory\",\n" +
            "    \"instant\",\n" +
            "    \"effect\"\n" +
            "  ]\n" +
            "}";
}

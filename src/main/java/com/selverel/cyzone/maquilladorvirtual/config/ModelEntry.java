/*
 * Model id with an enabled flag, read from one model array element or copied from another entry.
 */
package com.selverel.cyzone.maquilladorvirtual.config;

public class ModelEntry {
    public String modelId;
    public boolean enabled;

    /**
     * Returns null only for a null object; a missing modelid or enable throws JSONException, and
     * enabled is true only when enable is 1 or "1".
     */
    public static ModelEntry fromJson(org.json.JSONObject modelJson) throws org.json.JSONException {
        if (modelJson != null) {
            ModelEntry model = new ModelEntry();
            model.modelId = modelJson.getString("modelid");
            model.enabled = modelJson.getInt("enable") == 1;
            return model;
        }
        return null;
    }

    public ModelEntry() {
    }

    public ModelEntry(ModelEntry source) {
        modelId = source.modelId;
        enabled = source.enabled;
    }
}

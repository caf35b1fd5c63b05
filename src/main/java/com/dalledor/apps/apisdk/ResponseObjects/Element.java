/*
 * Gson model of one element returned by getElementsForPage, keeping its id and its list of dynamic
 * attributes.
 */
package com.dalledor.apps.apisdk.ResponseObjects;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Element {
    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("dynamic_attributes")
    @Expose
    private List<DynamicAttribute> dynamicAttributes = null;

    public Integer getId() {
        return id;
    }

    public List<DynamicAttribute> getDynamicAttributes() {
        return dynamicAttributes;
    }

    /**
     * Re-serializes the deserialized list with a fresh Gson instance, giving a JSON array string.
     * If the key was absent, the field stays null and the result is the text "null".
     */
    public String getAttributesAsJsonArray(){
        Gson gson = new Gson();
        return gson.toJson(dynamicAttributes);
    }
}

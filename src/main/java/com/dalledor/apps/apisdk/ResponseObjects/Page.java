/*
 * Gson model of a page's dynamic attributes and localizations; the localizations stay as untyped
 * objects with no accessor. getAttributesAsJsonArray re-serializes the attributes the same way
 * Element does, returning the string "null" when the key was absent.
 */
package com.dalledor.apps.apisdk.ResponseObjects;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Page {

    @SerializedName("dynamic_attributes")
    @Expose
    private List<DynamicAttribute> dynamicAttributes = null;

    @SerializedName("localizations")
    @Expose
    private List <Object> localizations = null;


    public List<DynamicAttribute> getDynamicAttributes() {
        return dynamicAttributes;
    }

    public String getAttributesAsJsonArray(){
        Gson gson = new Gson();
        return gson.toJson(dynamicAttributes);
    }

}

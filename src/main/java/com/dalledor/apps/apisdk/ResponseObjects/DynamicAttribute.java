/*
 * Holds one name/value pair from a dynamic_attributes JSON array; Element and Page each
 * deserialize a list of these.
 */
package com.dalledor.apps.apisdk.ResponseObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DynamicAttribute {
    @SerializedName("attribute_name")
    @Expose
    private String attributeName;

    @SerializedName("value")
    @Expose
    private String value;

    public String getAttributeName() {
        return attributeName;
    }

    public String getValue() {
        return value;
    }

    /**
     * Joins the name and value, so "label" and "Name" give "label = Name"; a null field prints as
     * "null".
     */
    public String toString(){
        return attributeName + " = " + value;
    }

}

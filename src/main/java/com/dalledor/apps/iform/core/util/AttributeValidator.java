/*
 * Turns a list of dynamic attributes into a name-to-value map in one of two ways. For a page, each
 * attribute is keyed by its own name. For an element, only element types 4 and 5 yield an entry,
 * under the single key "12_24_hour_time".
 */
package com.dalledor.apps.iform.core.util;

import com.dalledor.apps.apisdk.ResponseObjects.DynamicAttribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AttributeValidator class that validates the element/page attributes to meet the required criteria
 */

public class AttributeValidator {

    /** Instance variables */
    private List<DynamicAttribute> mDynamicAttributes;
    private int mElementType;

    public AttributeValidator(List<DynamicAttribute> dynamicAttributeList, int elementType)
    {
        mDynamicAttributes = dynamicAttributeList;
        mElementType = elementType;
    }

    /**
     * mElementType keeps its default of 0 here, so validateElementAttributes returns an empty map
     * for objects built this way.
     */
    public AttributeValidator(List<DynamicAttribute> dynamicAttributeList)
    {
        mDynamicAttributes = dynamicAttributeList;
    }

    public Map<String, Object> validateElementAttributes()
    {
        int restrictedType = mElementType;
        Map<String, Object> attributeMap = new HashMap<>();
        for (DynamicAttribute dynamicAttribute: mDynamicAttributes)
        {
            // Every attribute writes the same key, so for types 4 and 5 the map ends up holding
            // only the last attribute's value; any other type leaves the map empty.
            switch (restrictedType)
            {
                case 4:
                    attributeMap.put("12_24_hour_time", dynamicAttribute.getValue());
                    break;
                case 5:
                    attributeMap.put("12_24_hour_time", dynamicAttribute.getValue());
                    break;
            }
        }
        return attributeMap;
    }

    public Map<String, Object> validatePageAttributes()
    {
        Map<String, Object> attributeMap = new HashMap<>();
        for (DynamicAttribute dynamicAttribute : mDynamicAttributes)
        {
            // When two attributes share a name, the later one overwrites the earlier.
            attributeMap.put(dynamicAttribute.getAttributeName(), dynamicAttribute.getValue());
        }
        return attributeMap;
    }
}

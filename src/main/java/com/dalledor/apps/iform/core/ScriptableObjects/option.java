/*
 * Counts, for scripts, how many form elements currently hold a given option value. A script
 * creates it with a page id and a name path. count gathers element names from the caller or from
 * the page elements that use a given option list, looks up their data types, resolves the name
 * path to a script object and tests each element's stored value against the search text.
 * updateOptionVariables rebinds the page and path so that one instance can be reused, and
 * parseSubformPath walks indexed subform rows when the path contains a bracket.
 */
package com.dalledor.apps.iform.core.ScriptableObjects;

import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCFormula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSFunction;

public class option extends ScriptableObject {

    private static final long serialVersionUID = 895646548411562L;

    private static final String TAG = "option";
    private Long mPageId;
    private String parentNamePath;
    private ZCFormula mFormula;

    public option() {
    }

    /**
     * Script numbers arrive as Double, so the page id is truncated to a long; this constructor
     * also fetches the shared ZCFormula instance that count and parseSubformPath use.
     */
    @JSConstructor
    public option(Double pageId, String parentNamePath) {
        this.mPageId = pageId.longValue();
        this.parentNamePath = parentNamePath;
        mFormula = ZCFormula.getInstance();
    }

    @JSFunction
    public void updateOptionVariables(String parentNamePath, Double pageId) {
        this.mPageId = pageId.longValue();
        this.parentNamePath = parentNamePath;
    }


    /**
     * Each element adds at most one, so the result runs from zero up to the number of names; it is
     * zero when the path does not resolve to a ScriptableObject.
     */
    @JSFunction
    public int count(Double optionListPageId, String searchText, NativeArray elementNames) {
        List<String> names;
        // A script array is copied as given; otherwise the names come from the page's elements
        // that use the option list.
        if (elementNames != null) {
            names = new ArrayList<String>(elementNames);
        } else {
            names = ZCElement.getElementNamesThatUseOptionListsByPageId(mPageId, optionListPageId.longValue());
        }

        Map<String, Integer> elementsMapped = ZCElement.getElementNameDataTypeMapFromNamesAndPageId(mPageId, names);
        Object parentNamePathObject;
        if (isSubform(parentNamePath)) {
            parentNamePathObject = parseSubformPath(parentNamePath);
        } else {
            parentNamePathObject = mFormula.getObject(parentNamePath, mFormula.getGlobalScope());
        }

        int count = 0;

        if (parentNamePathObject instanceof ScriptableObject) {
            ScriptableObject parentNamePathScriptObj = (ScriptableObject) parentNamePathObject;

            Object[] ids = parentNamePathScriptObj.getIds();
            // Every id must be a String, because copyOf into a String[] throws ArrayStoreException
            // for any other id type.
            String[] mStringArray = Arrays.copyOf(ids, ids.length, String[].class);
            final List<String> idsList = new ArrayList<>(Arrays.asList(mStringArray));

            for (Map.Entry<String, Integer> entry : elementsMapped.entrySet()) {
                String namePath;
                Object namePathObject;

                if (entry.getValue() == 9) {
                    // 9 is the type for multi-select
                    namePath = "ZCMultiSelections_" + entry.getKey();
                    if (idsList.contains(namePath)) {
                        namePathObject = parentNamePathScriptObj.get(namePath);
                        if (namePathObject instanceof NativeArray) {
                            NativeArray nativeArray = (NativeArray) namePathObject;
                            // A multi-select element counts when its non-empty selection array
                            // contains the search text.
                            if ((nativeArray.size() > 0) && (nativeArray.contains(searchText))){
                                count++;
                            }
                        }
                    }
                } else {
                    namePath = "ZCDisplayKey_" + entry.getKey();
                    if (idsList.contains(namePath)) {
                        namePathObject = parentNamePathScriptObj.get(namePath);
                        // Other elements need an exact match with the display key; the stored
                        // value must be a String or null, and null never matches.
                        if (searchText.equals((String) namePathObject)) {
                            count++;
                        }
                    }
                }
            }
        }

        return count;
    }

    // <element>[<index>].<element>[<index>]...
    private boolean isSubform(String namePath) {
        return namePath.contains("[");
    }

    /**
     * Example: for "form.sub[2].inner[0]" the first segment "form" is looked up whole in the
     * global scope. Then "sub[2]" gives key "sub" and index 2, so row 2 of the array "sub" becomes
     * the current object, and "inner[0]" picks row 0 of "inner" inside that row.
     */
    private NativeObject parseSubformPath(String namePath) {
        String[] parts = namePath.split("\\.");
        int index = 0;
        String key;

        key = parts[0];
        NativeObject formData = (NativeObject) mFormula.getObject(key, mFormula.getGlobalScope());

        for (int i = 1; i < parts.length; i++) {
            // row index sits between the last '[' and the trailing ']'
            int bracket = parts[i].lastIndexOf('[');
            index = Integer.parseInt(parts[i].substring(bracket + 1, parts[i].length() - 1));
            key = parts[i].substring(0, bracket);

            formData = (NativeObject) ((NativeArray) mFormula.getObject(key, formData)).get(index);
        }
        return formData;
    }

    @Override
    public String getClassName() {
        return "option";
    }
}

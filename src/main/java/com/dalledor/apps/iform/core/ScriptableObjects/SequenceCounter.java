/*
 * Hands out increasing numbers per user to scripts, backed by an integer kept in shared
 * preferences under the user name. The script constructor loads the stored value and
 * getNextSequence increments only the in-memory copy. writeCurrent saves that copy, and subtract
 * reloads the saved value, so any increments not yet written are discarded.
 */
package com.dalledor.apps.iform.core.ScriptableObjects;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

public class SequenceCounter extends ScriptableObject {

    private static final long serialVersionUID = 4962872138563975251L;

    private static final String TAG = "SequenceCounter";
    private int current;

    private String userName;

    public SequenceCounter() {

    }

    /**
     * Rhino treats a method named jsConstructor as the script constructor; a user with no stored
     * value starts at 0, so the first getNextSequence returns 1.
     */
    public void jsConstructor(String user) {
        this.userName = user;
        SharedPreferences prefs = EMApplication.getInstance()
                .getSharedPreferences(Constants.PREFERENCE_FILE_NEXT_SEQUENCE,
                        Context.MODE_PRIVATE);
        this.current = prefs.getInt(userName, 0);
    }

    public void writeCurrent() {
        SharedPreferences prefs = EMApplication.getInstance()
                .getSharedPreferences(Constants.PREFERENCE_FILE_NEXT_SEQUENCE,
                        Context.MODE_PRIVATE);
        prefs.edit()
                .putInt(userName, current)
                .apply();
    }

    @JSFunction
    public int getNextSequence() {
        return ++current;
    }

    /**
     * Example: with 5 stored, two getNextSequence calls return 6 and 7; subtract then sets current
     * back to 5, and the next call returns 6 again.
     */
    @JSFunction
    public void subtract() {
        SharedPreferences prefs = EMApplication.getInstance()
                .getSharedPreferences(Constants.PREFERENCE_FILE_NEXT_SEQUENCE,
                        Context.MODE_PRIVATE);
        this.current = prefs.getInt(userName, 0);
    }

    @Override
    public String getClassName() {
        return "SequenceCounter";
    }
}

/*
 * Each SettingsFragment menu row passes its fixed id here, such as 11 for logout.
 */
package com.dalledor.apps.iform.core.util;

public interface SettingsMenuClickListener {

    void clickMenu(int menuItemId);
}

/*
 * Single-method callback interface that receives a title string from its caller.
 */
package com.dalledor.apps.iform.core.interfaces;

public interface FragmentTitleListener {

    void setFragmentTitle(String title);
}

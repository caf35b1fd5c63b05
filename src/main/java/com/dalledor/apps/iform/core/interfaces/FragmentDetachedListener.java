package com.dalledor.apps.iform.core.interfaces;

public interface FragmentDetachedListener {

    void onFragmentDetached();
}

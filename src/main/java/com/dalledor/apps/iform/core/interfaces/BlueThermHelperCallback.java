package com.dalledor.apps.iform.core.interfaces;

public interface BlueThermHelperCallback {

    void createBlueThermHelper();
}

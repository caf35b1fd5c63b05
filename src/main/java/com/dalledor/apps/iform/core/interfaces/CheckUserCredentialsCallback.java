package com.dalledor.apps.iform.core.interfaces;

import com.dalledor.apps.iform.core.data.ZCLoginResponse;

public interface CheckUserCredentialsCallback {

    void onCredentialsChecked(ZCLoginResponse response);
}

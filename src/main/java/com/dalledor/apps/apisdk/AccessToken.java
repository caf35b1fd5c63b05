/*
 * Gson fills accessToken from the token endpoint's JSON. AccessTokenHelper sets timeReceived
 * locally in epoch milliseconds, and both fields are serialized together when the token is cached.
 */
package com.dalledor.apps.apisdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccessToken {
    @SerializedName("access_token")
    @Expose
    private String accessToken;

    @SerializedName("time_received")
    @Expose
    private long timeReceived;

    public String getAccessToken() {
        return accessToken;
    }

    public long getTimeReceived() {
        return timeReceived;
    }

    public void setTimeReceived(long timeReceived) {
        this.timeReceived = timeReceived;
    }
}

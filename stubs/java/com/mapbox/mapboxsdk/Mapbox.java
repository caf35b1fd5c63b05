// Stand-in for the Mapbox Maps SDK 6.x com.mapbox.mapboxsdk.Mapbox: holds the context and access token.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox sInstance;

    private final Context mContext;
    private final String mAccessToken;

    private Mapbox(Context context, String accessToken) {
        mContext = context;
        mAccessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (sInstance == null) {
            sInstance = new Mapbox(context.getApplicationContext(), accessToken);
        }
        return sInstance;
    }
}

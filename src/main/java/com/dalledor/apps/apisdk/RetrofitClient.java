/*
 * Caches a single Retrofit instance with a Gson converter and rebuilds it whenever the requested
 * endpoint differs from the cached base URL.
 */
package com.dalledor.apps.apisdk;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    private static Retrofit sRetrofitClient = null;

    public static Retrofit getRetrofitClient(String baseUrl) {

        String endpoint = baseUrl + "/exzact/api/";

        if (sRetrofitClient == null || !sRetrofitClient.baseUrl().toString().equals(endpoint)) {
            sRetrofitClient = new Retrofit.Builder()
                    .baseUrl(endpoint)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return sRetrofitClient;
    }
}

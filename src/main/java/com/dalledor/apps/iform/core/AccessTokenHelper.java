/*
 * Fetches an OAuth token with the password grant and caches it as JSON in the default
 * SharedPreferences under "access_token". Each attempt runs synchronously on the calling thread,
 * so Android's main thread, where network calls throw NetworkOnMainThreadException, cannot be
 * used. It also relies on EMApplication.getInstance() already being set to reach the preferences.
 */
package com.dalledor.apps.iform.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.dalledor.apps.apisdk.AccessToken;
import com.dalledor.apps.apisdk.ApiCalls;
import com.dalledor.apps.apisdk.RetrofitClient;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class AccessTokenHelper {
    public AccessToken getAccessTokenFromServer(String baseHost, String username, String password) {

        Retrofit retrofit = RetrofitClient.getRetrofitClient("https://" + baseHost);
        ApiCalls apiCalls = retrofit.create(ApiCalls.class);

        Call<AccessToken> getAccessTokenCall =
                apiCalls.getAccessToken("password",
                        "YOUR_CLIENT_ID",
                        "YOUR_CLIENT_SECRET",
                        username,
                        password);

        AccessToken accessToken = null;
        // Allows up to three attempts, and each failure uses one: an error response, an empty body
        // or an IOException. If all three fail, the method returns null.
        int retryCount = 3;

        while (retryCount > 0) {
            
            try
            {
                Response<AccessToken> response = getAccessTokenCall.execute();
                ResponseBody errorBody =  response.errorBody();
                
                if(errorBody != null) {
                    //Server returned an error, retry with a fresh call
                    Log.e("AccessTokenHelper", "Error calling " + response.raw().request().url());
                    // errorBody.string() consumes the response body, so it can be read only once.
                    Log.e("AccessTokenHelper", "Error getting access token: " + errorBody.string());
                    // A Retrofit Call can be executed only once, so every retry clones it into a
                    // fresh, identical request.
                    getAccessTokenCall = getAccessTokenCall.clone();
                    retryCount--;
                }
                else
                {
                    accessToken = response.body();
                    if(accessToken != null) {
                        //API call succeeded so break out of loop
                        long timeReceived = System.currentTimeMillis();

                        Gson gson = new Gson();
                        // The receipt time is set before serializing, so the stored JSON carries
                        // time_received alongside the token.
                        accessToken.setTimeReceived(timeReceived);
                        String jsonString = gson.toJson(accessToken);

                        SharedPreferences sharedPreferences = PreferenceManager
                                .getDefaultSharedPreferences(EMApplication.getInstance().getApplicationContext());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("access_token", jsonString);
                        // apply writes the preference asynchronously; the returned token can be
                        // used at once, even before the write reaches disk.
                        editor.apply();

                        break;
                    }
                    getAccessTokenCall = getAccessTokenCall.clone();
                    retryCount--;
                }
            }
            catch (IOException ioe)
            {
                Log.e("AccessTokenHelper", ioe.getMessage());
                getAccessTokenCall = getAccessTokenCall.clone();
                retryCount--;
            }
        }

        return accessToken;
    }
}

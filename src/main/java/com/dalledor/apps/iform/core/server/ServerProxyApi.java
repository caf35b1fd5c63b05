package com.dalledor.apps.iform.core.server;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalledor.apps.apisdk.AccessToken;
import com.dalledor.apps.apisdk.ApiCalls;
import com.dalledor.apps.apisdk.CompanyInfo;
import com.dalledor.apps.apisdk.ResponseObjects.Element;
import com.dalledor.apps.apisdk.ResponseObjects.LookupHeader;
import com.dalledor.apps.apisdk.ResponseObjects.Page;
import com.dalledor.apps.apisdk.RetrofitClient;
import com.dalledor.apps.iform.core.AccessTokenHelper;
import com.dalledor.apps.iform.core.EMApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class ServerProxyApi {

    public AccessToken getAccessToken(String usernameEncoded, String passwordEncoded, String HOST) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(EMApplication.getInstance().getApplicationContext());
        String accessTokenJson = prefs.getString("access_token", null);
        long currentTime = System.currentTimeMillis();

        // With no cached token the helper fetches one. This method does not itself write the new
        // token to preferences.
        if (accessTokenJson == null) {
            // no stored access token, get it from the server
            AccessTokenHelper atHelper = new AccessTokenHelper();

            return atHelper.getAccessTokenFromServer(usernameEncoded, passwordEncoded, HOST);

        } else {
            //check how old the stored accessToken is
            JsonParser parser = new JsonParser();
            JsonObject accessTokenObject = parser.parse(accessTokenJson).getAsJsonObject();
            Gson gson =new Gson();
            AccessToken accessToken = gson.fromJson(accessTokenObject,AccessToken.class);
            long timeReceived = accessToken.getTimeReceived();
            long fortyFiveMinutesInMillis = 45 * 60 * 1000;
            long thresholdTime = timeReceived + fortyFiveMinutesInMillis;
            // The comparison is strictly greater than, so a token exactly 45 minutes old is still
            // reused. For example, a token received at t and checked at t + 46 minutes is fetched
            // again.
            if (currentTime > thresholdTime) {
                // the token is older than 45 minutes so get a new valid token
                AccessTokenHelper atHelper = new AccessTokenHelper();
                return atHelper.getAccessTokenFromServer(usernameEncoded, passwordEncoded, HOST);
            } else {
                return accessToken;
            }
        }
    }
    public void clearAccessToken(){
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(EMApplication.getInstance().getApplicationContext());
        // The removal takes effect in memory at once and is written to disk asynchronously, so the
        // next getAccessToken goes back to the server.
        prefs.edit().remove("access_token").apply();
    }

    public long postProcessDataRecord(String access_token,String HOST,long COMPANY_ID,long FORM_ID,long RECORD_ID){
        // -1 signals failure: either every attempt failed or the response had no "id" field.
        long postedRecordId = -1;
        Map<String, Long> json = new HashMap<>(1);
        json.put("id", RECORD_ID);
        String host = "https://" + HOST;
        Call<JsonObject> call = RetrofitClient.getRetrofitClient(host).create(ApiCalls.class).postProcessRecord(access_token, COMPANY_ID, FORM_ID, json);
        JsonObject jsonObject = makeCall(call);
        if (jsonObject != null && jsonObject.has("id")) {
            postedRecordId = jsonObject.get("id").getAsLong();
        }
        return postedRecordId;
    }
    public LookupHeader getLookupHeader(String access_token,String HOST,long COMPANY_ID,long FORM_ID,String MODIFIED_DATE,String COUNT_E_DATE,String COUNT_ELD){
        String host = "https://" + HOST;
        // The filter argument embeds the three values in quotes. For example, MODIFIED_DATE "d",
        // COUNT_E_DATE "2" and COUNT_ELD "5" give
        // modified_date(="d"),count_equal_mod_date(="2"),count_equal_less_mod_date(="5").
        Call<LookupHeader> call = RetrofitClient.getRetrofitClient(host).create(ApiCalls.class).getLookupHeaderForPage(access_token, COMPANY_ID,FORM_ID,"modified_date(=\""+ MODIFIED_DATE +"\"),count_equal_mod_date(=\""+ COUNT_E_DATE +"\"),count_equal_less_mod_date(=\""+ COUNT_ELD +"\")");
        return makeCall(call);
    }

    public List<Element> getElementDynamicAttributesForPage(String access_token,String HOST,long COMPANY_ID,long FORM_ID){
        List<Element> elCollection = new ArrayList<>();
        String host = "https://" + HOST;
        // Requests only the dynamic_attributes field of the page's elements; null comes back if
        // every attempt fails.
        Call<List<Element>> call = RetrofitClient.getRetrofitClient(host).create(ApiCalls.class).getElementsForPage(access_token, COMPANY_ID,FORM_ID, "dynamic_attributes");
        return makeCall(call);
    }
    public CompanyInfo getCompanyInfo(String access_token,String HOST,long COMPANY_ID){
        String host = "https://" + HOST;
        Call<CompanyInfo> call = RetrofitClient.getRetrofitClient(host).create(ApiCalls.class).getCompanyInfo(access_token,COMPANY_ID);
        return makeCall(call);
    }
    public JsonObject deleteMediaFromServer(String access_token,String HOST,long COMPANY_ID,long RECORD_ID,String url){
        String host ="https://" + HOST;
        Call<JsonObject> jsonObjectCall;
        ApiCalls webService = RetrofitClient.getRetrofitClient(host).create(ApiCalls.class);
        // The media to delete is identified by its URL, sent as a single-key body.
        HashMap<String, String> mediaToDelete = new HashMap<>(1);
        mediaToDelete.put("url", url);
        jsonObjectCall = webService.deleteMediaFromServer(access_token, COMPANY_ID, RECORD_ID, mediaToDelete);
        return makeCall(jsonObjectCall);
    }
    public Page getPage(String access_token, String host, long profileId, long FORM_ID){
        // host must be a bare host name, since the scheme is added here.
        host = "https://" + host;
        Call<Page> pageCall = RetrofitClient.getRetrofitClient(host).create(ApiCalls.class).getPage(access_token,profileId,FORM_ID);
        return makeCall(pageCall);
    }
    public JsonArray getOptionListDependencies(String access_token, String host, long profileId, long FORM_ID){
        host = "https://" + host;
        Call<JsonArray> aLookup;
        ApiCalls webService = RetrofitClient.getRetrofitClient(host).create(ApiCalls.class);
        aLookup = webService.getOptionListDependencies(access_token, profileId, FORM_ID);
        return makeCall(aLookup);
    }

    /**
     * takes a Retrofit2 Call object and tries to execute it up to 3 times until it is successful, otherwise null is returned
     * @param call The retrofit 2 call object to be executed (synchronously)
     * @param <T> The class of the derived type of Call
     * @return The response from the request. Null if the call to the server failed
     */
    private <T> T makeCall(Call<T> call){
        // Stays null until a successful response, so three failed attempts return null. A
        // successful call whose body is empty also yields null.
        T response = null;
        int MAX_RETRIES = 3;
        int counter = 0;
        while(counter < MAX_RETRIES){
            try {
                Response<T> responseObj = call.execute();
                ResponseBody errorBody = responseObj.errorBody();
                // A non-null error body means the server answered with a non-2xx status. The URL
                // and body are logged and another attempt is made.
                if(errorBody != null){
                    Log.e("ServerProxyApi","Error calling " + responseObj.raw().request().url());
                    Log.e("ServerProxyApi","error: " + errorBody.string());
                    // A Retrofit Call can be executed only once, so each retry needs a fresh
                    // clone; executing the same object again would throw IllegalStateException.
                    call = call.clone();
                    counter++;
                }
                else {
                    response = responseObj.body();
                    break;
                }
            } catch (IOException e) {
                Log.e("ServerProxyApi",e.getMessage(),e);
                call = call.clone();
                counter++;
            }
        }
        return response;
    }

}

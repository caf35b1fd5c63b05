/*
 * Declares the Retrofit endpoints the app uses: a form-encoded password grant that yields an
 * AccessToken, then token-authenticated GET, POST and DELETE calls scoped by profile and page ids.
 * Retrofit.create builds an implementation against the base URL from RetrofitClient, and the
 * relative paths here extend that URL's trailing "exzact/api/". Each returned Call runs once,
 * either synchronously through execute or asynchronously through enqueue. The authenticated
 * methods take the full Authorization header value from the caller, so any scheme prefix must
 * already be in that string.
 */
package com.dalledor.apps.apisdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalledor.apps.apisdk.ResponseObjects.Element;
import com.dalledor.apps.apisdk.ResponseObjects.LookupHeader;
import com.dalledor.apps.apisdk.ResponseObjects.Page;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiCalls {

    /**
     * Sent as an application/x-www-form-urlencoded body, so the five values become form fields
     * rather than JSON.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    Call<AccessToken> getAccessToken(@Field("grant_type") String grantType,
                                     @Field("client_id") String clientId,
                                     @Field("client_secret") String clientSecret,
                                     @Field("username") String username,
                                     @Field("password") String password);

    @GET("v70/profiles/{profile_id}/company_info")
    Call<CompanyInfo> getCompanyInfo(@Header("Authorization") String token,
                                     @Path("profile_id") long profileId);

    /**
     * The fields query string is passed through unchanged, and a null value drops the parameter
     * from the URL.
     */
    @GET("v70/profiles/{profile_id}/pages/{page_id}/lookup_header")
    Call<LookupHeader> getLookupHeaderForPage(@Header("Authorization") String token,
                                              @Path("profile_id") long profileId,
                                              @Path("page_id") long pageId,
                                              @Query("fields") String fields);

    @GET("v70/profiles/{profile_id}/pages/{page_id}")
    Call<Page> getPage(@Header("Authorization") String token,
                       @Path("profile_id") long profileId,
                       @Path("page_id") long pageId);

    @GET("v70/profiles/{profile_id}/pages/{page_id}/elements")
    Call<List<Element>> getElementsForPage(@Header("Authorization") String token,
                                           @Path("profile_id") long profileId,
                                           @Path("page_id") long pageId,
                                           @Query("fields") String fields);

    @GET("v70/profiles/{profile_id}/optionlists/{option_list_id}/dependencies")
    Call<JsonArray> getOptionListDependencies(@Header("Authorization") String token,
                                           @Path("profile_id") long profileId,
                                           @Path("option_list_id") long optionListId);

    /**
     * The Gson converter serializes the map into a JSON object body, one key per map entry.
     */
    @POST("v70/profiles/{profile_id}/pages/{page_id}/trigger_posts")
    Call<JsonObject> postProcessRecord(@Header("Authorization") String token,
                                       @Path("profile_id") long profileId,
                                       @Path("page_id") long pageId,
                                       @Body Map<String,Long> recordId);

    @HTTP(method="DELETE", path="v70/profiles/{profile_id}/pages/{page_id}/media_upload", hasBody=true)
    Call<JsonObject> deleteMediaFromServer(@Header("Authorization") String token,
                                           @Path("profile_id") long profileId,
                                           @Path("page_id") long pageId,
                                           @Body HashMap<String,String> requestBody);


}

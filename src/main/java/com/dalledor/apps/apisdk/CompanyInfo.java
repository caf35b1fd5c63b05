/*
 * Plain Gson model of the company_info response, filled only by reflection because it has no
 * setters or constructor logic; callers read it through the getters. The numeric fields are
 * Integer rather than int, so any key missing from the JSON stays null. A getter can therefore
 * return null, and unboxing that into an int throws NullPointerException.
 */
package com.dalledor.apps.apisdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CompanyInfo {

    @SerializedName("profile_id")
    @Expose
    private Integer profileId;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("version")
    @Expose
    private Integer version;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("faqurl")
    @Expose
    private String faqurl;
    @SerializedName("background_link")
    @Expose
    private String backgroundLink;
    @SerializedName("app_idle_timeout")
    @Expose
    private Integer appIdleTimeout;
    /**
     * The color fields arrive as raw strings and are handed on unparsed; nothing in this class
     * checks their format.
     */
    @SerializedName("base_color")
    @Expose
    private String baseColor;
    @SerializedName("top_text_color")
    @Expose
    private String topTextColor;
    @SerializedName("text_color")
    @Expose
    private String textColor;
    @SerializedName("text_hl_color")
    @Expose
    private String textHlColor;
    /**
     * Delivered as a plain string in the response and stored exactly as received; no key parsing
     * happens here.
     */
    @SerializedName("rsa_pub_key")
    @Expose
    private String rsaPubKey;
    @SerializedName("dropbox_access_token")
    @Expose
    private String dropboxAccessToken;
    @SerializedName("dropbox_token_secret")
    @Expose
    private String dropboxTokenSecret;
    @SerializedName("records_download_size")
    @Expose
    private Integer recordsDownloadSize;
    @SerializedName("button_text_color")
    @Expose
    private String buttonTextColor;
    /**
     * show_submit_button and enable_button_text_color are numbers in the JSON, not booleans, so
     * callers compare the Integer values themselves. A missing key yields null, not zero.
     */
    @SerializedName("show_submit_button")
    @Expose
    private Integer showSubmitButton;
    @SerializedName("enable_button_text_color")
    @Expose
    private Integer enableButtonTextColor;
    /**
     * Like recordsDownloadSize, this field stays null rather than 0 when sync_threshold is absent
     * from the response.
     */
    @SerializedName("sync_threshold")
    @Expose
    private Integer syncThreshold;

    public Integer getProfileId() {
        return profileId;
    }

    public String getName() {
        return name;
    }

    public Integer getVersion() {
        return version;
    }

    public String getTitle() {
        return title;
    }

    public String getFaqurl() {
        return faqurl;
    }

    public String getBackgroundLink() {
        return backgroundLink;
    }

    public Integer getAppIdleTimeout() {
        return appIdleTimeout;
    }

    public String getBaseColor() {
        return baseColor;
    }

    public String getTopTextColor() {
        return topTextColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getTextHlColor() {
        return textHlColor;
    }

    public String getRsaPubKey() {
        return rsaPubKey;
    }

    public String getDropboxAccessToken() {
        return dropboxAccessToken;
    }

    public String getDropboxTokenSecret() {
        return dropboxTokenSecret;
    }

    public Integer getRecordsDownloadSize() {
        return recordsDownloadSize;
    }

    public String getButtonTextColor() {
        return buttonTextColor;
    }

    public Integer getShowSubmitButton() {
        return showSubmitButton;
    }

    public Integer getEnableButtonTextColor() {
        return enableButtonTextColor;
    }

    public Integer getSyncThreshold() {
        return syncThreshold;
    }
}

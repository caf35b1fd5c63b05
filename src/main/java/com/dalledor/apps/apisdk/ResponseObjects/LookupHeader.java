/*
 * Gson model of the lookup_header response: three lists of integers keyed by modification-date
 * comparisons, plus a server-side record count. Only the less-or-equal list and the count have
 * getters, so the other two lists are deserialized but cannot be read outside this class.
 */
package com.dalledor.apps.apisdk.ResponseObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LookupHeader {
    @SerializedName("greater_than_mod_date")
    @Expose
    private List<Integer> greaterThanModDate = null;

    @SerializedName("equal_to_mod_date")
    @Expose
    private List<Integer> equalToModDate = null;

    @SerializedName("less_equal_mod_date")
    @Expose
    private List<Integer> lessEqualModDate = null;

    @SerializedName("total_record_count_server")
    @Expose
    private Integer totalRecordCountServer;

    public List<Integer> getLessEqualModDate() {
        return lessEqualModDate;
    }

    public Integer getTotalRecordCountServer() {
        return totalRecordCountServer;
    }

}

/*
 * Gson-mapped location group: an index and the loc_csv string, which is kept unparsed.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;


public class LocationGroup {
    @SerializedName("idx")
    public long idx;
    @SerializedName("loc_csv")
    public String locationCSV;

}

/*
 * Gson-mapped count, read from the cnt key, for one family, cell and location triple.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;


public class QuotaTarget {
    @SerializedName("fam_id")
    public long familyId;
    @SerializedName("cell_id")
    public long cellId;
    @SerializedName("loc_id")
    public long locationId;
    @SerializedName("cnt")
    public long count;
}

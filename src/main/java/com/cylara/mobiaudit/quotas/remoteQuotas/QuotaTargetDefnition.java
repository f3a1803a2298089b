/*
 * Gson-mapped target bounds for a family, cell and location; targetMin is a primitive that becomes
 * 0 when t_min is absent, while targetMax is boxed and stays null when t_max is absent.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;


public class QuotaTargetDefnition {
    @SerializedName("fam_id")
    public long familyId;
    @SerializedName("cell_id")
    public long cellId;
    @SerializedName("loc_id")
    public long locationId;
    @SerializedName("t_min")
    public long targetMin;
    @SerializedName("t_max")
    public Long targetMax;

}

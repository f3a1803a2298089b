/*
 * Gson-mapped per-group target holding idx, the completes count, a target id and a target value;
 * as primitive longs, absent keys leave them 0.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;


public class LocationGroupTarget {
    @SerializedName("idx")
    public long idx;
    @SerializedName("comp")
    public long completes;
    @SerializedName("t_id")
    public long targetId;
    @SerializedName("target")
    public long target;
}

/*
 * Gson-mapped suspended instance tying a target id, a location id and an instance id to the state
 * string read from comp_state.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;


public class QuotaSuspendedInstance {
    @SerializedName("t_id")
    public long targetId;
    @SerializedName("loc_id")
    public long mystLocationId;
    @SerializedName("inst_id")
    public long instanceId;
    @SerializedName("comp_state")
    public String state;
}

/*
 * Gson-mapped completion target for one location: its target count, the three completion counts
 * read from comp_o, comp_me and comp_me_proj, and the target id.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;


public class CompletionTarget {
    @SerializedName("loc_id")
    public long locationId;
    public long target;
    @SerializedName("comp_o")
    public long countCompletedOveral;
    @SerializedName("comp_me")
    public long countCompletedMe;
    @SerializedName("comp_me_proj")
    public long countCompletedByMeProject;
    @SerializedName("t_id")
    public long targetId;
}

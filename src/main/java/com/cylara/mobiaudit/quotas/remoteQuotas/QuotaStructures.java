/*
 * Gson-mapped structure snapshot: last_synced kept as a raw string, the QuotaDefinition list, and
 * the Long values from all_structures.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

import java.util.List;


public class QuotaStructures {
    @SerializedName("last_synced")
    public String lastSynced;
    @SerializedName("definitions")
    public List<QuotaDefinition> quotaDefinitions;

    @SerializedName("all_structures")
    public List<Long> allStructures;
}

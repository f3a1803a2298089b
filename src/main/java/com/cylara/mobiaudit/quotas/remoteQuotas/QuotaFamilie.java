/*
 * Gson-mapped quota family; orderIdx is a boxed Long, so it stays null when ord_idx is missing.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;


public class QuotaFamilie {
    @SerializedName("client_id")
    public long clientId;
    public long id;
    public String name;
    @SerializedName("ord_idx")
    public Long orderIdx;
}

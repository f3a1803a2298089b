/*
 * Gson-mapped completion target definition: id, name, client id and the family id it belongs to.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;


public class CompTargetsDef {
    public long id;
    public String name;
    @SerializedName("client_id")
    public long clientId;
    @SerializedName("fam_id")
    public long familyId;
}

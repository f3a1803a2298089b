/*
 * Gson-mapped quota definition: id, a one-character type, client id, its list of CellStructure
 * cells and the hlq flag.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

import java.util.List;


public class QuotaDefinition {
    public long id;
    public char type;
    @SerializedName("client_id")
    public long clientId;
    @SerializedName("structure")
    public List<CellStructure> cellStructures;

    public boolean hlq;

}

/*
 * Gson-mapped quota cell: a group index, a cell id, two name strings read from name_min and
 * name_max, and the CellDefinition entries that make it up.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

import java.util.List;


public class CellStructure {
    @SerializedName("gr_idx")
    public long groupIndex;
    @SerializedName("cell_id")
    public long cellId;
    @SerializedName("name_min")
    public String name;
    @SerializedName("name_max")
    public String nameMax;

    @SerializedName("definition")
    public List<CellDefinition> cellDefinitions;
}

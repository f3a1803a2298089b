package com.cylara.mobiaudit.quotas.remoteQuotas;

import java.util.List;

import v3.c_2;

public class CellStructure {
    @c_2("gr_idx")
    public long groupIndex;
    @c_2("cell_id")
    public long cellId;
    @c_2("name_min")
    public String name;
    @c_2("name_max")
    public String nameMax;

    /**
     * The definitions of this cell; the list stays null when it is never set.
     */
    @c_2("definition")
    public List<CellDefinition> cellDefinitions;
}

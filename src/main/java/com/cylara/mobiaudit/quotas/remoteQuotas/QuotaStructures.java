package com.cylara.mobiaudit.quotas.remoteQuotas;

import java.util.List;

import v3.c_2;

public class QuotaStructures {
    /**
     * Kept as a raw String; this class does no date parsing.
     */
    @c_2("last_synced")
    public String lastSynced;
    @c_2("definitions")
    public List<QuotaDefinition> quotaDefinitions;

    @c_2("all_structures")
    public List<Long> allStructures;
}

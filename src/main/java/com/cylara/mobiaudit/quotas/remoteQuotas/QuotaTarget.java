package com.cylara.mobiaudit.quotas.remoteQuotas;

import v3.c_2;

public class QuotaTarget {
    @c_2("fam_id")
    public long familyId;
    @c_2("cell_id")
    public long cellId;
    @c_2("loc_id")
    public long locationId;
    /**
     * Primitive count, so an unset count stays 0 rather than null.
     */
    @c_2("cnt")
    public long count;
}

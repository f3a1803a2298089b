package com.cylara.mobiaudit.quotas.remoteQuotas;

import v3.c_2;

public class QuotaTargetDefnition {
    @c_2("fam_id")
    public long familyId;
    @c_2("cell_id")
    public long cellId;
    @c_2("loc_id")
    public long locationId;
    @c_2("t_min")
    public long targetMin;
    /**
     * Boxed, unlike targetMin, so a missing maximum stays null; check it before unboxing.
     */
    @c_2("t_max")
    public Long targetMax;

}

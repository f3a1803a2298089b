package com.cylara.mobiaudit.quotas.remoteQuotas;

import v3.c_2;

public class QuotaFamilie {
    @c_2("client_id")
    public long clientId;
    public long id;
    public String name;
    /**
     * Boxed Long, so a missing order index stays null, unlike the primitive ids.
     */
    @c_2("ord_idx")
    public Long orderIdx;
}

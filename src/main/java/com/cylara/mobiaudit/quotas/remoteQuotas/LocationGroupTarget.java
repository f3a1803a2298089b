package com.cylara.mobiaudit.quotas.remoteQuotas;

import v3.c_2;

public class LocationGroupTarget {
    /**
     * idx stays 0 when unset, which looks the same as a real index of 0.
     */
    @c_2("idx")
    public long idx;
    @c_2("comp")
    public long completes;
    @c_2("t_id")
    public long targetId;
    @c_2("target")
    public long target;
}

package com.cylara.mobiaudit.quotas.remoteQuotas;

import v3.c_2;

public class LocationGroup {
    @c_2("idx")
    public long idx;
    /**
     * Location ids are kept as one String rather than as a list.
     */
    @c_2("loc_csv")
    public String locationCSV;

}

package com.cylara.mobiaudit.quotas.remoteQuotas;

import v3.c_2;

public class QuotaSuspendedInstance {
    @c_2("t_id")
    public long targetId;
    @c_2("loc_id")
    public long mystLocationId;
    @c_2("inst_id")
    public long instanceId;
    /**
     * The state stays a raw String; its values are not checked here.
     */
    @c_2("comp_state")
    public String state;
}

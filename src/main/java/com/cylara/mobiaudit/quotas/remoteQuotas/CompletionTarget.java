package com.cylara.mobiaudit.quotas.remoteQuotas;

import v3.c_2;

/**
 * All counts are primitive longs, so a missing count reads as 0 and is never null.
 */
public class CompletionTarget {
    @c_2("loc_id")
    public long locationId;
    public long target;
    @c_2("comp_o")
    public long countCompletedOveral;
    @c_2("comp_me")
    public long countCompletedMe;
    @c_2("comp_me_proj")
    public long countCompletedByMeProject;
    @c_2("t_id")
    public long targetId;
}

package com.cylara.mobiaudit.quotas.remoteQuotas;

import v3.c_2;

/**
 * Fields that are never set keep Java defaults: 0 for the ids and null for name.
 */
public class CompTargetsDef {
    public long id;
    public String name;
    @c_2("client_id")
    public long clientId;
    @c_2("fam_id")
    public long familyId;
}

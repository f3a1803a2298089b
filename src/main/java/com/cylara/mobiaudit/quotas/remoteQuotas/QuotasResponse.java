package com.cylara.mobiaudit.quotas.remoteQuotas;

import java.util.List;

import v3.c_2;

/**
 * Every list can be null when its key was never set, so callers check each one before iterating.
 * quotaStructures is a single object, not a list.
 */
public class QuotasResponse {
    @c_2("quota_families")
    public List<QuotaFamilie> quotaFamilies;

    @c_2("objects_full_text")
    public List<ObjectsFullText> objectsFullText;

    @c_2("quota_targets")
    public List<QuotaTarget> quotaTargets;

    @c_2("quota_targets_def")
    public List<QuotaTargetDefnition> quotaTargetsDef;

    @c_2("suspended_targets")
    public List<QuotaSuspendedInstance> suspendedTargets;

    @c_2("quota_structures")
    public QuotaStructures quotaStructures;

    @c_2("location_groups")
    public List<LocationGroup> locationGroups;

    @c_2("location_groups_targets")
    public List<LocationGroupTarget> locationGroupsTargets;

    @c_2("comp_targets")
    public List<CompletionTarget> completionTargets;

    @c_2("comp_targets_def")
    public List<CompTargetsDef> compTargetsDefs;
}

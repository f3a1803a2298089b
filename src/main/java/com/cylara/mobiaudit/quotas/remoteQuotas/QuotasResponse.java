/*
 * Top-level Gson-mapped quota payload that gathers the other remoteQuotas types: families, full
 * texts, targets with their definitions, suspended instances, the structure snapshot, location
 * groups with their targets, and completion targets with their definitions. Gson leaves any list
 * or object whose key is missing from the JSON as null rather than empty, so readers must check
 * each field before iterating it.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

import java.util.List;


public class QuotasResponse {
    @SerializedName("quota_families")
    public List<QuotaFamilie> quotaFamilies;

    @SerializedName("objects_full_text")
    public List<ObjectsFullText> objectsFullText;

    @SerializedName("quota_targets")
    public List<QuotaTarget> quotaTargets;

    @SerializedName("quota_targets_def")
    public List<QuotaTargetDefnition> quotaTargetsDef;

    @SerializedName("suspended_targets")
    public List<QuotaSuspendedInstance> suspendedTargets;

    @SerializedName("quota_structures")
    public QuotaStructures quotaStructures;

    @SerializedName("location_groups")
    public List<LocationGroup> locationGroups;

    @SerializedName("location_groups_targets")
    public List<LocationGroupTarget> locationGroupsTargets;

    @SerializedName("comp_targets")
    public List<CompletionTarget> completionTargets;

    @SerializedName("comp_targets_def")
    public List<CompTargetsDef> compTargetsDefs;
}

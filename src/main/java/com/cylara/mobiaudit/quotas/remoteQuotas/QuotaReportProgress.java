/*
 * Field holder for one family's quota progress; the primitive counts default to zero when unset,
 * while the two boxed higher-level values stay null.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;


public class QuotaReportProgress {
    public String family;
    public long target;
    public long comp_by_you;
    public long comp_by_you_proj;
    public long comp_sp;
    public long completedMobi;
    public long completedMobiSuspened;
    /**
     * Boxed, so they stay null when the report has no higher level.
     */
    public Long hlTarget;
    public Long hlCompletes;
}

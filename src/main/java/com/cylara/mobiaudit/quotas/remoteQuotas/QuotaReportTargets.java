/*
 * Counts and the minimum and maximum target for one cell, as plain public fields.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;


public class QuotaReportTargets {
    public long cell_id;
    public long completedMobi;
    public long completed;
    public long t_min;
    public long t_max;
}

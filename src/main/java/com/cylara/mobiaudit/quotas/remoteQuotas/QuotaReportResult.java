/*
 * Gson-mapped report result with project, target and progress lists, CellStructure cells, type id,
 * sp_id, sp_name and a boxed ihl flag; unannotated fields bind to keys equal to their names.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

import java.util.List;


public class QuotaReportResult {

   public String project;
   public List<QuotaReportTargets> targets;
   public String sp_id;
   public String sp_name;

   @SerializedName("type_id")
   public String typeId;

   public List<CellStructure> structure;

   public List<QuotaReportProgress> progress;

   public Boolean ihl;
}

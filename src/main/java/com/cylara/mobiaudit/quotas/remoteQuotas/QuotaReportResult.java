package com.cylara.mobiaudit.quotas.remoteQuotas;

import java.util.List;

import v3.c_2;

public class QuotaReportResult {

   public String project;
   public List<QuotaReportTargets> targets;
   public String sp_id;
   public String sp_name;

   @c_2("type_id")
   public String typeId;

   public List<CellStructure> structure;

   public List<QuotaReportProgress> progress;

   /**
    * Boxed Boolean, so it can be null; check it before unboxing.
    */
   public Boolean ihl;
}

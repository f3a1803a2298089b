/*
 * Imports a quota sync response: the JSON is parsed with Gson into a QuotasResponse, and every
 * section is written through one QuotaDatabaseHelper inside a single transaction, in the fixed
 * order set by importResponse. Each section that is present replaces its table by clearing it and
 * inserting the new rows, while an absent (null) section leaves its stored rows as they are;
 * suspended targets are the exception, and their table is cleared on every import. Quota
 * structures are replaced per structure id instead, and any exception leaves the whole import
 * uncommitted before it is rethrown.
 */
package com.cylara.mobiaudit.quotas;

import com.google.gson.Gson;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellStructure;
import com.cylara.mobiaudit.quotas.remoteQuotas.CompTargetsDef;
import com.cylara.mobiaudit.quotas.remoteQuotas.CompletionTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.LocationGroup;
import com.cylara.mobiaudit.quotas.remoteQuotas.LocationGroupTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.ObjectsFullText;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaFamilie;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaSuspendedInstance;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaTargetDefnition;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotasResponse;

import java.util.HashSet;
import java.util.List;

public class QuotaSyncImporter {


  private final Profile profile;
  private final QuotaDatabaseHelper quotaDao;

  public QuotaSyncImporter(Profile profile, QuotaDatabaseHelper quotaDao) {
    this.profile = profile;
    this.quotaDao = quotaDao;
  }


  /**
   * Removes the header, cells and cell definitions of one structure; used both to drop stale
   * structures and to clear one before it is reinserted, so reimporting a structure does not add
   * its rows twice.
   */
  private void clearQuotaData(long structureId) {
    quotaDao.deleteQuotaStructure(structureId);
    quotaDao.deleteStructureCells(structureId);
    quotaDao.deleteCellDefinitions(structureId);
  }

  private void saveCompletionTargets(QuotasResponse data) {
    if (data.completionTargets != null) {
      quotaDao.clearCompletionTargets();
      for (CompletionTarget updateTarget : data.completionTargets) {
        quotaDao.insertCompletionTarget(updateTarget);
      }
    }
  }

  private void saveSuspendedTargets(QuotasResponse data) {
    // The clear runs before the null check, so a response without suspendedTargets still empties
    // the stored suspended instances.
    quotaDao.clearCompletionTargetsLocal();
    List<QuotaSuspendedInstance> suspendedTargets = data.suspendedTargets;
    if (suspendedTargets != null) {
      for (QuotaSuspendedInstance suspended : suspendedTargets) {
        quotaDao.insertSuspendedInstance(suspended);
      }
    }
  }

  private void saveCompTargetsDefs(QuotasResponse data) {
    if (data.compTargetsDefs != null) {
      quotaDao.clearCompletionTargetsStructure();
      for (CompTargetsDef compTargetsDef : data.compTargetsDefs) {
        quotaDao.insertCompletionTargetDefinition(compTargetsDef);
      }

    }
  }

  /**
   * Runs only when the response lists allStructures; stored ids absent from that list are cleared,
   * e.g. stored 1, 2, 3 with allStructures [1, 3] clears structure 2.
   */
  private void removeStaleStructures(QuotasResponse data) {
    if (data.quotaStructures != null && data.quotaStructures.allStructures != null) {
      List<Long> structureIds = quotaDao.getStructureIds();
      HashSet<Long> structureSet = new HashSet<Long>(data.quotaStructures.allStructures);
      for (Long structureId : structureIds) {
        if (!structureSet.contains(structureId))
          clearQuotaData(structureId);
      }
    }
  }

  private void saveLastSynced(String lastSyncVer) {
    quotaDao.updateVersion(lastSyncVer);
  }

  private void saveLocationGroupTargets(QuotasResponse data) {
    if (data.locationGroupsTargets != null) {
      quotaDao.clearLocationGroupTargets();
      for (LocationGroupTarget updateTarget : data.locationGroupsTargets) {
        quotaDao.insertLocationGroupTarget(updateTarget);
      }
    }
  }

  private void saveLocationGroups(QuotasResponse data) {
    if (data.locationGroups != null) {
      quotaDao.clearLocationGroups();
      for (LocationGroup group : data.locationGroups) {
        // locationCSV is split on commas and every part is parsed as a long; an empty or
        // non-numeric part such as the middle of "1,,2" throws NumberFormatException, which aborts
        // the whole import.
        String[] locations = group.locationCSV.split(",");
        for (String loc : locations) {
          long locId = Long.parseLong(loc);
          quotaDao.insertLocationGroup(group.idx, locId);
        }
      }
    }
  }

  private void saveQuotaFamilies(QuotasResponse data) {
    if (data.quotaFamilies != null) {
      quotaDao.clearProtoSurveyFamilies();
      for (QuotaFamilie family : data.quotaFamilies) {
        quotaDao.insertFamily(family);
      }
    }
  }

  private void saveQuotaTargets(QuotasResponse data) {
    if (data.quotaTargets != null) {
      quotaDao.clearQuotaProgress();
      for (QuotaTarget target : data.quotaTargets) {
        quotaDao.insertQuotaProgress(target);
      }
    }
  }

  private void saveObjectsFullText(QuotasResponse data) {
    if (data.objectsFullText != null) {
      quotaDao.clearQuotaCellDefinitionsText();
      for (ObjectsFullText fullText : data.objectsFullText) {
        quotaDao.insertCellDefinitionText(fullText);
      }
    }
  }

  private void saveQuotaStructures(QuotasResponse data) {
    if (data.quotaStructures != null) {
      // The version is saved whenever quotaStructures is present, even when it holds no
      // definitions.
      saveLastSynced(data.quotaStructures.lastSynced);
      // Stale removal runs before the inserts below, so definitions in this response are written
      // afterwards and are kept even if they are missing from allStructures.
      removeStaleStructures(data);
      List<QuotaDefinition> definitions = data.quotaStructures.quotaDefinitions;
      if (definitions != null) {
        for (QuotaDefinition definition : definitions) {
          // Each incoming structure is cleared first, so its cells and definitions are replaced
          // rather than merged.
          clearQuotaData(definition.id);

          quotaDao.insertQuotaStructure(definition);
          if (definition.cellStructures != null) {
            for (CellStructure cell : definition.cellStructures) {
              quotaDao.insertCellStructure(definition.id, cell);
              if (cell.cellDefinitions != null) {
                for (CellDefinition cellText : cell.cellDefinitions) {
                  quotaDao.insertCellDefinition(definition.id, cell.cellId, cellText);
                }
              }

            }
          }
        }
      }
    }
  }

  private void saveQuotaTargetsDef(QuotasResponse data) {
    if (data.quotaTargetsDef != null) {
      quotaDao.clearQuotaTargets();
      for (QuotaTargetDefnition targetDef : data.quotaTargetsDef) {
        quotaDao.insertQuotaTarget(targetDef);
      }
    }
  }

  public void importResponse(String json) {
    final QuotasResponse quotasResponse = new Gson().fromJson(json, QuotasResponse.class);

    // All sections share one transaction: either every write below is committed or, on failure,
    // none is.
    quotaDao.beginTransaction();
    try {
      saveQuotaFamilies(quotasResponse);
      saveCompTargetsDefs(quotasResponse);
      saveQuotaStructures(quotasResponse);
      saveQuotaTargetsDef(quotasResponse);
      saveCompletionTargets(quotasResponse);
      saveQuotaTargets(quotasResponse);
      saveObjectsFullText(quotasResponse);
      saveSuspendedTargets(quotasResponse);
      saveLocationGroups(quotasResponse);
      saveLocationGroupTargets(quotasResponse);

      quotaDao.clearQuotaMatchesNotSynced();

      quotaDao.commitTransaction();
    } catch (Exception ex) {
      // A failure while ending the transaction is swallowed so that the original exception is the
      // one rethrown.
      try {
        quotaDao.endTransactionIfActive();
      } catch (Exception exx) {

      }
      throw ex;
    }
  }

}

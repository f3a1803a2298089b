/*
 * Reads quota data through a QuotaDatabaseHelper, fetched from QuotasCache by database name, and
 * turns the rows into JSON strings; two methods instead write local completions and quota matches.
 * Most readers walk one cursor, copy its columns into Gson JsonObject and JsonArray nodes, close
 * the cursor and return the serialized text. Tables are built by starting a new group each time
 * GroupIndex changes from the previous row, and structures by starting a new cell each time
 * QuotaStructureCellID changes, so those queries must return the rows of one group or cell next to
 * each other. buildQuotaReport picks a survey from the inbox and fills a QuotaReportResult through
 * loadStructure, which getStructureJson also reuses without a proto id.
 */
package com.cylara.mobiaudit.quotas;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellStructure;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaReportProgress;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaReportResult;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaReportTargets;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import app.storage.HigherLevelHolder;
import app.storage.UrlEncoder;

/**
 * Holds no fields of its own; every method looks up the helper for db_name in QuotasCache before
 * reading or writing.
 */
public class QuotaReports {

  public QuotaReports() {

  }

  /**
   * Fills res.structure with one CellStructure per run of rows sharing a QuotaStructureCellID,
   * each holding one CellDefinition per row, and returns the TypeID of the first row, or null when
   * the cursor is empty. For example, rows with cell ids 5, 5, 7 give two cells holding two and
   * one definitions. The IsHigherLevel value of the first row is also copied into ihl when one is
   * given; ihl.value stays untouched when there are no rows.
   */
  private String loadStructure(long projectId, Long qfId, QuotaDatabaseHelper db, QuotaReportResult res, String protoId,
                               HigherLevelHolder ihl) {

    // The list is replaced, so anything already in res.structure is dropped.
    res.structure = new ArrayList<>();
    CellStructure currentCell = null;

    Integer val = null;
    String typeIdent = null;

    Cursor cursor = db.getQuotaStructure(projectId, qfId,
        protoId);

    while (cursor.moveToNext()) {
      long qscId = cursor.getLong(cursor
          .getColumnIndex("QuotaStructureCellID"));

      // A cell ends only when the id differs from the previous row; if an id shows up again after
      // another id, a second CellStructure with that id is added.
      if (currentCell == null || currentCell.cellId != qscId) {
        currentCell = new CellStructure();

        currentCell.cellId = qscId;

        // typeIdent and val are read once, from the first row, and kept unchanged for all later
        // cells.
        if (typeIdent == null) {
          typeIdent = cursor.getString(cursor.getColumnIndex("TypeID"));
        }

        // val is boxed so that null means not read yet; a zero read from the first row still stops
        // later reads.
        if (val == null) {
          val = cursor.getInt(cursor
              .getColumnIndex("IsHigherLevel"));
          if (ihl != null) {
            ihl.value = val;
          }
        }

        currentCell.name = cursor.getString(cursor
            .getColumnIndex("StructureCellName"));
        currentCell.nameMax = cursor.getString(cursor
            .getColumnIndex("StructureCellNameMax"));
        currentCell.groupIndex = cursor.getLong(cursor
            .getColumnIndex("GroupIndex"));
        currentCell.cellDefinitions = new ArrayList<>();
        res.structure.add(currentCell);
      }
      CellDefinition celdef = new CellDefinition();
      celdef.answerName = cursor.getString(cursor
          .getColumnIndex("AnswerObjectName"));
      celdef.questionName = cursor.getString(cursor
          .getColumnIndex("QuestionObjectName"));
      celdef.orderIndex = cursor.getLong(cursor
          .getColumnIndex("OrderIndex"));
      celdef.horizontalIndex = cursor.getLong(cursor
          .getColumnIndex("HorizontalIndex"));

      // Texts are read only when a proto id is given. getStructureJson passes null and gets
      // names alone.
      if (protoId != null) {
        celdef.answerText = cursor.getString(cursor
            .getColumnIndex("AnswerText"));
        celdef.questionText = cursor.getString(cursor
            .getColumnIndex("QuestionText"));
      }
      currentCell.cellDefinitions.add(celdef);
    }

    cursor.close();

    return typeIdent;
  }

  //Saves a local completion for a quota cell
  public void updateCount(String db_name, String surveyInstanceID,
                                              String projectID, String protoSurveyFamilyID,
                                              String locationIDString, boolean completed) {
    QuotaDatabaseHelper db = QuotasCache.getInstance().getOrCreate(
        db_name);
    db.saveLocalCompletion(surveyInstanceID, projectID,
        protoSurveyFamilyID, locationIDString, completed);
  }

  //Replaces stored quota matches of a survey instance with the given cell ids
  public void bulkInsertIds(String db_name, String surveyInstanceID, String projectID,
                                            String protoSurveyFamilyID, String locationIDString,
                                            boolean completed, String jsonArrayString) {

    // jsonArrayString must be a JSON array of numbers such as [12,15]; each number becomes one
    // inserted match row.
    Type type = new TypeToken<ArrayList<Long>>() {
    }.getType();
    ArrayList<Long> list = new Gson().fromJson(jsonArrayString, type);
    QuotaDatabaseHelper db = QuotasCache.getInstance().getOrCreate(
        db_name);
    // The delete and the inserts share one transaction, so the old matches of the instance are
    // replaced as a whole or, on failure, nothing is committed.
    db.beginTransaction();
    try {

      db.deleteQuotaMatch(surveyInstanceID);
      for (Long id : list) {
        db.insertQuotaMatch(surveyInstanceID, locationIDString,
            id, protoSurveyFamilyID, completed);
      }

      db.commitTransaction();
    } catch (Exception ex) {
      // Any failure ends the transaction without reaching commit and is rethrown to the caller.
      db.endTransactionIfActive();
      throw ex;
    }

  }

  //Returns families in json format
  public String getFamilyJson(String db_name, long projectId) {
    QuotaDatabaseHelper db = QuotasCache.getInstance()
        .getOrCreate(db_name);

    // Each row yields one object with "id" and "name"; an empty cursor gives "[]".
    Cursor c = db.getFamilies(projectId);
    JsonArray rootArray = new JsonArray();
    while (c.moveToNext()) {
      JsonObject family = new JsonObject();
      family.add("id",
          new JsonPrimitive(c.getLong(c.getColumnIndex("ProtoSurveyFamilyID"))));
      family.add("name",
          new JsonPrimitive(c.getString(c.getColumnIndex("ProtoSurveyFamilyName"))));
      rootArray.add(family);
    }
    c.close();
    return rootArray.toString();
  }

  //Returns quota cell with target, progress and definitions in json format
  public String getCellProgressJson(String db_name, long projectId, long locationId, String cellName, String familyName) {
    QuotaDatabaseHelper db = QuotasCache.getInstance()
        .getOrCreate(db_name);

    Cursor c = db.getCellTargetsByName(projectId, locationId, cellName, familyName);

    JsonObject quota = new JsonObject();
    // Only the first row supplies id, tbl_idx, target and progress, while every row, the first
    // included, adds one q_name/a_name pair to def. With no rows the result is "{}".
    if (c.moveToNext()) {
      quota.add("id", new JsonPrimitive(
          c.getLong(c.getColumnIndex("QuotaStructureCellID"))));
      quota.add("tbl_idx",
          new JsonPrimitive(c.getLong(c.getColumnIndex("GroupIndex"))));
      quota.add("target",
          new JsonPrimitive(c.getLong(c.getColumnIndex("Target"))));
      // Progress sums server and mobile counts, e.g. Count 3 and CountMobile 2 give progress 5.
      long prog = c.getLong(c.getColumnIndex("Count"));
      prog += c.getLong(c.getColumnIndex("CountMobile"));
      quota.add("progress", new JsonPrimitive(prog));

      JsonArray defs = new JsonArray();
      quota.add("def", defs);
      do {
        JsonObject def = new JsonObject();
        def.add("q_name", new JsonPrimitive(c.getString(c.getColumnIndex("QuestionObjectName"))));
        def.add("a_name", new JsonPrimitive(c.getString(c.getColumnIndex("AnswerObjectName"))));
        defs.add(def);
      } while (c.moveToNext());
    }
    c.close();
    return quota.toString();
  }

  //Returns list of cell counts for groups
  public String getGroupCountsJson(String db_name, String questionName, long familyId) {
    QuotaDatabaseHelper db = QuotasCache.getInstance()
        .getOrCreate(db_name);
    // One object with "tbl_idx" and "q_count" per row, kept in cursor order; no rows gives "[]".
    Cursor cursor = db.getQuestionGroupCounts(questionName, familyId);
    JsonArray rootArray = new JsonArray();
    while (cursor.moveToNext()) {
      JsonObject count = new JsonObject();
      count.add(
          "tbl_idx",
          new JsonPrimitive(cursor
              .getLong(cursor.getColumnIndex("GroupIndex"))));
      count.add(
          "q_count",
          new JsonPrimitive(cursor.getLong(cursor
              .getColumnIndex("q_count"))));
      rootArray.add(count);
    }

    cursor.close();
    return rootArray.toString();

  }

  //Returns quota tables with cells, targets and progress in json format
  public String getQuotaTablesJson(String db_name, long projectId, long locationId, long familyId, boolean mobile) {

    QuotaDatabaseHelper db = QuotasCache.getInstance().getOrCreate(db_name);

    // First pass: with a null proto id, collect the q_name/a_name pairs of each cell in a map
    // keyed by cell id, so the progress rows below can attach them.
    Cursor cells = db.getQuotaStructure(projectId, familyId, null);
    HashMap<Long, JsonArray> cellDefs = new HashMap<>();

    while (cells.moveToNext()) {
      // The boxed id is the map key; HashMap compares Long keys by value, so the lookup with the
      // progress row's id below finds the same list.
      Long cellId = cells.getLong(cells.getColumnIndex("QuotaStructureCellID")); //TODO check equals
      JsonArray defs = cellDefs.get(cellId);
      if (defs == null) {
        defs = new JsonArray();
        cellDefs.put(cellId, defs);
      }
      JsonObject def = new JsonObject();
      def.add("q_name", new JsonPrimitive(cells.getString(cells.getColumnIndex("QuestionObjectName"))));
      def.add("a_name", new JsonPrimitive(cells.getString(cells.getColumnIndex("AnswerObjectName"))));
      defs.add(def);
    }

    Cursor c = db.getQuotaCellProgress(projectId, locationId, familyId, mobile);

    JsonObject quota = new JsonObject();
    // q_type comes from the first progress row; with no rows the result is "{}" without a tables
    // key.
    if (c.moveToNext()) {
      quota.add("q_type", new JsonPrimitive(c.getString(c.getColumnIndex("TypeID"))));

      JsonArray tables = new JsonArray();
      quota.add("tables", tables);


      JsonObject curTable = null;
      JsonArray curCellArray = null;
      Long curGroupIdx = null;

      do {
        long grIdx = c.getLong(c.getColumnIndex("GroupIndex"));
        // A new table starts whenever GroupIndex differs from the previous row, e.g. indexes 0, 0,
        // 1 give two tables holding two cells and one cell.
        if (curTable == null || curGroupIdx != grIdx) {
          curGroupIdx = grIdx;
          curTable = new JsonObject();
          curTable.add("tbl_idx", new JsonPrimitive(grIdx));
          curCellArray = new JsonArray();
          curTable.add("q_cells", curCellArray);
          tables.add(curTable);
        }

        JsonObject cell = new JsonObject();
        cell.add("qc_name", new JsonPrimitive(c.getString(c.getColumnIndex("qcName"))));
        String nameMax = c.getString(c.getColumnIndex("qcNameMax"));
        if (nameMax != null) {
          cell.add("qc_name_max", new JsonPrimitive(nameMax));
        } else {
          cell.add("qc_name_max", JsonNull.INSTANCE);
        }
        cell.add("target", new JsonPrimitive(c.getLong(c.getColumnIndex("Target"))));
        long progress = c.getLong(c.getColumnIndex("Count"));
        // Mobile counts are added only when mobile is true; otherwise progress is Count alone.
        if (mobile) {
          progress += c.getLong(c.getColumnIndex("CountMobile"));
        }
        cell.add("progress", new JsonPrimitive(progress));

        // Cells with no definition rows get no def key; the same JsonArray is attached again if a
        // cell id occurs in several progress rows.
        JsonArray defs = cellDefs.get(c.getLong(c.getColumnIndex("QuotaStructureCellID")));
        if (defs != null) {
          cell.add("def", defs);
        }
        curCellArray.add(cell);

      } while (c.moveToNext());
    }

    cells.close();
    c.close();
    return quota.toString();
  }

  //Returns structure type for given project: "2" for higher level, "1" otherwise, empty if not found
  public String getStructureType(String db_name, long projectId) {
    QuotaDatabaseHelper db = QuotasCache.getInstance()
        .getOrCreate(db_name);
    Cursor c = db.getHigherLevelFlags(projectId);
    String val = "";
    if (c.moveToNext()) {
      // Only the first row counts: IsHigherLevel 1 gives "2", any other value gives "1".
      val = c.getInt(c.getColumnIndex("IsHigherLevel")) == 1 ? "2" : "1";
    }
    c.close();
    return val;
  }

  //Returns cells of family for group index json format
  public String getCellsJson(String db_name, long projectId, long locationId, long familyId, Long groupIndex, String questionName) {

    QuotaDatabaseHelper db = QuotasCache.getInstance()
        .getOrCreate(db_name);
    // Unlike getQuotaTablesJson, rows are returned as one flat array, each cell carrying its own
    // q_type and tbl_idx, and target_max is included.
    Cursor c = db.getQuotaProgress(projectId, locationId, familyId, groupIndex, questionName);

    JsonArray tableCells = new JsonArray();
    while (c.moveToNext()) {
      JsonObject cell = new JsonObject();
      cell.add(
          "q_type",
          new JsonPrimitive(c.getString(c
              .getColumnIndex("TypeID"))));
      cell.add("tbl_idx",
          new JsonPrimitive(c.getLong(c.getColumnIndex("GroupIndex"))));
      cell.add("qc_name",
          new JsonPrimitive(c.getString(c
              .getColumnIndex("qcName"))));
      String nameMax = c.getString(c.getColumnIndex("qcNameMax"));
      cell.add("qc_name_max",
          nameMax == null ? JsonNull.INSTANCE
              : new JsonPrimitive(nameMax));
      cell.add(
          "target",
          new JsonPrimitive(c.getLong(c.getColumnIndex("Target"))));
      cell.add(
          "target_max",
          new JsonPrimitive(c.getLong(c
              .getColumnIndex("TargetMax"))));
      // Progress here always includes CountMobile; there is no mobile switch.
      long progress = c.getLong(c.getColumnIndex("Count"));
      progress += c.getLong(c.getColumnIndex("CountMobile"));

      cell.add("progress", new JsonPrimitive(progress));
      tableCells.add(cell);
    }
    c.close();
    return tableCells.toString();
  }

  //Returns names of cells in the form of JSON array of strings
  public String getCellNames(String db_name, String projectId, Long familyId, long groupIndex) {
    QuotaDatabaseHelper db = QuotasCache.getInstance()
        .getOrCreate(db_name);

    // projectId must be a decimal number, or parseLong throws NumberFormatException.
    Cursor cursor = db.getStructureCellNames(Long.parseLong(projectId), familyId, groupIndex);
    JsonArray rootArray = new JsonArray();
    // Names go into one flat array: each row adds Name, then NameMax when it is not null, e.g.
    // rows (A, null) and (B, C) give ["A","B","C"].
    while (cursor.moveToNext()) {
      rootArray.add(cursor.getString(cursor
          .getColumnIndex("Name")));
      if (!cursor.isNull(cursor.getColumnIndex("NameMax"))) {
        String nameMax = cursor.getString(cursor
            .getColumnIndex("NameMax"));
        rootArray.add(nameMax);
      }

    }
    cursor.close();
    return rootArray.toString();
  }

  //Returns names of tables and cells
  public String getTableCellNamesJson(String db_name, String projectId, Long familyId) {

    QuotaDatabaseHelper db = QuotasCache.getInstance()
        .getOrCreate(db_name);

    // projectId must parse as a decimal long here too, or NumberFormatException is thrown.
    Cursor cursor = db.getStructureGroups(
        Long.parseLong(projectId), familyId);

    JsonObject root = new JsonObject();

    // Same grouping as getQuotaTablesJson: q_type from the first row, a new table on each
    // GroupIndex change, and each table's q_cells holding names plus non-null NameMax values. No
    // rows gives "{}".
    if (cursor.moveToNext()) {
      root.add("q_type",
          new JsonPrimitive(cursor.getString(cursor.getColumnIndex("TypeID"))));
      JsonArray tables = new JsonArray();
      root.add("tables", tables);

      JsonObject currentTable = null;
      Long currentIdx = null;

      JsonArray tableArray = null;

      do {

        long grIdx = cursor
            .getLong(cursor.getColumnIndex("GroupIndex"));

        if (currentTable == null || currentIdx != grIdx) {

          currentTable = new JsonObject();
          tables.add(currentTable);

          currentIdx = grIdx;

          currentTable.add("tbl_idx", new JsonPrimitive(grIdx));
          tableArray = new JsonArray();
          currentTable.add("q_cells", tableArray);
        }

        tableArray.add(cursor.getString(cursor
            .getColumnIndex("Name")));
        if (!cursor.isNull(cursor.getColumnIndex("NameMax"))) {
          String nameMax = cursor.getString(cursor
              .getColumnIndex("NameMax"));
          tableArray.add(nameMax);
        }
      } while (cursor.moveToNext());

    }
    cursor.close();
    return root.toString();
  }

  //Builds quota report in json format
  public String buildQuotaReport(String db_name, long clientId, String locationId, Long protoFamilyId) {
    // Surveys come from the inbox of the same db_name that names the quota database.
    ArrayList<Survey> surveys = InboxManager.getInstance()
        .getInbox(db_name).getSurveys();
    QuotaDatabaseHelper qdb = QuotasCache.getInstance().getOrCreate(
        db_name);

    Survey survey = null;
    Survey secondaryChoice = null;
    // A survey matches on client id, on locationId compared with the URL-encoded survey locid, and
    // on family when protoFamilyId is given. The first matching template wins at once; otherwise
    // the last matching non-template is kept.
    for (Survey s : surveys) {
      if (("" + clientId).equals(s.getClientID())
          && (("" + locationId).equals(UrlEncoder.encode(s
          .getLocid())))
          && (protoFamilyId == null || ("" + protoFamilyId)
          .equals(s.getFamilyID()))) {
        if (s.isTemplate()) {
          survey = s;
          break;
        } else {
          secondaryChoice = s;
        }
      }
    }
    if (survey == null)
      survey = secondaryChoice;

    // With no matching survey no report is built and null is returned.
    if (survey == null) {
      return null;
    }

    QuotaReportResult report = new QuotaReportResult();
    report.project = survey.getClientNameUnescaped();
    report.sp_id = identifiers.IdNormalizer.normalize(survey.getLocid());
    report.sp_name = survey.getLocationName();

    // Structure and targets are loaded only for a given family; without one, the report holds just
    // the header fields and progress.
    if (protoFamilyId != null) {
      HigherLevelHolder type = new HigherLevelHolder();
      report.typeId = loadStructure(clientId, protoFamilyId, qdb,
          report, survey.getProtoId(), type);

      // ihl stays null when loadStructure saw no rows; otherwise it is true only for IsHigherLevel
      // 1.
      report.ihl = type.value == null ? null : (type.value == 1);
      report.targets = new ArrayList<>();

      Cursor rep = qdb.getQuotaTargetProgress(clientId, protoFamilyId,
          survey.getMystLocationID(), Boolean.TRUE.equals(report.ihl));
      int colCnt = rep.getColumnIndex("CountInMobi");
      while (rep.moveToNext()) {
        QuotaReportTargets qrt = new QuotaReportTargets();
        qrt.cell_id = rep.getLong(rep
            .getColumnIndex("QuotaStructureCellID"));
        // A null mobile count is read as 0 and added to CountCompleted, e.g. 7 completed and 2 on
        // mobile give completed 9.
        qrt.completedMobi = rep.isNull(colCnt) ? 0 : rep
            .getLong(colCnt);
        qrt.completed = rep.getLong(rep
            .getColumnIndex("CountCompleted"))
            + qrt.completedMobi;
        qrt.t_min = rep.getLong(rep.getColumnIndex("TargetMin"));
        qrt.t_max = rep.getLong(rep.getColumnIndex("TargetMax"));
        report.targets.add(qrt);
      }
      rep.close();
    }

    report.progress = new ArrayList<>();
    Cursor c = qdb.getCompletionTargets(clientId, protoFamilyId,
        survey.getMystLocationID());
    // Column indexes are looked up once before the loop and reused for every row.
    int countInMobiIdx = c.getColumnIndex("countInMobi");
    int hlTargetIdx = c.getColumnIndex("hlTarget");
    int hlCompletesIdx = c.getColumnIndex("hlCompletes");

    while (c.moveToNext()) {
      QuotaReportProgress comp = new QuotaReportProgress();
      // countInMobi, with null read as 0, is added to every completes figure below, e.g.
      // CountCompletedMe 4 and countInMobi 1 give comp_by_you 5.
      long countInMobi = c.isNull(countInMobiIdx) ? 0 : c
          .getLong(countInMobiIdx);

      comp.family = c.getString(c
          .getColumnIndex("ProtoSurveyFamilyName"));
      comp.target = c.getLong(c.getColumnIndex("Target"));

      comp.comp_by_you = c.getLong(c
          .getColumnIndex("CountCompletedMe"))
          + countInMobi;
      comp.comp_by_you_proj = c.getLong(c
          .getColumnIndex("CountCompletesByMeProject"))
          + countInMobi;
      comp.comp_sp = c.getLong(c
          .getColumnIndex("CountCompletedOveral"))
          + countInMobi;

      comp.completedMobi = countInMobi;
      comp.completedMobiSuspened = c.getLong(c.getColumnIndex("countInMobiSuspended"));

      // hlTarget and hlCompletes stay null when their column is null, and a null hlCompletes gets
      // no mobile count added.
      comp.hlTarget = c.isNull(hlTargetIdx) ? null : c.getLong(hlTargetIdx);
      comp.hlCompletes = c.isNull(hlCompletesIdx) ? null : c.getLong(hlCompletesIdx) + countInMobi;

      report.progress.add(comp);
    }
    c.close();

    return new Gson().toJson(report);
  }

  //Returns summary of target and progress for given project, location and family in json format
  public String getTargetProgressJson(String db_name, long projectId, long locationId, long familyId, boolean mobile) {

    QuotaDatabaseHelper db = QuotasCache.getInstance()
        .getOrCreate(db_name);

    Cursor c = db.getCompletionTargetProgress(projectId, locationId, familyId, mobile);

    // Only the first row is read, under the keys "target" and "Progress"; with no rows null is
    // returned rather than an empty object.
    if (c.moveToNext()) {
      JsonObject root = new JsonObject();
      root.add("target",
          new JsonPrimitive(c.getLong(c
              .getColumnIndex("Target"))));
      root.add("Progress",
          new JsonPrimitive(c.getLong(c
              .getColumnIndex("Progress"))));
      c.close();
      return root.toString();
    } else {
      c.close();
      return null;
    }

  }

  // Returns quota structure of given family in json format.
  public String getStructureJson(String db_name, long projectId, Long protoFamilyId) {
    QuotaDatabaseHelper qdb = QuotasCache.getInstance().getOrCreate(
        db_name);

    QuotaReportResult report = new QuotaReportResult();
    // With no proto id, no texts are read and no higher-level flag is reported. The returned
    // TypeID is dropped, so typeId stays unset.
    loadStructure(projectId, protoFamilyId, qdb, report, null, null);

    return new Gson().toJson(report);
  }

  //Returns summary of targets and progress for given project and family json format
  public String getProgressSummaryJson(String db_name, long projectId, long locationId, long familyId, boolean mobile) {

    QuotaDatabaseHelper db = QuotasCache.getInstance()
        .getOrCreate(db_name);

    Cursor c = db.getLocationGroupTargetProgress(projectId, locationId, familyId, mobile);

    // Only the first row is read; when the query returns nothing the result is null.
    if (c.moveToNext()) {
      JsonObject root = new JsonObject();

      root.add("target",
          new JsonPrimitive(c.getLong(c
              .getColumnIndex("Target"))));
      root.add("progress",
          new JsonPrimitive(c.getLong(c
              .getColumnIndex("Progress"))));
      c.close();
      return root.toString();
    } else {
      c.close();
      return null;
    }
  }

  // Returns last synced version
  public String getSyncInfo(String db_name) {
    QuotaDatabaseHelper db = QuotasCache.getInstance().getOrCreate(
        db_name);
    return db.getVersion();
  }
}

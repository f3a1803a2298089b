/*
 * Keeps quota data for the survey app in an encrypted SQLCipher database named after the caller's
 * name plus "quotas", at schema version 12. The data covers quota structures, their cells and cell
 * definitions, survey families, per-location targets and synced progress, completion targets, and
 * location groups. It also keeps survey instances recorded on the device that are not yet synced.
 * The constructor opens one writable handle, and every later read and write goes through it.
 * Loaders clear tables and insert rows inside beginTransaction and commitTransaction. Query
 * methods return open cursors that add unsynced local counts to synced counts, and the caller must
 * close them.
 */
package com.cylara.mobiaudit.quotas;

import android.content.ContentValues;
import android.content.Context;

import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellStructure;
import com.cylara.mobiaudit.quotas.remoteQuotas.CompTargetsDef;
import com.cylara.mobiaudit.quotas.remoteQuotas.CompletionTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.LocationGroupTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.ObjectsFullText;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaFamilie;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaSuspendedInstance;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaTargetDefnition;

import java.util.ArrayList;
import java.util.List;

import database.DatabaseMigrator;
import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Each instance opens its own handle in the constructor and keeps it open. No method closes it, so
 * the object should live as long as the data is needed.
 */
public class QuotaDatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Table names used by the DDL, the deletes and the inserts. The raw SQL in the query methods
     * spells the same names out literally, so renaming a table means changing both places.
     */
    public static final String QUOTA_SETTINGS = "QuotaSettings";
    public static final String MYST_LOCATIONS = "MystLocations";
    public static final String QUOTA_STRUCTURES = "QuotaStructures";
    public static final String QUOTA_STRUCTURE_CELLS = "QuotaStructureCells";
    public static final String QUOTA_STRUCTURE_CELL_DEFINITIONS = "QuotaStructureCellDefinitions";
    public static final String PROTO_SURVEY_FAMILIES = "ProtoSurveyFamilies";
    public static final String QUOTA_TARGETS = "QuotaTargets";
    public static final String QUOTA_PROGRESS = "QuotaProgress";
    public static final String QUOTA_MATCHES_NOT_SYNCED = "QuotaMatchesNotSynced";
    public static final String QUOTA_STRUCTURE_CELL_DEFINITIONS_TEXT = "QuotaStructureCellDefinitionsText";
    public static final String COMPLETION_TARGETS_STRUCTURE = "CompletionTargetsStructure";
    public static final String COMPLETION_TARGETS = "CompletionTargets";
    public static final String COMPLETION_TARGETS_LOCAL = "CompletionTargetsLocal";
    public static final String HIGH_LEVEL_QUOTA_LOCATION_TARGETS = "HighLevelQuotaLocationTargets";
    public static final String MYST_LOCATIONS_GROUPS = "MystLocationsGroups";
    public static final String MYST_LOCATIONS_GROUPS_TARGETS = "MystLocationsGroupsTargets";

    /**
     * Opened once by the constructor through the overridden getWritableDatabase, and shared by
     * every query, insert and transaction call below.
     */
    private final SQLiteDatabase database;

    public QuotaDatabaseHelper(Context context, String name, String password)
    {
        // Passing version 12 makes the open helper run onCreate for a new file, or onUpgrade when
        // the stored version is lower.
        super(context, name+"quotas", null, 12);
        // Runs before the first open below, so whatever setup it performs is already in place when
        // the encrypted file is opened.
        MobiAuditBaseApplication.initDatabaseLibs(MobiAuditBaseApplication.getAppContext());
        // This calls the override below, so the migration fallback also applies when the object is
        // constructed.
        database = getWritableDatabase(password);
    }

    /**
     * If the normal open fails and DatabaseMigrator reports that the file needs migration, the
     * migrator's read-write handle is returned instead. Any other failure is rethrown unchanged.
     */
    @Override
    public SQLiteDatabase getWritableDatabase(String secret)
    {
        try
        {
            return super.getWritableDatabase(secret);
        } catch (Exception e)
        {
            // getDatabaseName returns the name given to super, that is, the caller's name with
            // "quotas" appended. The migrator is asked about that same file.
            if (DatabaseMigrator.needsMigration(getDatabaseName()))
            {
                return DatabaseMigrator.openReadWrite(getDatabaseName(), secret);
            }

            throw e;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // rawExecSQL runs the whole multi-statement script at once. The single settings row is
        // seeded with an empty string, so updateVersion, which has no WHERE clause, always has a
        // row to change, and getVersion reads that empty value back as null. Both location-group
        // tables have no primary key, so duplicate rows are accepted. QuotaMatchesNotSynced is
        // keyed on instance and cell, so one instance can match many cells but each cell only
        // once. CompletionTargetsLocal holds one row per instance.
        db.rawExecSQL(
                "CREATE TABLE IF NOT EXISTS `"+ QUOTA_SETTINGS +"` (\n" +
                "   version VARCHAR(80)\n" +
                ");\n" +
                " INSERT INTO QuotaSettings (version) VALUES ('');\n" +

                "CREATE TABLE IF NOT EXISTS `"+QUOTA_STRUCTURES+"` (\n" +
                "  `QuotaStructureID` INT NOT NULL,\n" +
                "  `MystClientID` INT NOT NULL,\n" +
                "  `TypeID` CHAR(1) NOT NULL,\n" +
                "  `IsHigherLevel` BIT NOT NULL DEFAULT 0,\n" +
                "  PRIMARY KEY (`QuotaStructureID`));\n" +

                "\n" +
                "CREATE TABLE IF NOT EXISTS `"+QUOTA_STRUCTURE_CELLS+"` (\n" +
                "  `QuotaStructureCellID` BIGINT NOT NULL,\n" +
                "  `QuotaStructureID` INT NOT NULL,\n" +
                "  `Name` VARCHAR(255) NOT NULL,\n" +
                "  `NameMax` VARCHAR(255) NULL,\n" +
                "  `GroupIndex` TINYINT NOT NULL,\n" +
                "  PRIMARY KEY (QuotaStructureID, `QuotaStructureCellID`));\n" +

                "\n" +
                "CREATE TABLE IF NOT EXISTS `"+PROTO_SURVEY_FAMILIES+"` (\n" +
                "  ClientID BIGINT NULL,\n" +
                "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n" +
                "  `ProtoSurveyFamilyName` VARCHAR(128) NOT NULL,\n" +
                "   OrderIdx BIGINT  NULL,\n" +
                "  PRIMARY KEY (`ProtoSurveyFamilyID`));\n" +

                "\n" +
                "CREATE TABLE IF NOT EXISTS `"+QUOTA_STRUCTURE_CELL_DEFINITIONS+"` (\n" +
                "  `QuotaStructureID` INT NOT NULL,\n" +
                "  `QuotaStructureCellID` BIGINT NOT NULL,\n" +
                "  `QuestionObjectName` TEXT NOT NULL,\n" +
                "  `AnswerObjectName` VARCHAR(64) NOT NULL,\n" +
                "  `OrderIndex` SMALLINT NOT NULL,\n" +
                "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n" +
                "  `HorizontalIndex` SMALLINT NOT NULL,\n" +
                "  PRIMARY KEY (QuotaStructureID, `QuotaStructureCellID`, `QuestionObjectName`, `AnswerObjectName`, ProtoSurveyFamilyID));\n" +
                "\n" +
                "CREATE INDEX QuotaStructureCellDefinitions_idx ON "+QUOTA_STRUCTURE_CELL_DEFINITIONS+"(QuotaStructureID); \n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `"+MYST_LOCATIONS+"` (\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `MystClientID` INT NOT NULL,\n" +
                "  PRIMARY KEY (`MystLocationID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `"+QUOTA_TARGETS+"` (\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `QuotaStructureCellID` BIGINT NOT NULL,\n" +
                "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n" +
                "  `TargetMin` INT NOT NULL,\n" +
                "  `TargetMax` INT NULL,\n" +
                "  PRIMARY KEY (`MystLocationID`, `QuotaStructureCellID`, `ProtoSurveyFamilyID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `"+COMPLETION_TARGETS_STRUCTURE+"` (\n" +
                "  `TargetID` INT NOT NULL,\n" +
                "  `MystClientID` INT NOT NULL,\n" +
                "  `TargetName` VARCHAR(128) NOT NULL,\n" +
                "  `ProtoSurveyFamilyID` INT NOT NULL,\n" +
                "  PRIMARY KEY (`TargetID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `"+COMPLETION_TARGETS+"` (\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `TargetID` INT NOT NULL,\n" +
                "  `Target` INT NOT NULL,\n" +
                "  `CountCompletedMe` INT NOT NULL,\n" +
                "  `CountCompletedOveral` INT NOT NULL,\n" +
                "  `CountCompletesByMeProject` INT NOT NULL,\n" +
                "  PRIMARY KEY (`MystLocationID`, `TargetID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `"+QUOTA_PROGRESS+"` (\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `QuotaStructureCellID` BIGINT NOT NULL,\n" +
                "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n" +
                "  `Count` INT NOT NULL,\n" +
                "  PRIMARY KEY (`MystLocationID`, `QuotaStructureCellID`, `ProtoSurveyFamilyID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `"+QUOTA_MATCHES_NOT_SYNCED+"` (\n" +
                "  `SurveyInstanceTempID` VARCHAR(10) NOT NULL,\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `QuotaStructureCellID` BIGINT NOT NULL,\n" +
                "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n" +
                "  `SurveyInstancesCompletionState` CHAR(1) NULL,\n" +
                "  PRIMARY KEY (`SurveyInstanceTempID`, QuotaStructureCellID));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `"+COMPLETION_TARGETS_LOCAL+"` (\n" +
                "  `SurveyInstanceTempID` VARCHAR(10) NOT NULL,\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `SurveyInstancesCompletionState` CHAR(1) NOT NULL,\n" +
                "  `TargetID` INT NULL,\n" +
                "  PRIMARY KEY (`SurveyInstanceTempID`));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `"+QUOTA_STRUCTURE_CELL_DEFINITIONS_TEXT+"` (\n" +
                "  `ProtoId` BIGINT NOT NULL,\n" +
                "  `Language` CHAR(2) NOT NULL,\n" +
                "  `Localization` VARCHAR(2) NOT NULL,\n" +
                "  `QuestionName` TEXT NOT NULL,\n" +
                "  `AnswerName` VARCHAR(64) NOT NULL,\n" +
                "  `QuestionText` VARCHAR(2000) NOT NULL,\n" +
                "  `AnswerText` VARCHAR(2000) NOT NULL,\n" +
                "  PRIMARY KEY (ProtoId, `Language`, Localization, QuestionName, AnswerName ));\n" +
                "\n" +
                "CREATE TABLE IF NOT EXISTS `"+HIGH_LEVEL_QUOTA_LOCATION_TARGETS+"` (\n" +
                "  `MystLocationID` BIGINT NOT NULL,\n" +
                "  `TargetID` INT NOT NULL,\n" +
                "  `Target` INT NOT NULL,\n" +
                "  PRIMARY KEY (`MystLocationID`, `TargetID`));\n" +
                "\n" + "CREATE TABLE IF NOT EXISTS "+MYST_LOCATIONS_GROUPS+" (\n" +
                "    Idx INT NOT NULL,\n" +
                "    LocationID INT NOT NULL\n" +
                "  );\n\n" +
                "CREATE TABLE IF NOT EXISTS "+MYST_LOCATIONS_GROUPS_TARGETS+" (\n" +
                "    Idx INT NOT NULL,\n" +
                "    TargetId INT NOT NULL,\n" +
                "    Target INT NOT NULL,\n" +
                "    Completes INT NOT NULL\n" +
                "  );\n");
    }

    /**
     * Steps run in order and are cumulative, so one call can apply several of them. Below version
     * 7 the schema is dropped and rebuilt from onCreate, which already holds every later step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The rebuilt schema already has the location-group tables and both family columns.
        // Returning here is required, because the ALTER TABLE steps below would fail on columns
        // that already exist.
        if (oldVersion < 7) {
            dropAllTables(db);
            onCreate(db);
            return;
        }
        // Only a file at exactly version 7 gets the location-group tables here. IF NOT EXISTS in
        // their DDL makes a repeated creation harmless.
        if(oldVersion == 7 && newVersion > 7) {
            createLocationGroupTables(db);
        }
        // Steps add up as the version falls. For example, a file at version 9 gets the ClientID
        // column here and then the OrderIdx column in the next step. A file at version 11 gets
        // only OrderIdx.
        if(oldVersion < 11) {
            addClientIdColumn(db);
        }
        if(oldVersion < 12) {
            addOrderIdxColumn(db);
        }
    }

    /**
     * SQLite rejects ADD COLUMN for a column that already exists. This must therefore run once per
     * file, which the version check in onUpgrade ensures.
     */
    private void addClientIdColumn(SQLiteDatabase db) {
        db.rawExecSQL("ALTER TABLE "+PROTO_SURVEY_FAMILIES+" ADD COLUMN ClientID BIGINT NULL;");
    }

    private void addOrderIdxColumn(SQLiteDatabase db) {
        db.rawExecSQL("ALTER TABLE "+PROTO_SURVEY_FAMILIES+" ADD COLUMN OrderIdx BIGINT NULL;");
    }

    /**
     * Uses the same DDL as the end of the onCreate script, so a file that is upgraded and a file
     * that is created fresh end up with the same two tables.
     */
    private void createLocationGroupTables(SQLiteDatabase db) {
        db.rawExecSQL(
        "CREATE TABLE IF NOT EXISTS "+MYST_LOCATIONS_GROUPS+" (\n" +
        "    Idx INT NOT NULL,\n" +
        "    LocationID INT NOT NULL\n" +
        "  );\n\n" +
        "CREATE TABLE IF NOT EXISTS "+MYST_LOCATIONS_GROUPS_TARGETS+" (\n" +
        "    Idx INT NOT NULL,\n" +
        "    TargetId INT NOT NULL,\n" +
        "    Target INT NOT NULL,\n" +
        "    Completes INT NOT NULL\n" +
        "  );\n");
    }

    /**
     * Drops every table named in the constants. Dropping QuotaStructureCellDefinitions also
     * removes its index, so the plain CREATE INDEX in onCreate does not collide when it runs again
     * afterwards.
     */
    private void dropAllTables(SQLiteDatabase db)
    {
        db.rawExecSQL(

                "DROP TABLE IF EXISTS "+QUOTA_SETTINGS+";\n"+
                "DROP TABLE IF EXISTS "+QUOTA_STRUCTURES+";\n" +
                "DROP TABLE IF EXISTS "+QUOTA_STRUCTURE_CELLS+";\n" +
                "DROP TABLE IF EXISTS "+PROTO_SURVEY_FAMILIES+";\n" +
                "DROP TABLE IF EXISTS "+QUOTA_STRUCTURE_CELL_DEFINITIONS+";\n" +
                "DROP TABLE IF EXISTS "+MYST_LOCATIONS+";\n" +
                "DROP TABLE IF EXISTS "+QUOTA_TARGETS+";\n" +
                "DROP TABLE IF EXISTS "+COMPLETION_TARGETS_STRUCTURE+";\n" +
                "DROP TABLE IF EXISTS "+COMPLETION_TARGETS+";\n" +
                "DROP TABLE IF EXISTS "+QUOTA_PROGRESS+";\n" +
                "DROP TABLE IF EXISTS "+QUOTA_MATCHES_NOT_SYNCED+";\n" +
                "DROP TABLE IF EXISTS "+COMPLETION_TARGETS_LOCAL+";\n" +
                "DROP TABLE IF EXISTS "+QUOTA_STRUCTURE_CELL_DEFINITIONS_TEXT+";\n" +
                "DROP TABLE IF EXISTS "+HIGH_LEVEL_QUOTA_LOCATION_TARGETS+";\n" +
                "DROP TABLE IF EXISTS "+MYST_LOCATIONS_GROUPS+";\n" +
                "DROP TABLE IF EXISTS "+MYST_LOCATIONS_GROUPS_TARGETS+";\n");
    }

    /**
     * Returns every stored structure ID in the order the query gives them, or an empty list when
     * the table is empty or the cursor is null. The INT column is read as a long.
     */
    public List<Long> getStructureIds()
    {
        Cursor cursor = database.query(QUOTA_STRUCTURES,
                new String[] { "QuotaStructureID" }, null,
                null, null, null, null);
        List<Long> ids = new ArrayList<>();
        if (cursor != null) {
            while(cursor.moveToNext()) {
                ids.add(cursor.getLong(cursor.getColumnIndex("QuotaStructureID")));
            }
            cursor.close();
        }
        return ids;
    }

    /**
     * Begins a transaction on the shared handle. Insert failures inside it throw, so a caller
     * should pair this with endTransactionIfActive in a finally block.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Marking the transaction successful before ending it is what commits it. Ending it without
     * the mark rolls back.
     */
    public void commitTransaction() {
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Ends the transaction without marking it successful, which rolls back any work still pending.
     * After commitTransaction no transaction is active, so calling this in a finally block does
     * nothing on the success path.
     */
    public void endTransactionIfActive() {
        if(database.inTransaction()) {
            database.endTransaction();
        }
    }

    /**
     * A null WHERE clause deletes every row. The clear methods below empty their whole table in
     * the same way.
     */
    public void clearCompletionTargetsLocal() {
        database.delete(COMPLETION_TARGETS_LOCAL, null, null);
    }

    public void clearCompletionTargets() {
        database.delete(COMPLETION_TARGETS, null, null);
    }

    public void clearCompletionTargetsStructure() {
        database.delete(COMPLETION_TARGETS_STRUCTURE, null, null);
    }

    public void clearLocationGroups() {
        database.delete(MYST_LOCATIONS_GROUPS, null, null);
    }

    public void clearProtoSurveyFamilies() {
        database.delete(PROTO_SURVEY_FAMILIES, null, null);
    }

    public void clearQuotaMatchesNotSynced() {
        database.delete(QUOTA_MATCHES_NOT_SYNCED, null, null);
    }

    public void clearQuotaProgress() {
        database.delete(QUOTA_PROGRESS, null, null);
    }

    public void clearQuotaCellDefinitionsText() {
        database.delete(QUOTA_STRUCTURE_CELL_DEFINITIONS_TEXT, null, null);
    }

    public void clearQuotaTargets() {
        database.delete(QUOTA_TARGETS, null, null);
    }

    /**
     * Matches on QuotaStructureID, which the index created in onCreate covers. There are no
     * foreign keys, so removing a structure fully takes this method, deleteStructureCells and
     * deleteQuotaStructure together.
     */
    public void deleteCellDefinitions(long quotaStructureId) {
        database.delete(QUOTA_STRUCTURE_CELL_DEFINITIONS, "QuotaStructureID = ?",
                new String[] {""+quotaStructureId});
    }

    public void clearLocationGroupTargets() {
        database.delete(MYST_LOCATIONS_GROUPS_TARGETS, null, null);
    }

    public void deleteStructureCells(long quotaStructureId) {
        database.delete(QUOTA_STRUCTURE_CELLS, "QuotaStructureID = ?",
                new String[] {""+quotaStructureId});
    }

    public void deleteQuotaStructure(long quotaStructureId) {
        database.delete(QUOTA_STRUCTURES, "QuotaStructureID = ?",
                new String[] { "" + quotaStructureId });
    }

    /**
     * Removes every cell match stored for one unsynced survey instance, because the instance ID is
     * the first part of that table's key.
     */
    public void deleteQuotaMatch(String surveyInstanceTempId) {
        database.delete(QUOTA_MATCHES_NOT_SYNCED, "SurveyInstanceTempID = ?",
                new String[] { "" + surveyInstanceTempId });
    }

    /**
     * The insert reports failure by returning -1, for example on a duplicate primary key or a NOT
     * NULL column left empty. The RuntimeException turns that into a throw, so an open transaction
     * is left unmarked and endTransactionIfActive rolls it back.
     */
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        long inserted = database.insert(table, nullColumnHack, values);
        if(inserted == -1) {
            throw new RuntimeException("There was an exception - go read it in Logcat (facepalm).");
        }
        return inserted;
    }

    /**
     * CONFLICT_REPLACE deletes the row whose key clashes and then inserts the new one. A duplicate
     * key therefore overwrites instead of failing, and -1 only comes from other errors.
     */
    public long insertOrReplaceOrThrow(String table, String nullColumnHack, ContentValues values) {
        long inserted = database.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
        if(inserted == -1) {
            throw new RuntimeException("There was an exception - go read it in Logcat (facepalm).");
        }
        return inserted;
    }

    /**
     * Maps a family onto its row. A second family with the same ProtoSurveyFamilyID makes
     * insertOrThrow throw.
     */
    public void insertFamily(QuotaFamilie f) {
        ContentValues values = new ContentValues();
        values.put("ClientID", f.clientId);
        values.put("ProtoSurveyFamilyID", f.id);
        values.put("ProtoSurveyFamilyName", f.name);
        values.put("OrderIdx", f.orderIdx);
        insertOrThrow(PROTO_SURVEY_FAMILIES, null, values);
    }

    /**
     * Completed instances are stored as "C" and all others as "S", and only "C" rows are counted
     * by the progress queries. Location and family arrive as strings, but the BIGINT columns have
     * integer affinity, so numeric text such as "42" is stored as the integer 42 and matches the
     * integer columns in joins.
     */
    public void insertQuotaMatch(String tempId, String locationId, Long cellId, String familyId, boolean isComplete) {
        ContentValues values = new ContentValues();
        values.put("SurveyInstanceTempID", tempId);
        values.put("MystLocationID", locationId);
        values.put("QuotaStructureCellID", cellId);
        values.put("ProtoSurveyFamilyID", familyId);
        values.put("SurveyInstancesCompletionState", isComplete ? "C" : "S");
        insertOrThrow(QUOTA_MATCHES_NOT_SYNCED, null, values);
    }

    /**
     * Writes the synced completion count for one location, cell and family. That triple is the
     * primary key, so a repeat throws.
     */
    public void insertQuotaProgress(QuotaTarget in) {
        ContentValues values = new ContentValues();
        values.put("MystLocationID", in.locationId);
        values.put("QuotaStructureCellID", in.cellId);
        values.put("ProtoSurveyFamilyID", in.familyId);
        values.put("Count", in.count);
        insertOrThrow(QUOTA_PROGRESS, null, values);
    }

    /**
     * The structure and cell IDs come from the caller, not from the definition. The row is keyed
     * on structure, cell, question name, answer name and family together.
     */
    public void insertCellDefinition(long id, long cellId, CellDefinition in) {
        ContentValues values = new ContentValues();
        values.put("QuotaStructureID", id);
        values.put("QuotaStructureCellID", cellId);
        values.put("QuestionObjectName", in.questionName);
        values.put("AnswerObjectName", in.answerName);
        values.put("OrderIndex", in.orderIndex);
        values.put("ProtoSurveyFamilyID", in.familyId);
        values.put("HorizontalIndex", in.horizontalIndex);
        insertOrThrow(QUOTA_STRUCTURE_CELL_DEFINITIONS, null, values);
    }

    /**
     * Texts are keyed by proto ID, language, localization, question name and answer name.
     * getQuotaStructure joins on the proto ID and the two names.
     */
    public void insertCellDefinitionText(ObjectsFullText in) {
        ContentValues values = new ContentValues();
        values.put("ProtoId", in.protoId);
        values.put("Language", in.language);
        values.put("Localization", in.localization);
        values.put("QuestionName", in.questionName);
        values.put("AnswerName", in.answerName);
        values.put("QuestionText", in.questionText);
        values.put("AnswerText", in.answerText);
        insertOrThrow(QUOTA_STRUCTURE_CELL_DEFINITIONS_TEXT, null, values);
    }

    /**
     * The cell is stored under the structure ID the caller passes in. The key is the pair of
     * structure and cell, so the same cell ID may appear under different structures.
     */
    public void insertCellStructure(long id, CellStructure in) {
        ContentValues values = new ContentValues();
        values.put("QuotaStructureID", id);
        values.put("QuotaStructureCellID", in.cellId);
        values.put("Name", in.name);
        values.put("NameMax", in.nameMax);
        values.put("GroupIndex", in.groupIndex);
        insertOrThrow(QUOTA_STRUCTURE_CELLS, null, values);
    }

    /**
     * The type is turned into a string before it is stored in the CHAR(1) TypeID column.
     */
    public void insertQuotaStructure(QuotaDefinition in) {
        ContentValues values = new ContentValues();
        values.put("QuotaStructureID", in.id);
        values.put("MystClientID", in.clientId);
        values.put("TypeID", ""+in.type);
        values.put("IsHigherLevel", in.hlq);
        insertOrThrow(QUOTA_STRUCTURES, null, values);
    }

    /**
     * TargetMax is nullable in the schema, while TargetMin is required.
     */
    public void insertQuotaTarget(QuotaTargetDefnition in) {
        ContentValues values = new ContentValues();
        values.put("MystLocationID", in.locationId);
        values.put("QuotaStructureCellID", in.cellId);
        values.put("ProtoSurveyFamilyID", in.familyId);
        values.put("TargetMin", in.targetMin);
        values.put("TargetMax", in.targetMax);
        insertOrThrow(QUOTA_TARGETS, null, values);
    }

    /**
     * One row per target ID. saveLocalCompletion later finds this row by client and family to work
     * out which target a local completion counts toward.
     */
    public void insertCompletionTargetDefinition(CompTargetsDef in) {
        ContentValues values = new ContentValues();
        values.put("TargetID", in.id);
        values.put("MystClientID", in.clientId);
        values.put("TargetName", in.name);
        values.put("ProtoSurveyFamilyID", in.familyId);
        insertOrThrow(COMPLETION_TARGETS_STRUCTURE, null, values);
    }

    /**
     * The three counters are the synced figures. The progress queries add unsynced local rows from
     * CompletionTargetsLocal on top of them.
     */
    public void insertCompletionTarget(CompletionTarget in) {
        ContentValues values = new ContentValues();
        values.put("MystLocationID", in.locationId);
        values.put("TargetID", in.targetId);
        values.put("Target", in.target);
        values.put("CountCompletedMe", in.countCompletedMe);
        values.put("CountCompletedOveral", in.countCompletedOveral);
        values.put("CountCompletesByMeProject", in.countCompletedByMeProject);
        insertOrThrow(COMPLETION_TARGETS, null, values);
    }

    /**
     * Stores an instance's state directly, instead of deriving "C" or "S" from a boolean as
     * saveLocalCompletion does. A second row for the same instance throws.
     */
    public void insertSuspendedInstance(QuotaSuspendedInstance in) {
        ContentValues values = new ContentValues();
        values.put("SurveyInstanceTempID", in.instanceId);
        values.put("MystLocationID", in.mystLocationId);
        values.put("SurveyInstancesCompletionState", in.state);
        values.put("TargetID", in.targetId);
        insertOrThrow(COMPLETION_TARGETS_LOCAL, null, values);
    }

    /**
     * Adds one location to the group numbered idx. There is no key, so calling this again with the
     * same pair stores a duplicate row.
     */
    public void insertLocationGroup(long idx, long locationId) {
        ContentValues values = new ContentValues();
        values.put("Idx", idx);
        values.put("LocationID", locationId);
        insertOrThrow(MYST_LOCATIONS_GROUPS, null, values);
    }

    /**
     * Targets are attached to a group index, not to a location. The queries reach them through the
     * location's rows in MystLocationsGroups.
     */
    public void insertLocationGroupTarget(LocationGroupTarget in) {
        ContentValues values = new ContentValues();
        values.put("Idx", in.idx);
        values.put("TargetId", in.targetId);
        values.put("Target", in.target);
        values.put("Completes", in.completes);
        insertOrThrow(MYST_LOCATIONS_GROUPS_TARGETS, null, values);
    }

    /**
     * Reads only the first settings row. The empty string seeded by onCreate is returned as null,
     * so null means no version has been stored yet.
     */
    public String getVersion() {
        String version = null;
        Cursor cursor = database.query(QUOTA_SETTINGS,
                new String[] { "version" },
                null, null, null, null, null);
        if(cursor != null) {
            cursor.moveToFirst();
            version = cursor.getString(0);
            cursor.close();
            if("".equals(version)) {
                return null;
            }
        }
        return version;
    }

    /**
     * Updates every row in the settings table, which onCreate seeds with exactly one.
     */
    public void updateVersion(String version) {
        ContentValues values = new ContentValues();
        values.put("version", version);
        database.update(QUOTA_SETTINGS, values, null, null);
    }

    /**
     * Looks up the completion target for this client and family and uses the first match. When
     * none exists, the method returns without saving anything. The row is keyed by instance, so
     * saving instance "A" as suspended and later as completed leaves one row with state "C".
     */
    public void saveLocalCompletion(String instance, String clientId, String familyId, String locationId, boolean completed) {
        Cursor cursor = database.query(COMPLETION_TARGETS_STRUCTURE,
                new String[] { "TargetID" },
                "MystClientID = ? AND ProtoSurveyFamilyID = ? ", new String[] {clientId, familyId},
                null, null, null);
        long targetId;
        if(cursor.moveToNext()) {
            targetId = cursor.getLong(cursor.getColumnIndex("TargetID"));
            cursor.close();
        } else {
            cursor.close();
            return;
        }
        ContentValues values = new ContentValues();
        values.put("SurveyInstanceTempID", instance);
        values.put("MystLocationID", locationId);
        values.put("SurveyInstancesCompletionState", completed ? "C" : "S");
        values.put("TargetID", targetId);
        insertOrReplaceOrThrow(COMPLETION_TARGETS_LOCAL, null, values);
    }

    /**
     * The three tables are joined in the WHERE clause. Grouping collapses the rows that come from
     * several definitions of the same cell, so a cell with three definition rows in the family
     * gives one result row.
     */
    public Cursor getStructureCellNames(long clientId, Long familyId, long groupIndex) {
        return database.rawQuery("SELECT s.QuotaStructureID, sc.Name, sc.NameMax   FROM QuotaStructures s, QuotaStructureCells sc, QuotaStructureCellDefinitions scd  WHERE s.MystClientID=? AND s.QuotaStructureID=sc.QuotaStructureID AND scd.ProtoSurveyFamilyID=? AND scd.QuotaStructureCellID=sc.QuotaStructureCellID AND sc.GroupIndex=?  GROUP BY  s.QuotaStructureID, sc.GroupIndex, sc.Name,  sc.NameMax  ORDER BY s.QuotaStructureID , sc.GroupIndex ",
                new String[] { "" + clientId, "" + familyId, "" + groupIndex });
    }

    /**
     * Same joins as getStructureCellNames but for every group index. It adds TypeID and GroupIndex
     * to the columns and the grouping.
     */
    public Cursor getStructureGroups(long clientId, Long familyId) {
        return database.rawQuery("SELECT s.TypeID, s.QuotaStructureID , sc.GroupIndex, sc.Name, sc.NameMax   FROM QuotaStructures s, QuotaStructureCells sc, QuotaStructureCellDefinitions scd  WHERE s.MystClientID=? AND s.QuotaStructureID=sc.QuotaStructureID AND scd.ProtoSurveyFamilyID=? AND scd.QuotaStructureCellID=sc.QuotaStructureCellID  GROUP BY  s.TypeID, s.QuotaStructureID , sc.GroupIndex, sc.Name, sc.NameMax ORDER BY s.QuotaStructureID , sc.GroupIndex ",
                new String[] { "" + clientId, "" + familyId });
    }

    // includeLocal adds completions stored on the device that are not yet synced
    public Cursor getCompletionTargetProgress(long clientId, long locationId, long familyId, boolean includeLocal) {
        // The LEFT JOIN keeps targets that have no local rows, and COUNT on the instance column
        // counts only matched rows. For example, CountCompletedOveral 10 with two local "C" rows
        // for that location and target gives Progress 12, and with no local rows it gives 10.
        String sql = includeLocal
                ? " SELECT ct.target, (ct.CountCompletedOveral + COUNT(SurveyInstanceTempID)) Progress FROM CompletionTargetsStructure cts  INNER JOIN CompletionTargets ct ON cts.TargetID=ct.TargetID  LEFT JOIN  CompletionTargetsLocal ctl       ON ct.MystLocationID = ctl.MystLocationID AND ct.TargetID = ctl.TargetID AND ctl.SurveyInstancesCompletionState = 'C'  WHERE cts.MystClientID=? AND ct.MystLocationID=? AND cts.ProtoSurveyFamilyID=?  GROUP BY ct.TargetID, ct.target, ct.CountCompletedOveral "
                : " SELECT ct.Target, ct.CountCompletedOveral Progress FROM CompletionTargetsStructure cts  INNER JOIN CompletionTargets ct ON cts.TargetID=ct.TargetID   WHERE cts.MystClientID=? AND ct.MystLocationID=? AND cts.ProtoSurveyFamilyID=? ";
        return database.rawQuery(sql, new String[] { "" + clientId, "" + locationId, "" + familyId });
    }

    // with a proto id the question and answer texts are joined in
    public Cursor getQuotaStructure(long clientId, Long familyId, String protoId) {
        // Arguments are added in placeholder order: client, then family, then the proto ID only
        // when the text join is used. The inner join to the text table drops definitions that have
        // no text row for that proto ID.
        List<String> args = new ArrayList<>();
        args.add("" + clientId);
        args.add("" + familyId);
        String sql;
        if (protoId != null) {
            args.add(protoId);
            sql = "SELECT sc.QuotaStructureCellID, s.TypeID, sc.GroupIndex, sc.Name StructureCellName, sc.NameMax StructureCellNameMax, scd.QuestionObjectName, scd.AnswerObjectName, scd.OrderIndex, scd.HorizontalIndex, tq.QuestionText, tq.AnswerText, s.IsHigherLevel   FROM QuotaStructures s, QuotaStructureCells sc, QuotaStructureCellDefinitions scd, QuotaStructureCellDefinitionsText tq  WHERE s.MystClientID=? AND s.QuotaStructureID=sc.QuotaStructureID AND s.QuotaStructureID=scd.QuotaStructureID AND scd.ProtoSurveyFamilyID=? AND scd.QuotaStructureCellID=sc.QuotaStructureCellID AND tq.QuestionName = scd.QuestionObjectName AND scd.AnswerObjectName = tq.AnswerName  AND tq.ProtoId=?  ORDER BY sc.GroupIndex, scd.OrderIndex ";
        } else {
            sql = "SELECT sc.QuotaStructureCellID, s.TypeID, sc.GroupIndex, sc.Name StructureCellName, sc.NameMax StructureCellNameMax, scd.QuestionObjectName, scd.AnswerObjectName, scd.OrderIndex, scd.HorizontalIndex, s.IsHigherLevel  FROM QuotaStructures s, QuotaStructureCells sc, QuotaStructureCellDefinitions scd  WHERE s.MystClientID=? AND s.QuotaStructureID=sc.QuotaStructureID AND scd.ProtoSurveyFamilyID=? AND scd.QuotaStructureCellID=sc.QuotaStructureCellID AND s.QuotaStructureID=scd.QuotaStructureID  ORDER BY sc.GroupIndex, scd.OrderIndex";
        }
        return database.rawQuery(sql, args.toArray(new String[args.size()]));
    }

    // forLocationGroup sums progress over all locations in the location's group
    public Cursor getQuotaTargetProgress(long clientId, Long familyId, String locationId, Boolean forLocationGroup) {
        // lg finds the groups that contain the location, and lg2 expands each group to all of its
        // member locations. Targets and synced counts are then summed across those members, with
        // ifnull treating missing progress as 0. For example, a group of two locations with counts
        // 3 and 4 for a cell gives CountCompleted 7. If the location is in no group, the query
        // returns no rows. The unsynced subquery is filtered to the given location only.
        if (forLocationGroup) {
            return database.rawQuery("SELECT qt.QuotaStructureCellID, qt.TargetMin, qt.TargetMax, sum(ifnull(qp.Count, 0))  CountCompleted, sum( mns.CountInMobi ) CountInMobi FROM QuotaStructures s    INNER JOIN  QuotaStructureCells sc ON s.QuotaStructureID=sc.QuotaStructureID  INNER JOIN  MystLocationsGroups lg ON lg.LocationID = ?  INNER JOIN  MystLocationsGroups lg2 ON lg.Idx = lg2.Idx    INNER JOIN  QuotaTargets qt ON sc.QuotaStructureCellID = qt.QuotaStructureCellID AND qt.MystLocationID =  lg2.LocationID    LEFT JOIN  QuotaProgress qp ON sc.QuotaStructureCellID =  qp.QuotaStructureCellID AND  qt.MystLocationID = qp.MystLocationID AND qt.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID   LEFT JOIN (SELECT ProtoSurveyFamilyID, MystLocationID, QuotaStructureCellID, COUNT(SurveyInstanceTempID) CountInMobi               FROM QuotaMatchesNotSynced  WHERE SurveyInstancesCompletionState = 'C' AND MystLocationID = ? AND ProtoSurveyFamilyID = ?                   GROUP BY ProtoSurveyFamilyID, MystLocationID, QuotaStructureCellID) mns        ON qt.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND qt.MystLocationID = mns.MystLocationID AND qt.QuotaStructureCellID = mns.QuotaStructureCellID  WHERE s.MystClientID=? AND qt.ProtoSurveyFamilyID = ?  GROUP BY qt.QuotaStructureCellID, qt.TargetMin, qt.TargetMax ",
                    new String[] { "" + locationId, "" + locationId, "" + familyId, "" + clientId, "" + familyId });
        }
        // Per-location form. CountInMobi has no ifnull, so a cell with no unsynced completions
        // gives NULL rather than 0. Arguments follow the placeholders: location and family for the
        // subquery first, then client, location and family for the outer WHERE.
        return database.rawQuery("SELECT qt.QuotaStructureCellID, qt.TargetMin, qt.TargetMax, ifnull(qp.Count, 0)  CountCompleted, mns.CountInMobi  FROM QuotaStructures s    INNER JOIN  QuotaStructureCells sc ON s.QuotaStructureID=sc.QuotaStructureID    INNER JOIN  QuotaTargets qt ON sc.QuotaStructureCellID = qt.QuotaStructureCellID    LEFT JOIN  QuotaProgress qp ON sc.QuotaStructureCellID =  qp. QuotaStructureCellID AND  qt.MystLocationID = qp.MystLocationID AND qt.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID   LEFT JOIN (SELECT ProtoSurveyFamilyID, MystLocationID, QuotaStructureCellID, COUNT(SurveyInstanceTempID) CountInMobi               FROM QuotaMatchesNotSynced  WHERE SurveyInstancesCompletionState = 'C' AND MystLocationID = ? AND ProtoSurveyFamilyID = ?                   GROUP BY ProtoSurveyFamilyID, MystLocationID, QuotaStructureCellID) mns        ON qt.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND qt.MystLocationID = mns.MystLocationID AND qt.QuotaStructureCellID = mns.QuotaStructureCellID  WHERE s.MystClientID=? AND qt.MystLocationID = ? AND qt.ProtoSurveyFamilyID = ? ",
                new String[] { "" + locationId, "" + familyId, "" + clientId, "" + locationId, "" + familyId });
    }

    /**
     * The join to lg has no ON clause and is limited by the WHERE filter on LocationID. lg2 widens
     * the local count to every location in the same group. For example, Completes 20 plus three
     * local "C" rows spread across the group's locations gives Progress 23.
     */
    public Cursor getLocationGroupTargetProgress(long clientId, long locationId, long familyId, boolean includeLocal) {
        if (includeLocal) {
            return database.rawQuery(" SELECT lgt.Target, lgt.Completes + COUNT(ctl.SurveyInstanceTempID) Progress  FROM CompletionTargetsStructure cts INNER JOIN MystLocationsGroups lg  INNER JOIN MystLocationsGroupsTargets lgt ON lg.Idx = lgt.Idx AND lgt.TargetId = cts.TargetID  LEFT JOIN MystLocationsGroups lg2 ON lg.Idx = lg2.Idx  LEFT JOIN CompletionTargetsLocal ctl ON lg2.LocationID = ctl.MystLocationID AND ctl.TargetID=cts.TargetID AND ctl.SurveyInstancesCompletionState = 'C'  WHERE lg.LocationID=? AND cts.MystClientID=? AND cts.ProtoSurveyFamilyID =?    GROUP BY lgt.Target, lgt.Completes ",
                    new String[] { "" + locationId, "" + clientId, "" + familyId });
        }
        return database.rawQuery(" SELECT lgt.Target, lgt.Completes Progress FROM CompletionTargetsStructure cts INNER JOIN MystLocationsGroups lg  INNER JOIN MystLocationsGroupsTargets lgt ON lg.Idx = lgt.Idx AND lgt.TargetId = cts.TargetID  WHERE lg.LocationID=? AND cts.MystClientID=? AND cts.ProtoSurveyFamilyID =? ",
                new String[] { "" + locationId, "" + clientId, "" + familyId });
    }

    /**
     * Only families stored with this client ID are returned. Rows whose ClientID is NULL, as
     * existing rows are right after the version-11 column is added, never match.
     */
    public Cursor getFamilies(long clientId) {
        return database.rawQuery(" SELECT psf.ProtoSurveyFamilyID, psf.ProtoSurveyFamilyName FROM  ProtoSurveyFamilies psf  WHERE psf.ClientID=? ",
                new String[] { "" + clientId });
    }

    /**
     * Returns one row per completion target at the location. countInMobi counts local "C" rows and
     * countInMobiSuspended counts local "S" rows, and both are NULL when there are none. hlTarget
     * and hlCompletes come from the location's group and are NULL when the location has no group.
     * The location ID fills the two subquery placeholders and then the outer one.
     */
    public Cursor getCompletionTargets(long clientId, Long familyId, String locationId) {
        String select = " SELECT psf.ProtoSurveyFamilyName, ct.Target, ct.CountCompletedMe, ct.CountCompletedOveral, ct.CountCompletesByMeProject,  ctlo.countInMobi, ctlo2.countInMobiSuspended, lgt.Target hlTarget, lgt.Completes hlCompletes  FROM CompletionTargetsStructure cts    INNER JOIN  CompletionTargets ct ON cts.TargetID = ct.TargetID    INNER JOIN  ProtoSurveyFamilies psf ON cts.ProtoSurveyFamilyID = psf.ProtoSurveyFamilyID   LEFT JOIN (SELECT ctl.MystLocationID, ctl.TargetID, COUNT(ctl.SurveyInstanceTempID) countInMobi                FROM CompletionTargetsLocal ctl                WHERE  ctl.MystLocationID= ? AND ctl.SurveyInstancesCompletionState = 'C'   GROUP BY ctl.MystLocationID, ctl.TargetID ) ctlo ON ctlo.TargetID = ct.TargetID AND  ct.MystLocationID = ctlo.MystLocationID   LEFT JOIN (SELECT ctl.MystLocationID, ctl.TargetID, COUNT(ctl.SurveyInstanceTempID) countInMobiSuspended                FROM CompletionTargetsLocal ctl                WHERE  ctl.MystLocationID= ?  AND ctl.SurveyInstancesCompletionState = 'S' GROUP BY ctl.MystLocationID, ctl.TargetID) ctlo2 ON ctlo2.TargetID = ct.TargetID AND  ct.MystLocationID = ctlo2.MystLocationID   LEFT JOIN MystLocationsGroups lg ON lg.LocationID = ct.MystLocationID   LEFT JOIN MystLocationsGroupsTargets lgt ON lg.Idx = lgt.Idx AND lgt.TargetId = ct.TargetID  WHERE cts.MystClientID = ?  AND ct.MystLocationID = ? ";
        // In SQLite ascending order, families with a NULL OrderIdx sort before all others, and
        // ties are broken by name.
        String order = " ORDER BY psf.OrderIdx, psf.ProtoSurveyFamilyName ";
        if (familyId != null) {
            return database.rawQuery(select + " AND cts.ProtoSurveyFamilyID = ? " + order,
                    new String[] { "" + locationId, "" + locationId, "" + clientId, "" + locationId, "" + familyId });
        }
        return database.rawQuery(select + order,
                new String[] { "" + locationId, "" + locationId, "" + clientId, "" + locationId });
    }

    /**
     * A cell matches when either Name or NameMax equals the given name. TargetMin is returned as
     * Target, qp.Count is NULL when no synced progress exists, and CountMobile counts local "C"
     * matches.
     */
    public Cursor getCellTargetsByName(long clientId, long locationId, String cellName, String familyName) {
        String sql = "SELECT sc.QuotaStructureCellID, sc.GroupIndex,  scd.QuestionObjectName, scd.AnswerObjectName, ct.TargetMin Target, qp.Count, COUNT(mns.SurveyInstanceTempID) CountMobile  FROM QuotaStructureCells sc  INNER JOIN  QuotaStructureCellDefinitions scd    ON sc.QuotaStructureID = scd.QuotaStructureID AND sc.QuotaStructureCellID = scd.QuotaStructureCellID  INNER JOIN  CompletionTargetsStructure cts    ON  scd.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID  INNER JOIN  QuotaTargets ct    ON sc.QuotaStructureCellID = ct.QuotaStructureCellID AND  scd.ProtoSurveyFamilyID =  ct.ProtoSurveyFamilyID  INNER JOIN ProtoSurveyFamilies psf    ON psf.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID  LEFT JOIN  QuotaProgress qp    ON ct.MystLocationID = qp.MystLocationID AND scd.QuotaStructureCellID = qp.QuotaStructureCellID    AND scd.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID  LEFT JOIN QuotaMatchesNotSynced mns    ON mns.MystLocationID = ct.MystLocationID AND sc.QuotaStructureCellID = mns.QuotaStructureCellID    AND scd.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND SurveyInstancesCompletionState = 'C'  WHERE (sc.Name = ? or sc.NameMax = ?) AND cts.MystClientID=? AND ct.MystLocationID=? ";
        // The family filter must be added before GROUP BY is appended, and its argument goes last
        // so that it lines up with the last placeholder.
        if (familyName != null) {
            sql = sql + " AND psf.ProtoSurveyFamilyName=? ";
        }
        sql = sql + " GROUP BY sc.QuotaStructureCellID, sc.GroupIndex,  scd.QuestionObjectName, scd.AnswerObjectName, ct.TargetMin, qp.Count ";
        String[] args = familyName != null
                ? new String[] { cellName, cellName, "" + clientId, "" + locationId, familyName }
                : new String[] { cellName, cellName, "" + clientId, "" + locationId };
        return database.rawQuery(sql, args);
    }

    public Cursor getQuestionGroupCounts(String questionName, long familyId) {
        // For each group index where the question is used in the family, this picks the highest
        // cell ID among the cells defining it, then counts the distinct questions defined on that
        // one cell. For example, if cells 10 and 12 in group 2 use question Q and cell 12 defines
        // Q and R, the result is group 2 with q_count 2. The unqualified family column resolves to
        // cnt, the only joined table that has it.
        return database.rawQuery("SELECT c.GroupIndex, count( distinct cnt.QuestionObjectName) q_count FROM (            SELECT MAX( cd.QuotaStructureCellID ) maxCellID, c.GroupIndex             FROM QuotaStructureCellDefinitions cd               INNER JOIN QuotaStructureCells c                  ON c.QuotaStructureCellID = cd.QuotaStructureCellID             WHERE cd.QuestionObjectName = ? and  cd.ProtoSurveyFamilyID=?            GROUP BY c.GroupIndex      ) cd     INNER JOIN QuotaStructureCells c        ON c.QuotaStructureCellID = cd.maxCellID AND c.GroupIndex = cd.GroupIndex     INNER JOIN QuotaStructureCellDefinitions cnt        ON cnt.QuotaStructureCellID = c.QuotaStructureCellID and  ProtoSurveyFamilyID=?   group by c.GroupIndex  ",
                new String[] { questionName, "" + familyId, "" + familyId });
    }

    public Cursor getQuotaCellProgress(long clientId, long locationId, long familyId, boolean includeLocal) {
        List<String> args = new ArrayList<>();
        args.add("" + clientId);
        args.add("" + locationId);
        args.add("" + familyId);
        // Returns one row per cell for the client, location and family: structure type, group,
        // names, min and max targets, synced count, and the count of local "C" matches. The
        // completion-target join supplies the client and family filter, grouping collapses the
        // joined rows per cell, and the result is ordered by group index.
        return database.rawQuery("SELECT s.TypeID, sc.GroupIndex, sc.QuotaStructureCellID, sc.Name qcName, sc.NameMax qcNameMax,  ct.TargetMin Target, ct.TargetMax,  qp.Count, COUNT(mns.SurveyInstanceTempID) CountMobile  FROM QuotaStructureCells sc  INNER JOIN QuotaStructures s    ON  s.QuotaStructureID=sc.QuotaStructureID AND s.MystClientID = cts.MystClientID   INNER JOIN  CompletionTargetsStructure cts  INNER JOIN  QuotaTargets ct    ON ct.QuotaStructureCellID = sc.QuotaStructureCellID AND ct.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID   LEFT JOIN  QuotaProgress qp    ON ct.MystLocationID = qp.MystLocationID AND sc.QuotaStructureCellID = qp.QuotaStructureCellID    AND cts.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID  LEFT JOIN QuotaMatchesNotSynced mns    ON mns.MystLocationID = ct.MystLocationID AND sc.QuotaStructureCellID = mns.QuotaStructureCellID    AND cts.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND SurveyInstancesCompletionState = 'C'  WHERE cts.MystClientID=? AND ct.MystLocationID=? AND cts.ProtoSurveyFamilyID=?  GROUP BY sc.QuotaStructureCellID, s.TypeID, sc.GroupIndex, sc.Name,  sc.NameMax, ct.TargetMin, ct.TargetMax, qp.Count  ORDER BY  sc.GroupIndex ",
                args.toArray(new String[args.size()]));
    }

    /**
     * Returns one row per stored structure of the client, in the order the query gives them.
     */
    public Cursor getHigherLevelFlags(long clientId) {
        return database.rawQuery(" SELECT s.IsHigherLevel  FROM  QuotaStructures s  WHERE s.MystClientID=? ",
                new String[] { "" + clientId });
    }

    // groupIndex and questionName narrow the result when given
    public Cursor getQuotaProgress(long clientId, long locationId, long familyId, Long groupIndex, String questionName) {
        String sql = "SELECT s.TypeID, sc.GroupIndex, sc.Name qcName, sc.NameMax qcNameMax,  ct.TargetMin Target, ct.TargetMax, qp.Count, COUNT(mns.SurveyInstanceTempID) CountMobile  FROM QuotaStructureCells sc  INNER JOIN QuotaStructures s    ON  s.QuotaStructureID=sc.QuotaStructureID AND s.MystClientID = cts.MystClientID   INNER JOIN  CompletionTargetsStructure cts  INNER JOIN  QuotaTargets ct    ON ct.QuotaStructureCellID = sc.QuotaStructureCellID AND ct.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID  ";
        if (questionName != null) {
            // The definitions join is added only when filtering by question, because the question
            // filter below refers to the scd alias and would fail without it.
            sql = sql + " INNER JOIN QuotaStructureCellDefinitions scd  ON scd.QuotaStructureID=s.QuotaStructureID AND scd.QuotaStructureCellID = sc.QuotaStructureCellID ";
        }
        sql = sql + " LEFT JOIN  QuotaProgress qp    ON ct.MystLocationID = qp.MystLocationID AND sc.QuotaStructureCellID = qp.QuotaStructureCellID    AND cts.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID  LEFT JOIN QuotaMatchesNotSynced mns    ON mns.MystLocationID = ct.MystLocationID AND sc.QuotaStructureCellID = mns.QuotaStructureCellID    AND cts.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND SurveyInstancesCompletionState = 'C'  WHERE cts.MystClientID=? AND ct.MystLocationID=? AND cts.ProtoSurveyFamilyID=? ";
        // Optional filters are appended in the same order as their arguments further down: client,
        // location and family first, then group, then question. For example, a group index of 2
        // with no question name gives four arguments.
        if (groupIndex != null) {
            sql = sql + " AND  sc.GroupIndex = ? ";
        }
        if (questionName != null) {
            sql = sql + " AND scd.QuestionObjectName=? ";
        }
        // Grouping collapses the joined rows to one row per cell, and ordering by group index
        // keeps each group's cells together.
        sql = sql + " GROUP BY sc.QuotaStructureCellID, s.TypeID, sc.GroupIndex, sc.Name, sc.NameMax, ct.TargetMin, ct.TargetMax, qp.Count  ORDER BY  sc.GroupIndex ";
        List<String> args = new ArrayList<>();
        args.add("" + clientId);
        args.add("" + locationId);
        args.add("" + familyId);
        if (groupIndex != null) {
            args.add("" + groupIndex);
        }
        if (questionName != null) {
            args.add("" + questionName);
        }
        return database.rawQuery(sql, args.toArray(new String[args.size()]));
    }
}

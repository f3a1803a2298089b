/*
 * Keeps one table of dataset rows per resource, named after the resource's GUID, and records each
 * row's local change in mobiauditDatasetStatus. The marks are 'I' for a row inserted on the
 * device, 'U' for an updated row that was not inserted locally, 'D' for a deleted row of that
 * kind, 'T' for an inserted row deleted again, and NULL once an upload has cleared 'U'. Queries,
 * updates and soft deletes take JSON values and filter expressions, which SqlExpressionConverter
 * turns into parameterized WHERE clauses, and they skip rows marked 'D' or 'T'. Updates also stamp
 * a data mart column for each changed column with the current epoch milliseconds. For sync,
 * importResource fills a new table from a downloaded CSV file. uploadChanges exports the I, U and
 * D rows in the layout of buildColumnHeader, then settles the marks once the server accepts them.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.sql.RawDataSetColumn;

import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.sqlcipher.database.DatabaseObjectNotClosedException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.storage.UrlEncoder;
import app.sync.ServerApi;
import util.StringUtils;

public class DatasetTable {
    /**
     * Shared by every instance, and each constructor call sets it to UTC. formatDateColumn
     * therefore renders stored epoch milliseconds as UTC text: for example, 0 becomes 1970-01-01
     * 00:00:00.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Supplies readable and writable handles; purgeInserted, exportRows, importResource and
     * uploadChanges close the handle they obtain.
     */
    private RawDatasetDatabase databaseProvider;

    public DatasetTable(RawDatasetDatabase databaseProvider) {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.databaseProvider = databaseProvider;
    }

    /**
     * Binds a list to SQLite's 1-based placeholders, so element k goes to position k+1. A null
     * list binds nothing. Nulls bind as SQL NULL, Integer and Long bind as long, and Boolean binds
     * as 1 or 0. For example, ["a", 5, true] binds "a" to ?1, 5 to ?2 and 1 to ?3.
     */
    private void bindArguments(SQLiteStatement stmt, List<Object> arguments) {
        if (arguments == null) {
            return;
        }

        int size = arguments.size();
        for (int bindPosition = 1; bindPosition <= size; bindPosition++) {
            Object param = arguments.get(bindPosition - 1);
            if (param == null) {
                stmt.bindNull(bindPosition);
            } else if (param instanceof Float || param instanceof Double) {
                stmt.bindDouble(bindPosition, (Double) param);
            } else if (param instanceof String) {
                stmt.bindString(bindPosition, (String) param);
            } else if (param instanceof Integer) {
                stmt.bindLong(bindPosition, (Integer) param);
            } else if (param instanceof Long) {
                stmt.bindLong(bindPosition, (Long) param);
            } else if (param instanceof Boolean) {
                stmt.bindLong(bindPosition, (Boolean) param ? 1 : 0);
            }
            // other types are left unbound, their position is still consumed
        }
    }

    /**
     * Requires an exact, case-sensitive name match and throws DatasetException naming the column
     * otherwise. It is used to reject JSON keys that are not columns of the resource.
     */
    private void checkColumnExists(List<RawDataSetColumn> columns, String name) {
        for (RawDataSetColumn column : columns) {
            if (column.getName().equals(name)) {
                return;
            }
        }

        throw new DatasetException("Invalid values - column name does not exist! " + name);
    }

    /**
     * Case-insensitive match under Locale.US, so "name" finds a column called "Name". A null list
     * or a null name gives false.
     */
    private boolean hasColumn(List<RawDataSetColumn> columns, String column) {
        if (columns == null || column == null) {
            return false;
        }

        for (RawDataSetColumn col : columns) {
            if (column.toLowerCase(Locale.US).equals(col.getName().toLowerCase(Locale.US))) {
                return true;
            }
        }

        return false;
    }

    @JavascriptInterface
    private ArrayList<HashMap<String, Object>> queryMaps(String query) {
        return queryMaps(query, null);
    }

    /**
     * Runs a raw query and returns one map per row, keyed by the column name the cursor reports.
     * Any exception is printed and turns into a null result, so callers must tell null (a failure)
     * apart from an empty list (no rows).
     */
    private ArrayList<HashMap<String, Object>> queryMaps(String query, Object[] args) {
        try {
            SQLiteDatabase readableDb = databaseProvider.openReadable();

            ArrayList<HashMap<String, Object>> resultList =
                    new ArrayList<HashMap<String, Object>>();
            Cursor cursor = readableDb.rawQuery(query, args);
            // moveToFirst is false for an empty result, which leaves the list empty rather than
            // null.
            if (cursor.moveToFirst()) {
                int columnCount = cursor.getColumnCount();

                do {
                    HashMap<String, Object> row = new HashMap<String, Object>();
                    for (int x = 0; x < columnCount; x++) {
                        String fieldName = cursor.getColumnName(x);
                        Object value = readColumnValue(cursor, x);
                        row.put(fieldName, value);
                    }

                    resultList.add(row);
                } while (cursor.moveToNext());
            }

            cursor.close();

            return resultList;
        } catch (DatabaseObjectNotClosedException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A NULL cell stays null, so serializeRow writes an empty field for it instead of a date.
     */
    private String formatDateColumn(Cursor cursor, int column) {
        if (cursor.isNull(column)) {
            return null;
        }
        return dateFormat.format(new Date(cursor.getLong(column)));
    }

    /**
     * Integer cells come back as Long and float cells as Double. Every other type, including NULL,
     * is read through getString, so a NULL cell yields null.
     */
    private Object readColumnValue(Cursor cursor, int columnIndex) {
        Object value;
        int type = cursor.getType(columnIndex);
        switch (type) {
            case Cursor.FIELD_TYPE_INTEGER:
                value = cursor.getLong(columnIndex);
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                value = cursor.getDouble(columnIndex);
                break;
            default:
                value = cursor.getString(columnIndex);
        }
        return value;
    }

    /**
     * Converts a JSON array of rows into ContentValues with quoted keys. Each row is either an
     * object keyed by column name, checked against the columns, or an array matched to the columns
     * by position. Any other element aborts the whole parse with DatasetException, so nothing from
     * that batch is returned.
     */
    private ArrayList<ContentValues> parseRows(List<RawDataSetColumn> columns, String values) {
        ArrayList<ContentValues> contentValuesArrayList = new ArrayList<ContentValues>();
        try {
            JSONArray jsonArray = new JSONArray(values);
            int length = jsonArray.length();
            for (int x = 0; x < length; x++) {
                Object o = jsonArray.get(x);
                ContentValues contentValues;
                if (o instanceof JSONObject) {
                    contentValues = toContentValues(columns, (JSONObject) o, true);
                } else if (o instanceof JSONArray) {
                    contentValues = new ContentValues();
                    JSONArray data = (JSONArray) o;
                    int dataLength = data.length();
                    for (int i = 0; i < dataLength; i++) {
                        // The i-th array element goes to the i-th column of the passed list. A
                        // JSON null still adds the column with SQL NULL, and elements beyond the
                        // end of the column list throw.
                        if (data.isNull(i)) {
                            contentValues.put(UrlEncoder.quote(escapeValue(columns.get(i).getName())), (String) null);
                        } else {
                            putValue(contentValues, columns.get(i).getName(), data.get(i), true);
                        }
                    }
                } else {
                    throw new DatasetException("Invalid values format!");
                }

                contentValuesArrayList.add(contentValues);
            }

            return contentValuesArrayList;
        } catch (JSONException e) {
            // Malformed JSON is rethrown unchecked, wrapping the JSONException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Every key must name an existing column, or DatasetException is thrown before the row is
     * complete. With quoteKey false the keys stay bare, as updateRows needs to build its own SET
     * clause from them.
     */
    private ContentValues toContentValues(List<RawDataSetColumn> columns, JSONObject data, boolean quoteKey) throws JSONException {
        ContentValues contentValues = new ContentValues();
        for (Iterator<String> iterator = data.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            checkColumnExists(columns, key);
            if (data.isNull(key)) {
                if (quoteKey) {
                    key = UrlEncoder.quote(escapeValue(key));
                }
                // The cast picks the String overload of put, because a bare null literal would
                // match several overloads; the stored value is SQL NULL either way.
                contentValues.put(key, (String) null);
            } else {
                putValue(contentValues, key, data.get(key), quoteKey);
            }
        }

        return contentValues;
    }

    /**
     * Like toContentValues with quoting, but without any column check, since measureInsertTime has
     * no resource whose columns could be checked.
     */
    private ContentValues toQuotedContentValues(JSONObject data) throws JSONException {
        ContentValues contentValues = new ContentValues();
        for (Iterator<String> iterator = data.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            if (data.isNull(key)) {
                contentValues.put(UrlEncoder.quote(escapeValue(key)), (String) null);
            } else {
                putValue(contentValues, key, data.get(key), true);
            }
        }

        return contentValues;
    }

    /**
     * Quotes the key when asked, then stores the value with the ContentValues overload matching
     * its boxed type. Nested JSON objects or arrays, and any other type, throw DatasetException.
     */
    private void putValue(ContentValues contentValues, String key, Object value, boolean quoteKey) {
        if (quoteKey) {
            key = UrlEncoder.quote(escapeValue(key));
        }

        if (value instanceof String) {
            contentValues.put(key, (String) value);
        } else if (value instanceof Short) {
            contentValues.put(key, (Short) value);
        } else if (value instanceof Long) {
            contentValues.put(key, (Long) value);
        } else if (value instanceof Double) {
            contentValues.put(key, (Double) value);
        } else if (value instanceof Integer) {
            contentValues.put(key, (Integer) value);
        } else if (value instanceof Boolean) {
            contentValues.put(key, (Boolean) value);
        } else if (value instanceof Float) {
            contentValues.put(key, (Float) value);
        } else if (value instanceof Byte) {
            contentValues.put(key, (Byte) value);
        } else {
            throw new DatasetException("Value type not supported!");
        }
    }

    /**
     * Doubles each double quote, turning a"b into a""b, so the result can sit inside "..." as a
     * single SQLite identifier.
     */
    private String escapeValue(String value) {
        return value.replace("\"", "\"\"");
    }

    /**
     * Same doubling rule, applied to table names placed inside double quotes.
     */
    private String escapeName(String value) {
        return value.replace("\"", "\"\"");
    }

    /**
     * Joins one exported row into text, putting character 31 between fields. Field 0 is the
     * status, the fields before columnOffset are dataset values, and the fields from columnOffset
     * on are data mart timestamps, rendered as UTC dates.
     */
    private String serializeRow(Cursor cursor, int columnOffset) {
        int columnCount = cursor.getColumnCount();
        String rowText = "";
        String rowState = null;

        for (int col = 0; col < columnCount; col++) {
            String value;
            Object cval;

            // Data mart columns hold epoch milliseconds written by updateRows, so they are
            // formatted as dates rather than read raw.
            boolean isMartColumn = col >= columnOffset;
            if (isMartColumn) {
                cval = formatDateColumn(cursor, col);
            } else {
                cval = readColumnValue(cursor, col);

                if (col == 0 && cval instanceof String) {
                    rowState = (String) cval;
                }

                // A 'D' row is cut short, keeping only the status and first dataset value. With
                // columns [RecordID, Name], a deleted row yields "D", the separator and the id,
                // then stops at Name.
                if (col > 1 && "D".equals(rowState)) {
                    break;
                }
            }

            // The separator is added before every field after the first, even when the value is
            // null. Status "U", a null value and then "x" therefore give "U", separator,
            // separator, "x", which keeps field positions aligned with the header.
            if (col > 0) {
                rowText += (char) 31;
            }

            if (cval != null) {
                value = "" + cval;
                rowText += value;
            }
        }

        return rowText;
    }

    /**
     * Soft-deletes the rows that match the filter and are not already deleted, returning how many
     * rows changed. Rows inserted locally become 'T'; all others, including unmarked ones, become
     * 'D'.
     */
    public int markRowsDeleted(final Resource resource, String filter) {
        String tableName = resource.getGuid();
        ArrayList<RawDataSetColumn> columns = resource.getColumns();

        String criteriaClause = "";
        List<Object> parameterValues = new ArrayList<Object>();
        if (filter != null && !"".equals(filter)) {
            SqlExpressionConverter converter = new SqlExpressionConverter();
            converter.setParameterized(true);
            converter.registerColumns(columns);
            criteriaClause = converter.toSql(filter);
            parameterValues = converter.getParameters();
        }
        if (!"".equals(criteriaClause)) {
            // IS NOT rather than <> is used so that rows whose status is NULL still match; under
            // <>, a comparison with NULL is never true.
            criteriaClause = " WHERE mobiauditDatasetStatus is not 'D' AND mobiauditDatasetStatus is not 'T'  AND ("
                    + criteriaClause + ")";
        } else {
            criteriaClause = " WHERE mobiauditDatasetStatus is not 'D' AND mobiauditDatasetStatus is not 'T' ";
        }

        // The CASE evaluates the old status: 'I' becomes 'T' and every other status becomes 'D'.
        String query = "UPDATE \"" + escapeName(tableName) +
                "\" SET mobiauditDatasetStatus = CASE mobiauditDatasetStatus WHEN 'I' THEN 'T' ELSE 'D' END " +
                criteriaClause;
        SQLiteStatement stmt = databaseProvider.openWritable().compileStatement(query);
        // Filter parameters fill the placeholders produced by the converter, in the order the
        // converter returned them.
        bindArguments(stmt, parameterValues);
        return stmt.executeUpdateDelete();
    }

    /**
     * Hard-deletes every row still marked as a local insert and closes the handle it used.
     */
    public void purgeInserted(final Resource resource) {
        SQLiteDatabase db = databaseProvider.openWritable();
        String tableName = "\"" + escapeName(resource.getGuid()) + "\"";
        db.execSQL("DELETE FROM " + tableName + " WHERE mobiauditDatasetStatus='I'");
        db.close();
    }

    /**
     * Builds the header line that uploadChanges sends with the exported rows. It holds "Mode",
     * then each column id, then each id with "_DM" appended, skipping RecordID, all joined by
     * character 31. For example, columns with ids 7 (RecordID) and 9 give Mode, 7, 9, 9_DM.
     */
    public String buildColumnHeader(Resource resource) {
        ArrayList<RawDataSetColumn> columns = resource.getColumns();

        // add initial columns
        ArrayList<String> allColumns = new ArrayList<>();
        allColumns.add("Mode");

        // add dataset columns
        for (RawDataSetColumn column : columns) {
            allColumns.add(column.getId() + "");
        }

        // add data mart columns
        for (RawDataSetColumn column : columns) {
            // RecordID has no data mart field here, matching the fields that exportRows selects.
            if (column.getName().equals("RecordID")) {
                continue;
            }
            allColumns.add(column.getId() + "_DM");
        }

        return StringUtils.joinWithChar(allColumns, (char) 31);
    }

    /**
     * Parses the JSON rows and inserts them all in one transaction, each marked 'I'. Any failure,
     * in parsing or in an insert, leaves the table unchanged.
     */
    public void insertRows(Resource resource, String values) {
        ArrayList<RawDataSetColumn> columns = resource.getColumns();

        // remove record ID
        for (RawDataSetColumn column : columns) {
            // After this removal, positional arrays map their first element to the first column
            // after RecordID, and objects carrying a RecordID key are rejected by
            // checkColumnExists.
            if (column.getName().equals("RecordID")) {
                columns.remove(column);
                break;
            }
        }

        ArrayList<ContentValues> contentValuesArrayList = parseRows(columns, values);

        SQLiteDatabase db = databaseProvider.openWritable();
        try {
            db.beginTransaction();

            String tableName = "\"" + escapeName(resource.getGuid()) + "\"";
            for (ContentValues contentValues : contentValuesArrayList) {
                contentValues.put("mobiauditDatasetStatus", "I");
                db.insertOrThrow(tableName, null, contentValues);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            // If insertOrThrow throws, the transaction ends here without being marked successful,
            // so the batch rolls back.
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Serializes the rows to upload, separating rows with character 30 and giving each row the
     * field order of buildColumnHeader. It returns null when no row is marked I, U or D.
     */
    public String exportRows(Resource resource) {
        ArrayList<RawDataSetColumn> columns = resource.getColumns();

        ArrayList<String> fields = new ArrayList<String>();
        fields.add("mobiauditDatasetStatus");

        // add dataset columns
        for (RawDataSetColumn column : columns) {
            fields.add("\"" + escapeValue(column.getName()) + "\"");
        }

        // add data mart columns
        for (RawDataSetColumn column : columns) {
            if (column.getName().equals("RecordID")) {
                continue;
            }
            fields.add("\"" + escapeValue(RawDatasetDatabase.withDataMartPrefix(column.getName())) + "\"");
        }

        SQLiteDatabase db = databaseProvider.openReadable();
        // 'T' rows and unmarked rows are left out, since the server never held the former and
        // already holds the latter.
        Cursor cursor = db.query("\"" + escapeName(resource.getGuid()) + "\"", fields.toArray(new String[0]),
                "mobiauditDatasetStatus in ('I','U','D')", null, null, null, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return null;
        }

        String resultStr = "";
        boolean isFirst = true;
        do {

            if (!isFirst) {
                resultStr += (char) 30;
            } else {
                isFirst = false;
            }

            // The offset is columns.size() + 1 because the status occupies field 0 ahead of the
            // dataset columns.
            resultStr += serializeRow(cursor, columns.size() + 1);
        } while (cursor.moveToNext());

        cursor.close();
        db.close();

        return resultStr;
    }

    /**
     * Selects live rows, meaning rows not marked 'D' or 'T', that match the optional filter, and
     * returns them as maps through queryMaps. It therefore yields null if the query fails.
     */
    public ArrayList<HashMap<String, Object>> queryRows(Resource resource, String selectColumns, String postFilter) {
        List<RawDataSetColumn> columns = resource.getColumns();
        String tableName = resource.getGuid();
        String postFilterClause = "";
        List<Object> parameterValues = new ArrayList<Object>();
        if (postFilter != null && !"".equals(postFilter)) {
            SqlExpressionConverter converter = new SqlExpressionConverter();
            converter.setParameterized(true);
            converter.registerColumns(columns);
            postFilterClause = converter.toSql(postFilter);
            parameterValues = converter.getParameters();
        }
        if (!"".equals(postFilterClause)) {
            postFilterClause = " WHERE mobiauditDatasetStatus is not 'D' AND mobiauditDatasetStatus is not 'T'  AND ("
                    + postFilterClause + ")";
        } else {
            postFilterClause = " WHERE mobiauditDatasetStatus is not 'D' AND mobiauditDatasetStatus is not 'T' ";
        }

        String columnString = null;

        if (selectColumns != null) {
            selectColumns = selectColumns.trim();
        }

        // A null, empty or "*" selection expands to every column of the resource, in resource
        // order.
        if (selectColumns == null || selectColumns.equals("*") || selectColumns.equals("")) {
            for (int currentColumn = 0; currentColumn < columns.size(); currentColumn++) {
                String columnName = columns.get(currentColumn).getName();
                columnString = columnString == null ? ("\"" + escapeValue(columnName) + "\"") : (columnString + ",\"" + escapeValue(columnName) + "\"");
            }
        } else {
            String[] selectColumnArray = selectColumns.split(",");

            for (int currentColumn = 0; currentColumn < selectColumnArray.length; currentColumn++) {
                String columnName = selectColumnArray[currentColumn].trim();
                // Each requested name is checked case-insensitively but quoted exactly as typed. "
                // Name , City " becomes "Name","City", and an unknown name throws
                // SqlTranslationException.
                if (!hasColumn(columns, columnName)) {
                    throw new SqlTranslationException("Column does not exist! Column: " + columnName);
                }
                columnString = columnString == null ? ("\"" + escapeValue(columnName) + "\"") : (columnString + ",\"" + escapeValue(columnName) + "\"");
            }
        }

        // For example: select "Name","City" from "<guid>" WHERE mobiauditDatasetStatus is not 'D'
        // AND ... AND (filter).
        String query = "select " + columnString + " from \"" + escapeName(tableName) + "\"" + postFilterClause;

        return queryMaps(query, parameterValues == null ? null : parameterValues.toArray());
    }

    /**
     * Times how long it takes to insert rowCount copies of one JSON row into a scratch table,
     * returning elapsed milliseconds. The timing covers the transaction start, all inserts and the
     * commit.
     */
    public long measureInsertTime(String newRow, int rowCount) throws JSONException {
        JSONObject jsonObject = new JSONObject(newRow);
        ContentValues contentValues = toQuotedContentValues(jsonObject);

        Set<String> columns = new HashSet<String>();
        for (Map.Entry<String, Object> columnValue : contentValues.valueSet()) {
            columns.add(columnValue.getKey());
        }

        String columnClause = StringUtils.joinWithString(columns, ",");
        SQLiteDatabase db = databaseProvider.openWritable();
        try {
            // Dropping first gives every run a fresh, empty table; the table is kept after the
            // measurement.
            db.execSQL("DROP TABLE IF EXISTS testInsert");
            // Columns are declared without types, which SQLite accepts. The quoted JSON keys plus
            // _ID define the table.
            db.execSQL("CREATE TABLE testInsert ( _ID, " + columnClause + ")");
            Date start = new Date();
            db.beginTransaction();
            for (int i = 0; i < rowCount; i++) {
                // The same ContentValues is reused for every row, with only _ID changing, so the
                // keys stay unique per row.
                contentValues.put("_ID", i);
                db.insertOrThrow("testInsert", null, contentValues);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            return new Date().getTime() - start.getTime();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Updates the live rows that match the optional filter from a JSON object of column values,
     * returning the number of rows changed. Each changed column also gets its "___DM___" companion
     * set to the current epoch milliseconds.
     */
    public int updateRows(Resource resource, String values, String queryClause) {
        ArrayList<RawDataSetColumn> columns = resource.getColumns();
        String preFilterClause = "";

        List<Object> parameterValues = new ArrayList<Object>();
        if (queryClause != null && !"".equals(queryClause)) {
            SqlExpressionConverter converter = new SqlExpressionConverter();
            converter.setParameterized(true);
            converter.registerColumns(columns);
            preFilterClause = converter.toSql(queryClause);
            parameterValues = converter.getParameters();
        }

        if (!"".equals(preFilterClause)) {
            preFilterClause = " WHERE mobiauditDatasetStatus is not 'D' AND mobiauditDatasetStatus is not 'T'  AND ("
                    + preFilterClause + ")";
        } else {
            preFilterClause = " WHERE mobiauditDatasetStatus is not 'D' AND mobiauditDatasetStatus is not 'T' ";
        }

        List<RawDataSetColumn> columnsWithoutRecordId = resource.getColumns();
        for (RawDataSetColumn column : columnsWithoutRecordId) {
            if (column.getName().equals("RecordID")) {
                columnsWithoutRecordId.remove(column);
                break;
            }
        }

        ContentValues contentValues;
        try {
            JSONObject jsonObject = new JSONObject(values);
            // Keys stay bare here because the SET clause below quotes each name itself.
            contentValues = toContentValues(columns, jsonObject, false);
        } catch (Exception e) {
            throw new DatasetException("Error parsing values!", e);
        }

        // An empty object would leave no SET clause, so it is rejected.
        if (contentValues == null || contentValues.size() == 0) {
            throw new DatasetException("Error parsing values!!");
        }

        Set<String> columnNames = new HashSet<String>();
        for (Map.Entry<String, Object> objectEntry : contentValues.valueSet()) {
            columnNames.add(objectEntry.getKey());
        }

        String[] setColumns = columnNames.toArray(new String[0]);
        Date curDate = new Date();
        List<Object> setParameterValues = new ArrayList<Object>();

        String updateClause = "";
        // The set order follows the HashSet. Placeholders and their values are added in the same
        // pass, so they stay aligned whatever order the names come in.
        for (String column : setColumns) {
            if (!"".equals(updateClause)) {
                updateClause += ",";
            }

            if (contentValues.get(column) == null) {
                // A null value is written literally as NULL, so only its timestamp needs a
                // parameter. {"City":null} produces "City"= NULL, "___DM___City"=? with one
                // timestamp.
                updateClause = updateClause + UrlEncoder.quote(escapeValue(column)) + "= NULL" + ", " +
                        UrlEncoder.quote(escapeValue("___DM___" + column)) + "=? ";
            } else {
                updateClause = updateClause + UrlEncoder.quote(escapeValue(column)) + "=? " + ", " +
                        UrlEncoder.quote(escapeValue("___DM___" + column)) + "=? ";

                setParameterValues.add(contentValues.get(column));
            }

            setParameterValues.add(curDate.getTime());
        }

        // A row that is still a local insert stays 'I', so it will be uploaded as an insert. Every
        // other matched row becomes 'U'.
        String query = "UPDATE \"" + escapeName(resource.getGuid()) +
                "\" SET mobiauditDatasetStatus = CASE mobiauditDatasetStatus WHEN 'I' THEN 'I' ELSE 'U' END, " +
                updateClause +
                " " + preFilterClause;
        SQLiteStatement statement = databaseProvider.openWritable().compileStatement(query);

        // SET placeholders come before the WHERE placeholders in the statement, so their values
        // must be bound first. {"Name":"x"} binds "x", then the timestamp, then the filter
        // parameters.
        List<Object> allValues = new ArrayList<Object>();
        allValues.addAll(setParameterValues);
        allValues.addAll(parameterValues);

        bindArguments(statement, allValues);

        return statement.executeUpdateDelete();
    }

    /**
     * Sync, after the resource's file is downloaded: creates its table from the CSV file (a header
     * row, then one row per record, in column order) unless the table exists already.
     */
    public void importResource(Resource resource) throws Exception {
        SQLiteDatabase db = databaseProvider.openWritable();
        try {
            // Importing happens only once per table; an existing table, with any local changes, is
            // left untouched.
            if (RawDatasetDatabase.tableExists(db, resource.getGuid())) {
                return;
            }
            RawDatasetDatabase.createTable(db, resource.getGuid(), resource.getColumns());
            ArrayList<RawDataSetColumn> columns = resource.getColumns();
            // The header record is consumed and not used for mapping. Each following record
            // supplies its first columns.size() fields, by position, in the resource's column
            // order.
            for (CSVRecord record : CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(app.storage.FileUtils.openFileReader(resource.getFilename()))) {
                JSONArray row = new JSONArray();
                for (int i = 0; i < columns.size(); i++) {
                    row.put(record.get(i));
                }
                RawDatasetDatabase.insertRow(db, resource.getGuid(), columns, row);
            }
        } finally {
            db.close();
        }
    }

    /**
     * Sync: sends the rows changed on the device to the server; once it has them, the local
     * inserts are dropped (the server's copy comes back with the next download) and the other
     * changes are marked synced.
     */
    public boolean uploadChanges(Profile profile, String identityAlias, Resource resource) {
        // Returns true both when nothing is pending and after a successful upload. It returns
        // false only when the server call fails, which leaves every mark in place so the next call
        // sends the same rows again.
        String rows = exportRows(resource);
        if (rows == null) {
            return true;
        }
        if (!ServerApi.uploadDataset(profile, identityAlias, resource.getGuid(), 1, buildColumnHeader(resource), rows)) {
            return false;
        }
        purgeInserted(resource);
        // A writable handle is obtained again because purgeInserted closes the one it used.
        SQLiteDatabase db = databaseProvider.openWritable();
        // Updated rows are now in step with the server, so their mark is cleared rather than the
        // rows removed.
        db.execSQL("UPDATE \"" + escapeName(resource.getGuid()) + "\" SET mobiauditDatasetStatus = NULL WHERE mobiauditDatasetStatus = 'U'");
        // Deleted rows, both 'D' and 'T', are removed for good now that the server has received
        // the deletions.
        db.execSQL("DELETE FROM \"" + escapeName(resource.getGuid()) + "\" WHERE mobiauditDatasetStatus IN ('D','T')");
        db.close();
        return true;
    }
}

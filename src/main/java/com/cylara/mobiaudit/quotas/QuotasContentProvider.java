/*
 * Serves quota reads and writes through query alone. The URI path picks a case, the selection
 * string carries the profile id, and selectionArgs carries the call's arguments as text. Each case
 * parses those strings, treats the JavaScript texts null and undefined as absent where the case
 * allows it, and hands the values to the one QuotaReports instance built with the provider. Write
 * cases also go through query and return a cursor holding null, as does any path the matcher does
 * not know. The insert, update, delete and getType overrides return 0 or null without touching
 * data.
 */
package com.cylara.mobiaudit.quotas;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Exposes quota queries as content URIs. Each path maps to one QuotaReports call, arguments arrive
 * positionally in selectionArgs, and the answer comes back as a single string wrapped in a
 * SingleValueCursor.
 */
public class QuotasContentProvider extends ContentProvider {

	/**
	 * Matches only the fifteen exact paths registered in the static block; any other path yields
	 * NO_MATCH, which no case handles.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Match codes, one per registered path; they are used only as switch labels, so they just need
	 * to be distinct.
	 */
	private static final int GET_VERSION = 1;
	private static final int GET_REPORT_DATA = 2;
	private static final int ADD_TO_COMPLITION_TARGETS_LOCAL = 3;
	private static final int GET_STRUCTURE_FOR_SAVE = 4;

	/**
	 * Built in the constructor and shared by every query; callers may issue queries from several
	 * threads at once.
	 */
	private final QuotaReports quotaStore;
	private static final int ADD_TO_QUOTA_MATCHES_NOT_SYNCED = 5;
	private static final int GET_QUOTA_TABLES = 6;
	private static final int GET_QUOTA_TABLE = 7;
	private static final int GET_FAMILIES = 8;
	private static final int GET_QUOTA_CELL = 9;
	private static final int GET_QUOTA_CELL_STATUS = 10;
	private static final int GET_QUOTA_STATUS = 11;
	private static final int GET_SAMPLE_POINT_STATUS = 12;
	private static final int GET_QUOTA_COMPLETE_DEFINITION_AND_PROGRESS = 13;
	private static final int GET_QUOTA_LEVEL = 14;
	private static final int GET_UPPER_LEVEL_STATUS = 15;

	/**
	 * The store is created here rather than in onCreate, so onCreate has nothing left to set up.
	 */
	public QuotasContentProvider() {
		quotaStore = new QuotaReports();
	}

	static{
		// All paths sit under one authority, which must equal the one in the content URI the
		// JavaScript bridge builds; each path segment is the method name sent from JavaScript.
		uriMatcher.addURI("br.com.shopperexperience.shoppermobile.quotasCP", "getVersion", GET_VERSION);
		uriMatcher.addURI("br.com.shopperexperience.shoppermobile.quotasCP", "getReportData", GET_REPORT_DATA);
		uriMatcher.addURI("br.com.shopperexperience.shoppermobile.quotasCP", "addToComplitionTargetsLocal", ADD_TO_COMPLITION_TARGETS_LOCAL);
		uriMatcher.addURI("br.com.shopperexperience.shoppermobile.quotasCP", "getStructureForSave", GET_STRUCTURE_FOR_SAVE);
		uriMatcher.addURI("br.com.shopperexperience.shoppermobile.quotasCP", "addToQuotaMatchesNotSynced", ADD_TO_QUOTA_MATCHES_NOT_SYNCED);
		uriMatcher.addURI("br.com.shopperexperience.shoppermobile.quotasCP", "getQuotaTables", GET_QUOTA_TABLES);
		uriMatcher.addURI("br.com.shopperexperience.shoppermobile.quotasCP", "getQuotaTable", GET_QUOTA_TABLE);
		uriMatcher.addURI("br.com.shopperexperience.shoppermobile.quotasCP", "getFamilies", GET_FAMILIES);
		uriMatcher.addURI("br.com.shopperexperience.shoppermobile.quotasCP", "getQuotaCell", GET_QUOTA_CELL);
		uriMatcher.addURI("br.com.shopperexperience.shoppermobile.quotasCP", "getQuotaCellStatus", GET_QUOTA_CELL_STATUS);
		uriMatcher.addURI("br.com.shopperexperience.shoppermobile.quotasCP", "getQuotaStatus", GET_QUOTA_STATUS);
		uriMatcher.addURI("br.com.shopperexperience.shoppermobile.quotasCP", "getSamplePointStatus", GET_SAMPLE_POINT_STATUS);
		uriMatcher.addURI("br.com.shopperexperience.shoppermobile.quotasCP", "getQuotaCompleteDefinitionAndProgress", GET_QUOTA_COMPLETE_DEFINITION_AND_PROGRESS);
		uriMatcher.addURI("br.com.shopperexperience.shoppermobile.quotasCP", "getQuotaLevel", GET_QUOTA_LEVEL);
		uriMatcher.addURI("br.com.shopperexperience.shoppermobile.quotasCP", "getUpperLevelStatus", GET_UPPER_LEVEL_STATUS);
	}

	/**
	 * Deletes nothing and reports 0 rows, since writes arrive through query instead.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/**
	 * Returns true to report a successful start; no database is opened here.
	 */
	@Override
	public boolean onCreate() {

		return true;
	}

	/**
	 * The selection parameter is repurposed to carry the profile id, which is passed as userID to
	 * every store call; projection and sortOrder are ignored. Example: path getQuotaLevel with
	 * selectionArgs ["42"] parses client 42 and returns that profile's structure type string.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String userID, String[] selectionArgs, String sortOrder) {
		// Both start null, so any case that does not assign result, and any unmatched path,
		// returns a cursor wrapping null.
		Long protoFamilyId = null;
		String result = null;

		switch(uriMatcher.match(uri)){
		case GET_SAMPLE_POINT_STATUS:
			result = getSamplePointStatus(userID, selectionArgs);
			break;

		case GET_QUOTA_STATUS:
			result = getQuotaStatus(userID, selectionArgs);
			break;

		case GET_STRUCTURE_FOR_SAVE:
			// JavaScript callers send the literal strings "null" or "undefined" for missing
			// values, so both mean no family. Any other value must parse as a long, or
			// NumberFormatException propagates.
			if ("null".equals(selectionArgs[1])||"undefined".equals(selectionArgs[1])){
				protoFamilyId = null;
			} else {
				protoFamilyId = Long.parseLong(selectionArgs[1]);
			}
			// Expected order is [client id, family id].
			result = quotaStore.getStructureJson(userID, Long.parseLong(selectionArgs[0]),protoFamilyId);
			break;

		// Example: ["7", "12", "undefined"] gives client 7, location text "12" passed on unparsed,
		// and no family; a non-numeric first argument throws NumberFormatException out of query.
		case GET_REPORT_DATA:
			if ("null".equals(selectionArgs[2])||"undefined".equals(selectionArgs[2])){
				protoFamilyId = null;
			} else {
				protoFamilyId = Long.parseLong(selectionArgs[2]);
			}

			// Expected order is [client id, location id, family id], and only the family id may be absent.
			result = quotaStore.buildQuotaReport(userID, Long.parseLong(selectionArgs[0]),selectionArgs[1], protoFamilyId);
			break;

		// Takes no arguments; selectionArgs is not read on this path.
		case GET_VERSION:
			result = quotaStore.getSyncInfo(userID);
			break;

		// A write path: result stays null, so the caller receives a cursor holding null.
		case ADD_TO_QUOTA_MATCHES_NOT_SYNCED:
			addToQuotaMatchesNotSynced(userID, selectionArgs);
			break;

		case GET_QUOTA_TABLES:
			result = getQuotaTables(userID, selectionArgs);
			break;

		case GET_QUOTA_TABLE:
			result = getQuotaTable(userID, selectionArgs);
			break;

		case GET_FAMILIES:
			result = getFamilies(userID, selectionArgs);
			break;

		case GET_QUOTA_CELL:
			result = getQuotaCell(userID, selectionArgs);
			break;

		case GET_QUOTA_CELL_STATUS:
			result = getQuotaCellStatus(userID, selectionArgs);
			break;

		case GET_QUOTA_COMPLETE_DEFINITION_AND_PROGRESS:
			result = getQuotaCompleteDefinitionAndProgress(userID, selectionArgs);
			break;

		case GET_QUOTA_LEVEL:
			result = getQuotaLevel(userID, selectionArgs);
			break;

		case GET_UPPER_LEVEL_STATUS:
			result = getUpperLevelStatus(userID, selectionArgs);
			break;


		case ADD_TO_COMPLITION_TARGETS_LOCAL://completion targets
			// Expected order is [survey instance, client, family, location, completed].
			String surveyInstanceId = selectionArgs[0];
			String clientId = selectionArgs[1];
			String familyId = selectionArgs[2];
			String locationId = selectionArgs[3];
			// Only the exact lowercase text true counts as completed; "TRUE", "1" or null all give
			// false.
			boolean completed = "true".equals(selectionArgs[4]);

			quotaStore.updateCount(userID, surveyInstanceId, clientId, familyId, locationId, completed);
		}

		// Every path, matched or not, returns a SingleValueCursor around result; parse failures
		// surface as exceptions thrown out of query rather than as a cursor.
		return new SingleValueCursor(result);
	}

	/**
	 * Expects six arguments: [survey instance, client, family, location, completed, cell ids].
	 * Fewer throws ArrayIndexOutOfBoundsException.
	 */
	private void addToQuotaMatchesNotSynced(String userID, String[] selectionArgs) {
		String surveyInstanceID = selectionArgs[0];
		String clientID = selectionArgs[1];
		String familyID = selectionArgs[2];
		String locationID = selectionArgs[3];
		boolean completed = "true".equals(selectionArgs[4]);
		String cellIds = selectionArgs[5];
		quotaStore.bulkInsertIds(userID, surveyInstanceID, clientID, familyID, locationID, completed, cellIds) ;
	}

	/**
	 * Needs one numeric argument, the client id; a non-numeric or absent one throws.
	 */
	private String getFamilies(String userID, String[] selectionArgs) {
		long clientID = Long.parseLong(selectionArgs[0]);
		return quotaStore.getFamilyJson(userID, clientID);
	}

	private String getQuotaCell(String userID, String[] selectionArgs) {
		long clientID = Long.parseLong(selectionArgs[0]);
		long locationID = Long.parseLong(selectionArgs[1]);
		String cellName = selectionArgs[2];
		String familyName;
		// Unlike the other paths, the text current also means no family, so the store receives a
		// null family name. Example: ["5","9","A1","current"] asks for cell A1 of client 5 at
		// location 9 with familyName null.
		if ("undefined".equals(selectionArgs[3]) || "null".equals(selectionArgs[3]) || "current".equals(selectionArgs[3])){
			familyName = null;
		} else {
			familyName = selectionArgs[3];
		}

		return quotaStore.getCellProgressJson(userID, clientID, locationID, cellName, familyName);
	}

	/**
	 * The family id has no absent form here, so the text null or undefined throws
	 * NumberFormatException.
	 */
	private String getQuotaCellStatus(String userID, String[] selectionArgs) {
		// The question name comes first and the family id second, the reverse of most other paths.
		long familyID = Long.parseLong(selectionArgs[1]);
		String questionName = selectionArgs[0];
		return quotaStore.getGroupCountsJson(userID, questionName, familyID);
	}

	/**
	 * Arguments are [client, location, family, include local]; all three ids must be numeric, and
	 * absent ids are not accepted on this path.
	 */
	private String getQuotaCompleteDefinitionAndProgress(String userID, String[] selectionArgs) {
		long clientID = Long.parseLong(selectionArgs[0]);

		long locationId = Long.parseLong(selectionArgs[1]);
		long familyId = Long.parseLong(selectionArgs[2]);
		// Any value other than the exact text true turns off local counts.
		boolean includeLocal = "true".equals(selectionArgs[3]);

		return quotaStore.getQuotaTablesJson(userID, clientID, locationId, familyId, includeLocal);
	}

	/**
	 * Reads only the client id and returns the string the store reports as the structure type.
	 */
	private String getQuotaLevel(String userID, String[] selectionArgs) {
		long clientID = Long.parseLong(selectionArgs[0]);
		return quotaStore.getStructureType(userID, clientID);

	}

	/**
	 * Expected order is [client, location, family, group index, question name], and only group
	 * index and question name may be absent.
	 */
	private String getQuotaStatus(String userID, String[] selectionArgs) {
		long clientID = Long.parseLong(selectionArgs[0]);

		long locationID = Long.parseLong(selectionArgs[1]);
		long familyID = Long.parseLong(selectionArgs[2]);
		// Example: ["3","8","2","null","Q7"] leaves groupIndex null and sets questionName to Q7,
		// while ["3","8","2","4","undefined"] gives group 4 and no question.
		Long groupIndex =  null;
		if (!"null".equals(selectionArgs[3]) && !"undefined".equals(selectionArgs[3])){
			groupIndex = Long.parseLong(selectionArgs[3]);
		}

		String questionName = null;
		if ("null".equals(selectionArgs[4]) || "undefined".equals(selectionArgs[4])){
			questionName = null;
		} else {
			questionName = selectionArgs[4];
		}

		return quotaStore.getCellsJson(userID, clientID, locationID, familyID, groupIndex, questionName);
	}

	private String getQuotaTable(String userID, String[] selectionArgs) {
		// The client id is taken from the arguments and differs from the profile id passed as
		// userID.
		String clientId = selectionArgs[0];

		Long familyId = null;
		if (!"null".equals(selectionArgs[1]) && !"undefined".equals(selectionArgs[1])){
			familyId = Long.parseLong(selectionArgs[1]);
		}

		// Arguments are [client, family, table]; the client id stays text, and the table id has no
		// absent form, so null or undefined throws NumberFormatException.
		long tableId = Long.parseLong(selectionArgs[2]);
		return quotaStore.getCellNames(userID, clientId, familyId, tableId);
	}

	/**
	 * Handles the client and the optional family the same way as getQuotaTable, but without a
	 * table id; only two arguments are read.
	 */
	private String getQuotaTables(String userID, String[] selectionArgs) {
		String clientId = selectionArgs[0];

		Long familyId = null;
		if (!"null".equals(selectionArgs[1]) && !"undefined".equals(selectionArgs[1])){
			familyId = Long.parseLong(selectionArgs[1]);
		}
		return quotaStore.getTableCellNamesJson(userID, clientId, familyId);
	}

	/**
	 * Arguments are [client, location, family, include local]; the three ids must be numeric, and
	 * the flag is true only for the exact text true.
	 */
	private String getSamplePointStatus(String userID, String[] selectionArgs) {
		long clientID = Long.parseLong(selectionArgs[0]);
		long locationID = Long.parseLong(selectionArgs[1]);
		long familyID = Long.parseLong(selectionArgs[2]);
		boolean includeLocal = "true".equals(selectionArgs[3]);

		return quotaStore.getTargetProgressJson(userID, clientID, locationID, familyID, includeLocal);
	}

	/**
	 * Reads the same four arguments as getSamplePointStatus but asks the store for a progress
	 * summary.
	 */
	private String getUpperLevelStatus(String userID, String[] selectionArgs) {
		long clientID = Long.parseLong(selectionArgs[0]);
		long locationID = Long.parseLong(selectionArgs[1]);
		long familyID = Long.parseLong(selectionArgs[2]);
		boolean includeLocal = "true".equals(selectionArgs[3]);

		return quotaStore.getProgressSummaryJson(userID, clientID, locationID, familyID, includeLocal);
	}

	/**
	 * Reports 0 rows changed and ignores the values.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}

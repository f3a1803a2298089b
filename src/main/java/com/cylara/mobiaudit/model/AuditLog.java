/*
 * Writes timestamped log lines per profile, either appended to the profile's bbb.txt file, as
 * framed text when the app is encrypted, or inserted as a row through a content provider when
 * blackBoxMode is set. File writing, clearing and reading all take the same lock object, and the
 * write methods are also synchronized on the class. Failures while building or writing a file
 * entry are caught and printed rather than thrown.
 */
package com.cylara.mobiaudit.model;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Process;

import com.cylara.mobiaudit.MobiAuditBaseApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.storage.FileUtils;
import app.storage.StreamUtils;

/**
 * Utility class to log information into the specified profileId/bbb.txt file,
 * or into the black box content provider when black box mode is on.
 * The timestamp is added when an entry is written.
 */
public class AuditLog extends FileStore {

  /**
   * Read on each write; while true, no entry reaches the log files.
   */
  public static boolean blackBoxMode = false;
  private static SimpleDateFormat dateFormat;

  static {
    dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US);
  }

  private static final Object lock = new Object();

  public synchronized static void log(String profileId, String surveyId,
                                      String action, String text) {
    writeLog(profileId, surveyId, action, text, false);
  }

  public synchronized static
  void writeLog(String profileId, String surveyId, String action, String text,
                boolean isEncrypt) {
    // In black box mode, entries flagged isEncrypt are dropped and all others go to the content
    // provider instead of the file.
    if (blackBoxMode && isEncrypt) {
      return;
    } else if (blackBoxMode) {
      insertLogToBlackBox(profileId,
          surveyId,
          action,
          text);
      return;
    }

    try {
      StringBuilder builder = new StringBuilder();
      // The zone is set on each call; the shared formatter is only used inside this synchronized
      // method.
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      builder.append(dateFormat.format(new Date()));
      builder.append("\t");
      builder.append(surveyId);
      builder.append("\t");
      builder.append(action);
      builder.append("\t");
      // A line reads timestamp, surveyId, action and text separated by tabs, with the process id
      // prefixed to the text, so pid 1234 and text "saved" give "1234 saved".
      text = Process.myPid() + " " + text;
      builder.append(text);
      builder.append("\n");

      synchronized (lock) {
        String logFilePath = getLogFilePath(profileId);
        // Encrypted logs are framed appends that readLog parses with readFramedText; plain logs
        // are appended as text.
        if (MobiAuditBaseApplication.getInstance().isEncrypted()) {
          StreamUtils.writeFramedText(logFilePath, builder.toString());
        } else {
          FileUtils.writeFileText(logFilePath, builder.toString(), true);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void insertLogToBlackBox(
      String profileId,
      String surveyId,
      String action,
      String text
  ) {
    final Context appContext = MobiAuditBaseApplication.getAppContext();
    ContentValues values = new ContentValues();
    values.put("KEY_PROFILE_ID", profileId);
    values.put("KEY_SURVEY_ID", surveyId);
    values.put("KEY_TYPE", action);
    values.put("KEY_MESSAGE", text);
    appContext.getContentResolver()
        .insert(Uri.parse("content://blackbox.partner.example/appent"), values);
  }

  public static void clearLog(String profileId) {
    synchronized (lock) {
      FileUtils.deleteFile(getLogFilePath(profileId));
    }
  }

  public static void clearBackupLog(String profileId) {
    synchronized (lock) {
      FileUtils.deleteFile(getBackupLogFilePath(profileId));
    }
  }

  private static String getLogFilePath(String profileId) {
    return MobiAuditBaseApplication.getStorageRoot()
        + profileId
        + "/bbb.txt";
  }

  private static String getBackupLogFilePath(String profileId) {
    return MobiAuditBaseApplication.getStorageRoot()
        + profileId
        + "/bb.txt";
  }

  public static void discardLog(String profileId, String surveyId) {
  }

  public static String readLog(String profileId) {
    String path = getLogFilePath(profileId);
    // A missing file gives null; the existence check runs before taking the lock.
    if (!FileUtils.fileExists(path)) {
      return null;
    }
    synchronized (lock) {
      return MobiAuditBaseApplication.getInstance().isEncrypted()
          ? StreamUtils.readFramedText(path)
          : readFile(path);
    }
  }

  public static String readBackupLog(String profileId) {
    String path = getBackupLogFilePath(profileId);
    if (!FileUtils.fileExists(path)) {
      return null;
    }
    synchronized (lock) {
      // The backup log is read as encrypted objects, a different format from the main log's framed
      // text.
      return MobiAuditBaseApplication.getInstance().isEncrypted()
          ? StreamUtils.readEncryptedObjects(path)
          : readFile(path);
    }
  }
}

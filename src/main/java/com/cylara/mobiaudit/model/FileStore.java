/*
 * Builds the file paths under the storage root for surveys, summaries, view states, protos,
 * resources, app states, inbox data, inbox logos and localizations, and reads and writes their
 * text. Most saves URL-encode the content and pass it to writeFile, which encrypts the text and
 * replaces the file atomically when the app is encrypted, or overwrites it as plain text
 * otherwise; readFile mirrors this, so a file must be read in the same encryption mode it was
 * written in. The saves that go through writeFile log failures through AuditLog with survey id "0"
 * and rethrow only StorageException. View state differs: each save appends an entry in one of two
 * encrypted formats.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Proto;
import com.cylara.mobiaudit.dao.Resource;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;

import errors.ExceptionFormatter;
import errors.StorageException;
import errors.StorageWriteException;
import app.storage.FileUtils;
import app.storage.StreamUtils;
import app.storage.UrlEncoder;

public class FileStore {

  /**
   * Save <code>serializedObj</code> into profileId/Surveys/surveyId.txt
   *
   * @param serializedObj The Json representation of the Survey object
   */
  public static void saveSurvey(String profileId, String surveyId, String serializedObj) {
    // The stored text is URL-encoded, and readSurvey decodes it after readFile.
    String encoded = UrlEncoder.encode(serializedObj);
    String filePath = MobiAuditBaseApplication.getStorageRoot()
        + profileId + "/Surveys/" + surveyId + ".txt";
    try {
      writeFile(filePath, encoded);
    } catch (StorageException | StorageWriteException e) {
      AuditLog.log(profileId, "0", "FILEWRITE", "E S: " + ExceptionFormatter.format(e));
      // A StorageWriteException is only logged, so the caller sees the save return normally; a
      // StorageException propagates after logging.
      if (e instanceof StorageException) {
        throw e;
      }
    }
  }

  private static void writeFile(String path, String content) {
    if (MobiAuditBaseApplication.getInstance().isEncrypted()) {
      // In encrypted mode the whole file is replaced atomically with the encrypted bytes;
      // otherwise plain text overwrites it (append false).
      FileUtils.writeFileAtomically(path, StreamUtils.encryptText(content));
    } else {
      FileUtils.writeFileText(path, content, false);
    }
  }

  public synchronized static void saveViewState(String profileId, String surveyId,
      String text, boolean isCommonBehaviour) {

    try {
      String path = getViewStateFilePath(profileId, surveyId);

      // Each call appends one entry: a framed text entry when isCommonBehaviour is true and an
      // encrypted object otherwise, or plain appended text when unencrypted; readViewState must be
      // given the same flag to parse the file.
      if (MobiAuditBaseApplication.getInstance().isEncrypted()) {
        if (isCommonBehaviour) {
          StreamUtils.writeFramedText(path, text);
        } else {
          StreamUtils.writeEncryptedObject(path, text);
        }
      } else {
        FileUtils.writeFileText(path, text, true);
      }
    } catch (Exception e) {
      AuditLog.log(profileId, surveyId, "VSAAPPEND", "E AVS: " + ExceptionFormatter.format(e));
      throw e;
    }

  }

  public static void deleteViewState(String profileId, String surveyId) {
    FileUtils.deleteFile(getViewStateFilePath(profileId, surveyId));
  }

  public static void deleteProto(Profile profile, String guid) {
    FileUtils.deleteFile(MobiAuditBaseApplication.getStorageRoot() +
        profile.getId() + "/Protos/" + guid + ".txt");
  }

  public static void deleteResource(Profile profile, Resource resource) {
    // Deletes the path stored on the resource itself, not one built by getResourcePath.
    FileUtils.deleteFile(resource.getFilename());
  }

  public static String getResourcePath(Profile profile, Resource resource) {
    return MobiAuditBaseApplication.getStorageRoot() + profile.getId() + "/Resources/" +
        resource.getGuid() + ".txt";
  }

  public static String getAppStatePath(String profileId, String stateName) {
    // Profile id and state name join with no separator: profile "p1" and state "Main" give root +
    // "astates/p1Main.txt".
    return MobiAuditBaseApplication.getStorageRoot()
        + "astates/"
        + profileId
        + stateName
        + ".txt";
  }

  public static String getInboxLogoPath(String logoUrl) {
    // The URL is turned into a file name with toSafeFileName, so the logo is stored under a name
    // derived from its URL.
    String logoFileName = UrlEncoder.toSafeFileName(logoUrl);
    String logoFolder = MobiAuditBaseApplication.getStorageRoot() +
         "inboxLogos/";
    return logoFolder + logoFileName;
  }


  public static String getProtoPath(Profile profile, Proto proto) {
    return MobiAuditBaseApplication.getStorageRoot() +
        profile.getId() + "/Protos/" + proto.getProtoSurveyID() + ".txt";
  }

  public static String getViewStateFilePath(String profileId, String surveyId) {
    // Survey id and suffix join directly: survey "s9" gives root + profileId +
    // "/Surveys/s9viewState.txt".
    return MobiAuditBaseApplication.getStorageRoot()
        + profileId
        + "/Surveys/"
        + surveyId
        + "viewState.txt";
  }

  public static String readAppState(String profileId, String stateName) {
    return FileStore.readFile(getAppStatePath(profileId, stateName));
  }

  public static String readFile(String path) {
    String text;
    // Encrypted files are read as raw bytes and decrypted whole; null bytes return null before
    // decryption.
    if (MobiAuditBaseApplication.getInstance().isEncrypted()) {
      byte[] bytes = FileUtils.readFileBytes(path);
      if (bytes == null) {
        return null;
      }
      text = StreamUtils.decryptText(bytes);
    } else {
      text = FileUtils.readFileText(path);
    }
    return text;
  }

  public static FileInputStream openLocalizationStream(String locStr) {
    return FileUtils.openFileInput(MobiAuditBaseApplication.getStorageRoot()
        + "Localizations/strings_" + locStr + ".txt");
  }

  public static String readInboxData(String profileId) {
    // The inbox file is profileId + "data.txt" directly after the root, not inside the profile
    // folder; a null from readFile is returned without decoding.
    String raw = readFile(MobiAuditBaseApplication.getStorageRoot() + profileId + "data.txt");
    return raw != null ? UrlEncoder.decode(raw) : raw;
  }

  public static String readInboxDataTmp(String profileId) {
    // InboxManager reads this copy when data.txt is missing or empty.
    String raw = readFile(MobiAuditBaseApplication.getStorageRoot() + profileId + "data.txt.tmp");
    return raw != null ? UrlEncoder.decode(raw) : raw;
  }

  public static FileInputStream openProtoStream(String profileId, String protoId) {
    return FileUtils.openFileInput(MobiAuditBaseApplication.getStorageRoot() + profileId + "/Protos/" + protoId + ".txt");
  }

  public static FileReader openProtoReader(String profileId, String protoId) {
    return FileUtils.openFileReader(MobiAuditBaseApplication.getStorageRoot() + profileId + "/Protos/" + protoId + ".txt");
  }

  public static String readSurveySummary(String profileId, String surveyId) {
    return UrlEncoder.decode(readFile(MobiAuditBaseApplication.getStorageRoot()
        + profileId
        + "/Surveys/"
        + surveyId
        + "summary.txt"));
  }

  public static String readSurvey(String profileId, String surveyId) {
    return UrlEncoder.decode(readFile(MobiAuditBaseApplication.getStorageRoot()
        + profileId
        + "/Surveys/"
        + surveyId
        + ".txt"));
  }

  public static FileInputStream openSurveyStream(String profileId, String surveyId) {
    return FileUtils.openFileInput(MobiAuditBaseApplication.getStorageRoot() + profileId + "/Surveys/" + surveyId + ".txt");
  }

  public static FileReader openSurveyReader(String profileId, String surveyId) {
    return FileUtils.openFileReader(MobiAuditBaseApplication.getStorageRoot() + profileId + "/Surveys/" + surveyId + ".txt");
  }

  public static String readViewState(String profileId, String surveyId, boolean isCommonBehaviour) {
    try {
      String path = getViewStateFilePath(profileId, surveyId);

      String text = "";
      // A missing view state reads as an empty string, not null.
      if (!FileUtils.fileExists(path)) {
        return text;
      }
      if (MobiAuditBaseApplication.getInstance().isEncrypted()) {
        if (isCommonBehaviour) {
          text = StreamUtils.readFramedText(path);
        } else {
          text =  StreamUtils.readEncryptedObjects(path);
        }
      } else {
        // Unencrypted appended entries come back from readFile as one string.
        text = readFile(path);
      }
      return text;
    } catch (Exception e) {
      AuditLog.log(profileId, surveyId, "VSAAPPEND", "E RVS: " + ExceptionFormatter.format(e));
      throw e;
    }
  }


  public static void saveAppState(String profileId, String stateName, String text) {
    String path = getAppStatePath(profileId, stateName);
    try {
      // Saved without URL encoding, unlike surveys, protos, summaries and inbox data, and
      // readAppState reads it back without decoding.
      writeFile(path, text);
    } catch (StorageException | StorageWriteException e) {
      AuditLog.log(profileId, "0", "FILEWRITE", "E P: " + ExceptionFormatter.format(e));
      if (e instanceof StorageException) {
        throw e;
      }
    }
  }

  /* NOTE: Callers are responsible for closing the file! */
  public static FileOutputStream openLocalizationWriter(String locStr) {
    // false opens the file for overwrite, replacing the earlier strings.
    return FileUtils.openFileOutput(MobiAuditBaseApplication.getStorageRoot() + "Localizations/strings_" + locStr + ".txt", false);
  }

  public static void saveInboxData(String profileId, String content) {
    String path = MobiAuditBaseApplication.getStorageRoot() + profileId + "data.txt";
    String encoded = UrlEncoder.encode(content);
    try {
      writeFile(path, encoded);
    } catch (StorageException | StorageWriteException e) {
      AuditLog.log(profileId, "0", "FILEWRITE", "E PR: " + ExceptionFormatter.format(e));
      if (e instanceof StorageException) {
        throw e;
      }
    }
  }
  
  public static void saveProto(String profileId, String protoId, String content) {
    String encoded = UrlEncoder.encode(content);
    // This is the same profileId/Protos/protoId.txt path that openProtoStream and openProtoReader
    // open.
    String filePath = MobiAuditBaseApplication.getStorageRoot()
        + profileId + "/Protos/" + protoId + ".txt";

    try {
      writeFile(filePath, encoded);
    } catch (StorageException | StorageWriteException e) {
      AuditLog.log(profileId, "0", "FILEWRITE", "E P: " + ExceptionFormatter.format(e));
      if (e instanceof StorageException) {
        throw e;
      }
    }
  }

  public static void saveSurveySummary(String profileId, String surveyId, String content) {
    String encoded = UrlEncoder.encode(content);
    String filePath = MobiAuditBaseApplication.getStorageRoot()
        + profileId
        + "/Surveys/"
        + surveyId
        + "summary.txt";
    try {
      writeFile(filePath, encoded);
    } catch (StorageException | StorageWriteException e) {
      AuditLog.log(profileId, "0", "FILEWRITE", "E SS: " + ExceptionFormatter.format(e));
      if (e instanceof StorageException) {
        throw e;
      }
    }
  }
}

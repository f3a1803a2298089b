/*
 * Keeps a per-survey map of attachment images, keyed by guid, as URL-encoded JSON in
 * surveyAttachmentsKeys.txt under the storage root, and loads or deletes the image files
 * themselves. loadAttachments reads and decodes that file and rebuilds the map with Gson, while
 * saveAttachmentsMap serializes and encodes the map and overwrites the file, so each save replaces
 * the whole map. loadBitmap decodes an image in two passes to scale it down, and the single
 * instance comes from a lazily built holder class.
 */
package com.cylara.mobiaudit.model;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;

import app.storage.FileUtils;
import app.storage.UrlEncoder;

public class AttachmentStore {

  private AttachmentStore() {
    // Throws if the holder already holds an instance, so only the holder's own construction
    // succeeds.
    if (SingletonHolder.INSTANCE != null) {
      throw new IllegalStateException("Already instantiated");
    }
  }

  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
      int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    // Integer division gives whole-number ratios: a 4000x3000 image for a 1000x1000 request gives
    // max(4, 3) = 4, while 1800x900 gives 1 and 0, no ratio above 1, so the factor stays 1. A zero
    // requested size throws ArithmeticException.
    if (height / reqHeight > 1 || width / reqWidth > 1) {
      inSampleSize = Math.max(height / reqHeight, width / reqWidth);
    }
    return inSampleSize;
  }

  public static AttachmentStore getInstance() {
    return SingletonHolder.INSTANCE;
  }

  public void deleteImage(AttachmentImage image) {
    FileUtils.deleteFile(MobiAuditBaseApplication.getStorageRoot() + image.getFilename());
  }

  public Bitmap loadBitmap(String filename, int width, int height) {
    Bitmap bitmap;
    File f = new File(FileUtils.getExternalDir(), filename);
    if (f.exists()) {
      String filePath = f.getPath();

      BitmapFactory.Options options = new BitmapFactory.Options();
      // The first pass reads only outWidth and outHeight, so the sample size is chosen before any
      // pixels are allocated.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(filePath, options);

      options.inSampleSize = calculateInSampleSize(options, width, height);
      options.inJustDecodeBounds = false;
      bitmap = BitmapFactory.decodeFile(filePath, options);
    } else {
      bitmap = null;
    }
    return bitmap;
  }

  public String getThumbnailPath(String profileId, String surveyId, String guid) {
    HashMap<String, AttachmentImage> attachments = loadAttachments(profileId, surveyId);
    AttachmentImage attachmentImage = attachments.get(guid);
    // With a thumbnail path the result is a content-authority path built from the ids; otherwise
    // it points at the image's file with ".txt" replaced by "thumb.txt", so "a1.txt" becomes
    // "a1thumb.txt".
    if (attachmentImage.getThumbnailFilePath() != null) {
      return MobiAuditBaseApplication.getContentAuthority()
          + "/thumbnail/" + profileId + "/" + surveyId + "/" + guid;
    }
    return MobiAuditBaseApplication.getContentAuthority()
        + "/" + MobiAuditBaseApplication.getStorageRoot() +
        attachmentImage.getFilename().replace(".txt", "thumb.txt");
  }

  public HashMap<String, AttachmentImage> getAttachments(Profile profile, Survey survey) {
    return loadAttachments(profile.getId(), survey.getId());
  }

  public HashMap<String, AttachmentImage> loadAttachments(String profileId, String surveyId) {
    String attachments = loadAttachmentsKeys(profileId, surveyId);
    if (attachments == null) {
      return new HashMap<>();
    }
    Type attachmentImageType = new TypeToken<HashMap<String, AttachmentImage>>(){}.getType();
    // Deserialize
    HashMap<String, AttachmentImage> attachmentImagesMap =
        new Gson().fromJson(attachments, attachmentImageType);
    // Gson returns null for an empty or all-whitespace string, so such a file still yields an
    // empty map.
    if (attachmentImagesMap == null) {
      attachmentImagesMap = new HashMap<>();
    }
    return attachmentImagesMap;
  }

  public String loadAttachmentsKeys(String profileId, String surveyId) {
    String filePath = MobiAuditBaseApplication.getStorageRoot()
        + "/" + profileId + "/" + surveyId + "/" + "surveyAttachmentsKeys.txt";
    String attachments = FileUtils.readFileText(filePath);
    if (attachments == null) {
      return null;
    }
    return UrlEncoder.decode(attachments);
  }

  public void saveAttachments(Profile profile, Survey survey, HashMap<String, AttachmentImage> attachments) {
    saveAttachmentsMap(profile.getId(), survey.getId(), attachments);
  }

  public void saveAttachmentsMap(String profileId, String surveyId, HashMap<String, AttachmentImage> attachments) {
    // Serialize
    String serializedContent = new Gson().toJson(attachments);
    writeAttachmentsJson(profileId, surveyId, serializedContent);
  }

  public void writeAttachmentsJson(String profileId, String surveyId, String serializedObject) {
    String encoded = UrlEncoder.encode(serializedObject);
    String filePath = MobiAuditBaseApplication.getStorageRoot()
        + "/" + profileId + "/" + surveyId + "/" + "surveyAttachmentsKeys.txt";
    // false overwrites the whole file rather than appending.
    FileUtils.writeFileText(filePath, encoded, false);
  }

  private static class SingletonHolder {

    private static final AttachmentStore INSTANCE = new AttachmentStore();
  }
}

/*
 * Read-only content provider that serves files by URI path, while its other operations throw
 * UnsupportedOperationException. openFile sends attachment and thumbnail paths through
 * AttachmentStore to an AttachmentImage, then opens its main or thumbnail file through
 * StorageRouter. Any other path is joined to the external directory, checked with isInside and
 * opened, and any failure there gives null. The mode argument is ignored, so every file opens
 * read-only.
 */
package com.cylara.mobiaudit.survey;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.storage.FileUtils;
import app.storage.StorageRouter;

import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.model.AttachmentStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class LocalFileContentProvider extends ContentProvider {

    public LocalFileContentProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Expects attachment or thumbnail followed by address id, question id and image id; fewer
        // segments make get throw IndexOutOfBoundsException.
        List<String> segments = uri.getPathSegments();
        boolean internalFile;
        String filename;
        if ("attachment".equals(segments.get(0))) {
            String addressId = segments.get(1);
            String questionId = segments.get(2);
            String imageId = segments.get(3);
            AttachmentImage attachmentImage = (AttachmentImage) AttachmentStore.getInstance().loadAttachments(addressId, questionId).get(imageId);
            internalFile = attachmentImage.isInternalFile();
            filename = attachmentImage.getFilename();
        } else if ("thumbnail".equals(segments.get(0))) {
            String addressId = segments.get(1);
            String questionId = segments.get(2);
            String imageId = segments.get(3);
            AttachmentImage attachmentImage = (AttachmentImage) AttachmentStore.getInstance().loadAttachments(addressId, questionId).get(imageId);
            internalFile = attachmentImage.isInternalFile();
            // Same lookup as the attachment branch, but this one takes the thumbnail path instead
            // of the main file name.
            filename = attachmentImage.getThumbnailFilePath();
        } else {
            // any other path is resolved against the external directory
            ParcelFileDescriptor parcelFileDescriptor;
            try {
                String externalDir = String.valueOf(FileUtils.getExternalDir());
                // uri.getPath() starts with a slash, so the result reads as a path under the
                // directory until any .. segments are resolved.
                File requested = new File(externalDir + uri.getPath());
                // Canonical paths resolve .. and symbolic links, so a path that escapes the
                // external directory is refused here.
                if (!isInside(new File(externalDir), requested)) {
                    throw new FileNotFoundException(uri.getPath());
                }
                parcelFileDescriptor =
                        ParcelFileDescriptor.open(requested,
                                ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // Any failure, whether the refusal above or a missing file, is printed and turned
                // into a null return instead of propagating.
                e.printStackTrace();
                parcelFileDescriptor = null;
            }
            return parcelFileDescriptor;
        }
        // Attachment and thumbnail files skip the external-directory check, and a missing file
        // here throws FileNotFoundException to the caller.
        return ParcelFileDescriptor.open(StorageRouter.fileFor(internalFile, filename), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * True when file is base itself or lies under it; the trailing separator stops a sibling such
     * as /data/ext2 from matching base /data/ext.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

}

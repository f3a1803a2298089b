/*
 * Routes file paths to one of two places, chosen per call by the internal flag. Internal paths go
 * through InternalFiles to the app-private files directory. Other paths go through FileUtils to a
 * storage-root subfolder of the external directory.
 */
package app.storage;

import com.cylara.mobiaudit.MobiAuditBaseApplication;

import java.io.File;

public class StorageRouter {

	/**
	 * Ensures the parent directory of the specified path exists. Decides whether the method 
	 * will use internal or external directory.
	 * 
	 * @param internal
	 * @param dirPath
	 * @return true on success, false on failure
	 */
	public static boolean ensureDir(boolean internal, String dirPath) {
		// The path is passed to ensureParentDir, so its last segment counts as a file name. For
		// example, "a/b" creates only "a", while "a/b/" creates "a/b".
		boolean success;
		if (internal) {
			success = InternalFiles.ensureParentDir(dirPath);
		} else {
			success = FileUtils.ensureParentDir(MobiAuditBaseApplication.getStorageRoot() + "/" + dirPath);
		}
		return success;
	}

	public static File fileFor(boolean internal, String relPath) {
		if(internal) {
			return new File( InternalFiles.getFilesDirPath() + "/" + relPath);
		} else {
			return new File(FileUtils.getExternalDir(),MobiAuditBaseApplication.getStorageRoot() + "/" + relPath);
		}
	}
	
	public static String readString(boolean internal,String relPath) {
		if(internal) {
			return InternalFiles.readFileText(relPath);
		} else {
			// Here the storage root and relPath are joined with no separator, and writeString does
			// the same. ensureDir and fileFor, by contrast, insert "/".
			return FileUtils.readFileText(MobiAuditBaseApplication.getStorageRoot() + relPath);
		}
	}
	
	public static int writeString(boolean internal,String relPath,String s,boolean append) {
		if(internal) {
			return InternalFiles.writeFileText(relPath, s, append);
		} else {
			return FileUtils.writeFileText(MobiAuditBaseApplication.getStorageRoot() + relPath, s, append);
		}
	}
	
}

/*
 * Mirrors part of FileUtils for the app-private files directory. Paths are resolved against
 * getFilesDir, parent directories are created before writes, and writeFileText returns 0 on
 * success and -1 on failure.
 */
package app.storage;

import com.cylara.mobiaudit.MobiAuditBaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import fileio.FileCopier;
import fileio.StreamUtil;

public class InternalFiles {

	public static boolean ensureParentDir(String filePath) {
		
		// When filePath has no '/', the substring is empty and the files directory itself is
		// checked. For "x/y.txt", the directory "<files>/x" is checked.
		String dirPath = getFilesDirPath() + "/" + filePath.substring(0,Math.max(0,filePath.lastIndexOf('/')));
		File dirFile = new File(dirPath);
		// We'll do the check for the existance, otherwise there'll be too much error
		// handling (mkdirs() returns false when the dir already exists).
		if (! dirFile.exists()) {
			return dirFile.mkdirs();
		} else {
			return true;
		}
	}
	
	public static void deleteFile(String relFileName) {
		File file = new File(getFilesDirPath(),relFileName);
		FileCopier.deleteTree(file);
	}
	
	public static String getFilesDirPath() {
		File file = MobiAuditBaseApplication.getAppContext().getFilesDir();
		return file.getPath();
	}
	
	public static String readFileText(String fname) {
		String text = null;
		try {
			File file = new File(getFilesDirPath(),fname);
			text = StreamUtil.readString(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			text = null;
		} catch (IOException e) {
			// Unlike FileUtils.readFileText, an I/O error other than a missing file also returns
			// null here, not an empty string.
			e.printStackTrace();
		}
		return text;
	}
	
	public static int writeFileText(String fName,String text,boolean append) {
		if (! ensureParentDir(fName)) {
			return -1;
		}
		try {
			File file = new File(getFilesDirPath(),fName);
			FileOutputStream out = new FileOutputStream(file,append);
			StreamUtil.writeString(text, out);
			out.flush();
			out.close();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
}

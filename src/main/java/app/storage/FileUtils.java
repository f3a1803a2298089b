/*
 * Wraps java.io file operations on paths relative to the app's external files area. Most failures
 * are turned into null, -1 or an empty string rather than exceptions. Write paths call
 * ensureParentDir first so that intermediate folders exist. writeFileAtomically is the exception:
 * it writes to a side file and verifies it by reading it back. It then renames it over the target,
 * retries up to three times, and reports failure through StorageException.
 */
package app.storage;

import android.content.Context;

import com.cylara.mobiaudit.MobiAuditBaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

import fileio.FileCopier;
import fileio.StreamUtil;
import errors.StorageWriteException;
import errors.StorageException;

public class FileUtils {

	// Note: All files are stored relative to the directory returned by getExternalDir().

	/**
	 * Ensures that the specified filepath exists (relative to the external directory).
	 * The method creates any missing directories
	 * in the specified filePath. Note that the given path must end with a filename otherwise
	 * that last string will be considered a directory name.
	 * 
	 * @param filePath
	 * @return true on success,false on failure
	 */
	public static boolean ensureParentDir(String filePath) {
		// Math.max stops a path with no '/' from calling substring(0,-1). For example, "log.txt"
		// gives "" (the external directory itself), while "a/b/c.txt" gives "a/b".
		String dirPath = filePath.substring(0,Math.max(0,filePath.lastIndexOf('/')));
		File dirFile = new File(getExternalDir(),dirPath);
		// We'll do the check for the existance, otherwise there'll be too much error
		// handling (mkdirs() returns false when the dir already exists).
		if (! dirFile.exists()) {
			return dirFile.mkdirs();
		} else {
			return true;
		}
	}

	public static void deleteFile(String fileName) {
		File file = new File(getExternalDir(),fileName);
		if (file.exists()) {
			file.delete();
		}
	}
	
	public static void deleteRecursively(String fileName) {
		File file = new File(getExternalDir(),fileName);
		FileCopier.deleteTree(file);
	}
	
	/**
	 * Checks if the specified file exists.
	 * @param fileName
	 * @return
	 */
	public static boolean fileExists(String fileName) {
		File file = new File(getExternalDir(),fileName);
		return file.exists();
	}
	
	/**
	 * Returns the directory where the class is storing files.
	 * @return
	 */
	public static File getExternalDir() {
		Context context = MobiAuditBaseApplication.getAppContext();
		/*
		 *  When the external files directory is named "files",
		 *  go up one level.
		 */
		File file = context.getExternalFilesDir(null);
		// getExternalFilesDir can return null when shared storage is unavailable, and that null is
		// passed straight back to callers.
		if (file != null && "files".equals(file.getName())) {
			return file.getParentFile();
		} else {
			return file;
		}
	}
	
	/**
	 * @param path
	 * @return
	 */
	public static long getFileLength(String path) {
		// Unlike the rest of the class, path is used as given and is not resolved under
		// getExternalDir. File.length gives 0 for a missing file.
		File file = new File(path);
		return file.length();
	}

	/**
	 * Read an entire text file contents.
	 * 
	 * @param fname
	 * @return
	 */
	public static String readFileText(String fname) {
		// There are three outcomes: the file's text, null when the file does not exist, or an
		// empty string after any other I/O error.
		String text = null;
		try {
			File file = new File(getExternalDir(),fname);
			text = StreamUtil.readString(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			text = null;
		} catch (IOException e) {
			e.printStackTrace();
			text = "";
		}
		return text;
	}

	/**
	 * Opens a file for input. It returns null in case of the file not found.
	 * 
	 * @param fileName
	 * @return
	 */
	public static FileInputStream openFileInput(String fileName) {
		try {
			File file = new File(getExternalDir(),fileName);
			return new FileInputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * FileReader decodes with the platform default charset. Any failure returns null.
	 */
	public static FileReader openFileReader(String fileName) {		
		try {
			File file = new File(getExternalDir(),fileName);
			return new FileReader(file);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Read an entire binary file contents.
	 * 
	 * @param fileName
	 * @return
	 */
	public static byte[] readFileBytes(String fileName) {
		byte[] bytes = null;
		try {
			File file = new File(getExternalDir(),fileName);
			bytes = StreamUtil.readBytes(new
					FileInputStream(file));
		} catch (FileNotFoundException e) {
			// A missing file and an I/O error both give null, so callers cannot tell them apart.
			bytes = null;
		} catch (IOException e) {
			bytes = null;
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Write file to disk. Returns 0 on success, -1 on failure.
	 *
	 * @param fName
	 * @param text
	 * @param append
	 * @return
	 */
	public static int writeFileText(String fName, String text, boolean append) {
		if (! ensureParentDir(fName)) {
			return -1;
		}
		try {
			File file = new File(getExternalDir(),fName);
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

	/**
	 * Open a file for output. Supports appending. Returns null upon failure.
	 * 
	 * @param fName
	 * @param append
	 * @return
	 */
	public static FileOutputStream openFileOutput(String fName, boolean append) {
		// The caller owns the returned stream and must close it.
		if (! ensureParentDir(fName)) {
			return null;
		}
		try {
			File file = new File(getExternalDir(),fName);
			return new FileOutputStream(file,append);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Should only be used with small files.
	 * @param path
	 * @param contents
	 */
	public static void writeFileAtomically(String path,byte[] contents) {
		// The side file sits next to the target as path + ".tmp", so both are in the same
		// directory for the rename.
		String tempPath = path + ".tmp";
		boolean success = false;
		StorageException caughtException = null;
		try {
			// Make sure we can write the file.
			if (! FileUtils.ensureParentDir(path)) {
				throw new StorageException("Directory could not be created!");
			}
		} catch (Exception e) {
			throw new StorageException("Directory could not be created! Exception caught.", e);
		}
		// Each attempt rewrites the side file from scratch with append set to false, so a partial
		// write from an earlier attempt is overwritten.
		for(int tries = 0;tries<3;tries++) {
			try {
				File tempFile = new File(getExternalDir(),tempPath);
				FileOutputStream out = new FileOutputStream(tempFile,false);
				out.write(contents);
				out.flush();
				out.close();
				// Verify data just saved
				byte[] data2 = readFileBytes(tempPath);
				boolean same = Arrays.equals(contents, data2);
				if (! same) {
					throw new StorageException("File content is not equal to the data.");
				}
				// Success!
				File file1 = new File(getExternalDir(),path);
				// The old target is deleted first because File.renameTo's behaviour with an
				// existing destination depends on the platform.
				file1.delete();
				if (! tempFile.renameTo(file1)) {
					throw new StorageException("Temporary file could not be renamed.");
				}
				success = true;
				break;
			} catch (Exception e) {
				// Let's try again!
				if(e instanceof StorageException) {
					// Only the latest failure is kept. Other exceptions are wrapped so that what
					// gets thrown is always a StorageException.
					caughtException = (StorageException) e;
				} else {
					caughtException = new StorageException("Exception caught",e);
				}
				continue;
			}
		}
		// After three failed attempts the last recorded failure is thrown. StorageException is
		// thrown without a throws clause, so it is unchecked.
		if (! success) {
			throw caughtException;
		}
		// The file is already in place here, yet StorageWriteException is still thrown. Callers
		// must tell it apart from the plain StorageException of a total failure.
		if(caughtException != null) {
			// The write succeeded only after an earlier attempt failed.
			throw new StorageWriteException(caughtException);
		}
	}


	public static File getRootDir() {
		return getExternalDir();
	}

	public static FileInputStream openInputStream(String fileName) {
		return openFileInput(fileName);
	}
}

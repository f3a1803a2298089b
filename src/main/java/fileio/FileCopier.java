/*
 * Provides a recursive delete and a stream-to-file copy; copyFile only opens the source and reuses
 * the stream copy.
 */
package fileio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File copy and delete helpers. */
public class FileCopier {

    /** Deletes a file, or a directory with everything in it. A missing file is no error. */
    public static void deleteTree(File file) {
        // listFiles returns null for a plain or missing file, so the recursion ends there and only
        // the delete runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Writes the stream to the file, creating its directory; closes the stream. */
    public static void copyStreamToFile(InputStream in, File target) throws IOException {
        File dir = target.getParentFile();
        if (dir != null) {
            // The mkdirs result is not checked; if the directory cannot be made, the
            // FileOutputStream below throws.
            dir.mkdirs();
        }
        OutputStream out = new FileOutputStream(target);
        try {
            StreamUtil.copy(in, out);
        } finally {
            // The input is closed first and then the output, even when the copy throws, so callers
            // never close either stream.
            StreamUtil.close(in);
            out.close();
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        copyStreamToFile(new FileInputStream(source), target);
    }
}

/*
 * Reads whole streams into bytes or UTF-8 text, writes text as UTF-8, and closes streams without
 * raising errors. readString and readFully both go through readBytes. readBytes drains the input
 * into an in-memory buffer through copy and then closes it. writeString flushes before it closes.
 * Only copy leaves its streams open, which is why the other methods can build on it.
 */
package fileio;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Stream reading and writing. Every method but {@link #copy} closes the stream it is given. */
public class StreamUtil {

    /**
     * The finally closes the input even when copy throws, so the caller must not use the stream
     * again after this call, whatever the outcome.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            close(in);
        }
    }

    /** Copies the rest of the stream to out; closes neither. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Only the first n bytes of the buffer are new on each pass. Writing the whole buffer
        // would repeat stale bytes left by an earlier, longer read.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** Reads the whole stream as UTF-8 text. */
    public static String readString(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    /** The same as {@link #readString(InputStream)}. */
    public static String readFully(InputStream in) throws IOException {
        return readString(in);
    }

    /** Writes the text as UTF-8. */
    public static void writeString(String text, OutputStream out) throws IOException {
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } finally {
            close(out);
        }
    }

    /**
     * Null is ignored and an IOException from close is swallowed, so this can run in a finally
     * without hiding the exception that led there.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing left to do with a stream that cannot be closed
        }
    }
}

/*
 * Passes each write through to the wrapped stream, then reports its byte count to a hook that
 * subclasses override.
 */
package streams;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Reports the number of bytes of each write to {@link #onBytesWritten(int)}. */
public class ByteCountingOutputStream extends FilterOutputStream {
    public ByteCountingOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        // The count is reported only after the write succeeds. A write that throws reports
        // nothing.
        onBytesWritten(1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Without this override, FilterOutputStream would send an array one byte at a time through
        // write(int). That is slower and would report each byte separately.
        out.write(b, off, len);
        onBytesWritten(len);
    }

    /** Called after each write with the number of bytes written. */
    protected void onBytesWritten(int count) {
    }
}

/*
 * Lets more objects be written after those already in a stream, so that one ObjectInputStream can
 * read old and new objects as a single stream.
 */
package serialization;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** An ObjectOutputStream that appends to a stream already holding a header: it writes none of its own. */
public class AppendingObjectOutputStream extends ObjectOutputStream {
    public AppendingObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    @Override
    protected void writeStreamHeader() throws IOException {
        // reset() writes a reset marker where the header would go, and a reader of the joined
        // stream accepts that marker.
        reset();
    }
}

/*
 * Wraps a StorageException and reuses its message, so both report the same text.
 */
package errors;

/** A file was written after a failed attempt; the cause tells what failed first. */
public class StorageWriteException extends RuntimeException {
    public StorageWriteException(StorageException cause) {
        super(cause.getMessage(), cause);
    }
}

/*
 * Unchecked, so write failures propagate without throws clauses; the second constructor keeps the
 * underlying cause.
 */
package errors;

/** A file could not be written. */
public class StorageException extends RuntimeException {
    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}

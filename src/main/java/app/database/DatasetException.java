/*
 * Unchecked exception for dataset errors, carrying a message and, optionally, the cause.
 */
package app.database;

public class DatasetException extends RuntimeException {
    public DatasetException(String s) {
        super(s);
    }

    public DatasetException(String s, Throwable throwable) {
        super(s, throwable);
    }
}

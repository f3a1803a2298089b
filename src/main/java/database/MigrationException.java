package database;

// Exception to represent issues encountered during migration
public class MigrationException extends RuntimeException {
    /**
     * Unchecked, so openers need not declare it; the cause is the later failure.
     */
    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}

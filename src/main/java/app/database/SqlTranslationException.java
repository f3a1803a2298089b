/*
 * Unchecked error signalling that an expression cannot be translated into SQL.
 */
package app.database;

public class SqlTranslationException extends RuntimeException {

    public SqlTranslationException(String message) {
        super(message);
    }
}

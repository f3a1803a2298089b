/*
 * Checked exception for a response that arrived with no body; the message joins status code and
 * text, and getStatusCode returns the code alone.
 */
package app.auth;

/** The server answered with an empty body. */
public class EmptyResponseException extends Exception {
    private final int statusCode;

    public EmptyResponseException(int statusCode, String statusMessage) {
        super("Empty response: " + statusCode + " " + statusMessage);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

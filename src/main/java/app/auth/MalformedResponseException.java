/*
 * Unchecked exception whose message is a fixed prefix followed by the unreadable response body.
 */
package app.auth;

/** The server's answer could not be read. */
public class MalformedResponseException extends RuntimeException {
    public MalformedResponseException(String body) {
        super("Malformed response: " + body);
    }
}

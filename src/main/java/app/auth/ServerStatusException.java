/*
 * Checked exception for a non-ok server status; the message holds status and body, and getStatus
 * returns only the status.
 */
package app.auth;

/** The server answered with a status other than "ok". */
public class ServerStatusException extends Exception {
    private final String status;

    public ServerStatusException(String status, String body) {
        super("Server status " + status + ": " + body);
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}

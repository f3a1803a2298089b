package webbridge;

import bridge.BridgeError;

/** Thrown if the server could not be reached or its response did not reach the client. */
class ServerUnreachableException extends BridgeError {

    public ServerUnreachableException() {
        this(null);
    }

    public ServerUnreachableException(Exception cause) {
        super("ERROR_SERVER_UNREACHABLE", "The request could not reach the server or the responce didn't reach the client.");
        // A null cause leaves the cause unset, which is how the no-argument constructor is built.
        if (cause != null) {
            initCause(cause);
        }
    }
}

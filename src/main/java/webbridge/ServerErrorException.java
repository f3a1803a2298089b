package webbridge;

import bridge.BridgeError;

/** Exception thrown if the server reported an HTTP error other than an authentication failure. */
class ServerErrorException extends BridgeError {

    public ServerErrorException(int statusCode, String statusText) {
        // For example, 500 and "Boom" give the message "Error 500 Boom". Both values are also kept
        // as separate details.
        super("ERROR_SERVER_ERROR", "Error " + statusCode + " " + statusText);
        addIntDetail("statusCode", statusCode);
        addStringDetail("statusText", statusText);
    }
}

package webbridge;

import bridge.BridgeError;

/**
 * This exception is thrown if the parameters have the wrong type or format,
 * for example if the URL does not start with https:// or the HTTP method is unsupported.
 */
public class InvalidParametersException extends BridgeError {
    /**
     * Creates a new InvalidParametersException
     * @param description Description of the exception.
     */
    public InvalidParametersException(String description) {
        super("ERROR_INVALID_PARAMETERS", description);
    }

    /**
     * Creates a new InvalidParametersException with a cause exception and description.
     * @param description Description of the exception
     * @param cause Causing exception.
     */
    public InvalidParametersException(String description, Exception cause) {
        // Delegating keeps the error code ERROR_INVALID_PARAMETERS. Only the description and the
        // cause vary.
        this(description);
        this.initCause(cause);
    }
}

/*
 * A BridgeError with a fixed code and message, carrying no other data.
 */
package errors;

import bridge.BridgeError;

/** A bridge call needs an active profile and there is none. */
public class NoActiveProfileError extends BridgeError {
    public NoActiveProfileError() {
        super("ERROR_NO_ACTIVE_PROFILE", "No active profile");
    }
}

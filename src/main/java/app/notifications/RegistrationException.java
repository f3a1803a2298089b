/*
 * Bridge error reported when push registration fails, optionally carrying the underlying exception
 * as its cause.
 */
package app.notifications;

import bridge.BridgeError;

public class RegistrationException extends BridgeError {
	public RegistrationException() {
		super("ERROR_REGISTRATION_FAILED", "ERROR_REGISTRATION_FAILED");
	}

	public RegistrationException(Exception e) {
		this();
		initCause(e);
	}
}

/*
 * Unchecked, with a fixed message that never includes the refused name.
 */
package com.cylara.mobiaudit.survey;

/** Thrown by InvalidFilenameChecker for a file name it refuses. */
public class InvalidFilenameException extends IllegalArgumentException {
	public InvalidFilenameException() {
		super("Invalid attachment file name");
	}
}

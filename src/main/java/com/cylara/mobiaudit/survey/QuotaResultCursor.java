package com.cylara.mobiaudit.survey;

/** Thrown by InvalidFilenameChecker for a file name it refuses. */
public class QuotaResultCursor extends IllegalArgumentException {
	public QuotaResultCursor() {
		super("Invalid attachment file name");
	}
}

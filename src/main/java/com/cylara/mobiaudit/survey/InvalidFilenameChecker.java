package com.cylara.mobiaudit.survey;

import androidx.appcompat.app.AppCompatActivity;

import dialogs.MessageDialog;
import app.i18n.LocalizationManager;

/**
 * Checks filenames for invalid characters. An invalid filename is flagged and reported by an
 * exception; the error dialog is shown later by clearError().
 */
public class InvalidFilenameChecker {

	private final AppCompatActivity activity;
	private boolean hasError;

	public InvalidFilenameChecker(AppCompatActivity activity) {
		this.activity = activity;
	}

	private String localize(String sourceString) {
		return LocalizationManager.getInstance().getStringOrFallback(sourceString);
	}

	/**
	 * Returns true if the given filename starts with a space or contains invalid characters
	 */
	public static boolean isInvalidFilename(String destinationFileName) {
		// Null counts as valid. Only a leading space is rejected; trailing spaces pass. For
		// example " a.jpg" and "a:b.jpg" are invalid, while "a b.jpg" is valid.
		return (destinationFileName != null && (destinationFileName.startsWith(" ")
				|| destinationFileName.contains("\\")
				|| destinationFileName.contains("/")
				|| destinationFileName.contains(":")
				|| destinationFileName.contains("?")
				|| destinationFileName.contains("\'")
				|| destinationFileName.contains("\"")
				|| destinationFileName.contains("<")
				|| destinationFileName.contains(">")
				|| destinationFileName.contains("|")
				|| destinationFileName.contains("*")));
	}

	/**
	 * Shows a dialog describing the problem.
	 */
	private void showInvalidFilenameDialog() {
		MessageDialog dialog = MessageDialog.create();
		dialog.setTitle(localize("R.string.title_error"));
		dialog.setMessage(localize("ma_attachment_invalid_filename"));
		dialog.setOkButton(localize("ma_button_ok"));
		dialog.show(activity.getSupportFragmentManager(), "InvalidFilename");
	}


	/**
	 * Shows the error dialog if a previous check flagged an invalid filename, and resets the flag.
	 */
	public void clearError() {
		if (hasError) {
			hasError = false;
			showInvalidFilenameDialog();
		}
	}

	/**
	 * Flags the error and throws if the given filename is invalid.
	 */
	public void checkFilename(String fileName) {
		// The flag is set before throwing, so a caller that catches the exception can later show
		// the dialog through clearError. Repeated failures before that show only one dialog.
		if (isInvalidFilename(fileName)) {
			hasError = true;
			throw new InvalidFilenameException();
		}
	}


}

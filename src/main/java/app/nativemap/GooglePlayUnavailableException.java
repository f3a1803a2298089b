/*
 * Checked exception whose message carries the given connection result code; only code in this
 * package can construct it.
 */
package app.nativemap;

/**
 * Sent to the page by display when Google Play services are not available; the message carries
 * the ConnectionResult code.
 */
class GooglePlayUnavailableException extends Exception {
  GooglePlayUnavailableException(int connectionResult) {
    super("Google Play services unavailable: " + connectionResult);
  }
}

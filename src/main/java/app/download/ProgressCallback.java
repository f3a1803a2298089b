/*
 * Callback interface that receives the bytes done so far and the total expected for a transfer.
 */
package app.download;

/** Told how many of the expected bytes have been transferred. */
public interface ProgressCallback {
    void onProgress(long done, long total);
}

/*
 * Wraps an output stream. For each write that ByteCountingOutputStream counts, it adds the count
 * to a running total and reports that total against totalBytes to the callback.
 */
package app.storage;

import java.io.OutputStream;

import app.download.ProgressCallback;
import streams.ByteCountingOutputStream;

public class ProgressOutputStream extends ByteCountingOutputStream {

	long bytesWritten = 0;
	long totalBytes;
	private ProgressCallback listener;
	
	public ProgressOutputStream(long totalBytes,OutputStream out,ProgressCallback listener) {
		super(out);
		this.totalBytes = totalBytes;
		this.listener = listener;
	}
	
	@Override
	protected void onBytesWritten(int count) {
		super.onBytesWritten(count);
		bytesWritten += count;
		// A totalBytes of zero or less means the size is unknown, so no progress is reported.
		if(totalBytes>0) {
			listener.onProgress(bytesWritten, totalBytes);
		}
	}
	
}

// Stand-in for the Microsoft Live SDK for Android (com.microsoft.live).
package com.microsoft.live;

public interface LiveUploadOperationListener {

	void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation);

	void onUploadCompleted(LiveOperation operation);

	void onUploadFailed(LiveOperationException exception, LiveOperation operation);
}

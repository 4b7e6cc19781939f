/*
 * Plain holder pairing a download's progress text with the path of the downloaded file; both start
 * null and are set without checks.
 */
package com.renrivo.android.chatapp.data;

public class AttachmentLoaderResponse {

	private String downloadProgress;
	private String downloadFilePath;

	public String getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(String downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	public String getDownloadFilePath() {
		return downloadFilePath;
	}

	public void setDownloadFilePath(String downloadFilePath) {
		this.downloadFilePath = downloadFilePath;
	}
}

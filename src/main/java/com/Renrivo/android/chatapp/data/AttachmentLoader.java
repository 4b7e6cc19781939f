/*
 * Downloads a chat attachment and writes its bytes into an "attachments" folder under the app's
 * external files directory. loadAttachment wraps the work in an rx Single. It fetches the response
 * through AttachmentsOverviewManager, takes the extension from the attachment name, and hands the
 * body stream to saveAttachmentInputStream. That method picks a free file name via getDownloadFile
 * and copies the stream into it. Failures come back as returned values rather than thrown
 * exceptions, and the Single turns them into onError.
 */
package com.renrivo.android.chatapp.data;

import android.content.Context;
import android.os.Environment;

import com.renrivo.android.chat.db.model.Attachment;
import com.renrivo.android.chat.shared.App;
import com.renrivo.android.chatapp.manager.AttachmentsOverviewManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.Response;

import rx.Single;
import rx.SingleSubscriber;

public class AttachmentLoader {

	/**
	 * Computed once when the class loads; if getAppPath finds no external files directory it
	 * yields "", so the folder becomes "/attachments/".
	 */
	private static final String m_downloadPath = getAppPath(App.getContext()) + "/attachments/";

	/**
	 * Creates the folder on first use; returns null only when it is missing and mkdirs fails.
	 */
	private static String getDownloadDir() {
		File dir = new File(m_downloadPath);

		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				return null;
			}
		}

		return dir.getAbsolutePath();
	}

	/**
	 * Builds DOC-<year><month><day>-DS plus a four-digit counter: ext "pdf" gives
	 * DOC-<date>-DS0000.pdf, or DS0001.pdf if that one exists. A non-null namePrefix replaces the
	 * whole date prefix. Returns null if the file cannot be created. On an exception it returns
	 * the File built so far, which is null if the exception came before the name was chosen.
	 */
	public static File getDownloadFile(String downloadDir, String ext, String namePrefix) {
		File file = null;

		try {
			Calendar cal = Calendar.getInstance(Locale.getDefault());

			// Calendar.MONTH is zero-based, hence the +1, and %02d pads the value, so March
			// becomes "03".
			String datePart = String.format("%s%s%s",
					cal.get(Calendar.YEAR),
					String.format(Locale.getDefault(), "%02d", cal.get(Calendar.MONTH) + 1),
					String.format(Locale.getDefault(), "%02d", cal.get(Calendar.DATE)));

			String filePrefix = "DOC-" + datePart + "-DS";

			if (namePrefix != null)
				filePrefix = namePrefix;

			int num = 0;
			// Stops at the first unused number; the count ends at 10000, which is then used
			// without a check and formats as five digits.
			while (num < 10000 && new File(downloadDir, filePrefix + String.format(Locale.getDefault(), "%04d", num) + (ext != null ? "." + ext : "")).exists()) {
				num++;
			}
			file = new File(downloadDir, filePrefix + String.format(Locale.getDefault(), "%04d", num) + (ext != null ? "." + ext : ""));

			if (!file.exists() && !file.createNewFile()) {
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return file;
	}

	/**
	 * The work runs only when the Single is subscribed, on whatever thread the subscriber chain
	 * supplies, and emits the saved file's absolute path.
	 */
	public static Single<String> loadAttachment(final Attachment attachment) {
		return Single.create(new Single.OnSubscribe<String>() {
			@Override
			public void call(SingleSubscriber<? super String> singleSubscriber) {
				String attachmentID = attachment.getID();
				String attachmentName = attachment.getName();
				String attachmentExtension = null;
				// The extension is the text after the last dot: "report.v2.pdf" gives "pdf", while
				// "README" gives null and the saved file gets no extension.
				if (attachmentName.lastIndexOf(".") != -1) attachmentExtension = attachmentName.substring(attachmentName.lastIndexOf(".") + 1);

				// A null response becomes an AttachmentDownloadException with no message.
				Response attachmentResponse = AttachmentsOverviewManager.getINSTANCE().getAttachment(attachmentID);

				if (attachmentResponse != null) {
					try {
						Object result = saveAttachmentInputStream(attachmentResponse.body().byteStream(), attachmentExtension, null);

						// saveAttachmentInputStream returns either a File or a Throwable, so the
						// type of the result decides between success and error.
						if (result instanceof File) {
							singleSubscriber.onSuccess(((File) result).getAbsolutePath());
						} else {
							singleSubscriber.onError((Throwable) result);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						singleSubscriber.onError(ex);
					}
				} else {
					singleSubscriber.onError(new AttachmentDownloadException());
				}
			}
		});
	}

	/**
	 * Saves attachment input stream to external storage
	 */
	public static Object saveAttachmentInputStream(InputStream attachmentStream, String ext, String namePrefix) {
		// Returns a File on success and the IOException on a read or write failure. It returns a
		// message-less AttachmentDownloadException when storage is not mounted, the folder cannot
		// be made, or no file could be created, so callers must check the type.
		AttachmentDownloadException exception = new AttachmentDownloadException();
		File downloadedFile = null;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String downloadDir = getDownloadDir();
			if (downloadDir != null) {
				FileOutputStream fos = null;
				try {
					downloadedFile = getDownloadFile(downloadDir, ext, namePrefix);

					if (downloadedFile != null) {
						fos = new FileOutputStream(downloadedFile);

						// Copies in 1 KB chunks until read returns -1; both streams are closed on
						// success and on IOException.
						byte[] writeBuffer = new byte[1024];
						int len;

						while ((len = attachmentStream.read(writeBuffer)) != -1) {
							fos.write(writeBuffer, 0, len);
						}

						fos.close();
						attachmentStream.close();

						return downloadedFile;
					} else {
						return exception;
					}
				} catch (IOException e) {
					e.printStackTrace();
					try {
						if (fos != null) fos.close();
						attachmentStream.close();
					} catch (IOException closeException) {
						closeException.printStackTrace();
					}
					return e;
				}
			} else {
				return exception;
			}
		} else {
			return exception;
		}
	}

	private static String getAppPath(Context context) {
		File dir = null;

		try {
			dir = context.getExternalFilesDir(null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return (dir != null ? dir.getAbsolutePath() : "");
	}

	/**
	 * Extends Throwable directly, not Exception; getMessage returns null unless a message was set.
	 */
	private static class AttachmentDownloadException extends Throwable {
		private String message;

		public AttachmentDownloadException(String message) {
			this.setMessage(message);
		}

		public AttachmentDownloadException() {

		}

		@Override
		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}
}

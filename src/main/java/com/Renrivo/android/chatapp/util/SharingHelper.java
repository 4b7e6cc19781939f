/*
 * Builds a content URI for a file through the app's FileProvider authority, then grants write
 * permission on it to each app whose activities can handle the given intent, and returns the URI
 * for the caller to attach.
 */
package com.renrivo.android.chatapp.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

public class SharingHelper {

	public static Uri getShareableFileUri(Context context, File file, Intent intent) {
		Uri fileUri = FileProvider.getUriForFile(context, "com.renrivo.android.chatapp.AttachmentFileProvider", file);
		// MATCH_ALL lists every matching activity, not only default ones, and each grant is made
		// to the activity's package.
		List<ResolveInfo> resInfoList = context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_ALL);
		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			context.grantUriPermission(
					packageName,
					fileUri,
					Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		return fileUri;
	}
}

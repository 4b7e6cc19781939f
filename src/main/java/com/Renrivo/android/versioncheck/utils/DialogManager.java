package com.renrivo.android.versioncheck.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;

/**
 * DialogManager implements static methods, that help build and return a wide
 * variety of dialogs.
 */
public class DialogManager
{
	static private final String ok = "Ok";
	/**
	 * Static, so it is shared by every caller. It holds the last dialog shown, and only the UI
	 * thread sets it.
	 */
	static private Dialog m_ShowOnceDialog = null;

	public static Dialog showOkDialog(Activity context, String message, DialogInterface.OnClickListener okListener, boolean bCancelable)
	{
		return show(context, null, message, ok, okListener, bCancelable);
	}

	public static Dialog show(final Activity context, String title, String message, String negativeText, DialogInterface.OnClickListener negativeListener,
			boolean bCancelable)
	{
		return create(context, title, message, negativeText, negativeListener, null, null, bCancelable);
	}
	
	private static Dialog create(final Activity context, String sTitle, String sMessage, String sNegativeText, DialogInterface.OnClickListener negativeListener,
			String sPositiveText, DialogInterface.OnClickListener positiveListener, boolean bCancelable)
	{
		// Build dialog
		final AlertDialog.Builder dialogBuild = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK)
				: new AlertDialog.Builder(context);
		dialogBuild.setCancelable(bCancelable);
		if(!TextUtils.isEmpty(sTitle))
			dialogBuild.setTitle(sTitle);
		dialogBuild.setMessage(sMessage);
		// Set negative button
		if(!TextUtils.isEmpty(sNegativeText))
			dialogBuild.setNegativeButton(sNegativeText, negativeListener);
		// Set positive button
		if(!TextUtils.isEmpty(sPositiveText))
			dialogBuild.setPositiveButton(sPositiveText, positiveListener);
		// A finishing activity cannot show a window. In that case, and for a null context, the
		// dialog created here stays unshown.
		final Dialog dialog = dialogBuild.create();
		if(context != null && !context.isFinishing())
		{
			// Show on the UI thread, only if no dialog is showing yet
			context.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Checked on the UI thread so at most one dialog from this class is visible at
					// a time. A request made while one shows is dropped.
					if(m_ShowOnceDialog == null || !m_ShowOnceDialog.isShowing())
					{
						m_ShowOnceDialog = dialog;
						dialog.show();
					}
				}
			});
		}
		// Called on the UI thread, the runnable has already run and the shown dialog is returned.
		// Called from another thread, the dialog the runnable is to show is returned.
		if(m_ShowOnceDialog == null || !m_ShowOnceDialog.isShowing())
			return dialog;
		return m_ShowOnceDialog;
	}
}

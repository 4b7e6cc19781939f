package com.renrivo.android.chatapp.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

/**
 * Custom Dialog to enable timeout after elapsed time
 */
public class OperationDialog extends ProgressDialog {

	private final String TAG = OperationDialog.class.getName();
	private int displayTimeout = 0;
	private boolean timeoutPending = false;
	private Handler timeoutHandler = new Handler();
	/**
	 * Auto-cancels the dialog once displayTimeout milliseconds have passed after show(). An
	 * IllegalArgumentException from cancel() is only logged.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			setTimeoutPending(false);
			OperationDialog dialog = getInstance();
			if (dialog.isShowing()) {

				try {
					dialog.cancel();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
	};

	public OperationDialog(Context context) {
		super(context);
	}

	public void setDisplayTimeout(int timeout) {
		displayTimeout = timeout;
	}

	public int getDisplayTimeout() {
		return displayTimeout;
	}

	public boolean isTimeoutPending() {
		return timeoutPending;
	}

	public void setTimeoutPending(boolean pending) {
		timeoutPending = pending;
	}

	/**
	 * A timeout of zero or less means the dialog never auto-cancels. Each call with a positive
	 * timeout replaces the pending delayed cancel with a new one.
	 */
	@Override
	public void show() {
		super.show();
		if (getDisplayTimeout() > 0) {
			setTimeoutPending(true);
			timeoutHandler.removeCallbacks(timeoutRunnable);
			timeoutHandler.postDelayed(timeoutRunnable, displayTimeout);
		}
	}

	public OperationDialog getInstance() {
		return this;
	}
}

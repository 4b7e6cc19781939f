/*
 * Static helpers that build and show standard dialogs on an Activity and return them, so the
 * caller can dismiss them later. All three are non-cancelable: an OK dialog, a plain progress
 * dialog, and an OperationDialog given a display timeout.
 */
package com.renrivo.android.chatapp.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.ui.OperationDialog;

/**
 * Manager um Standard Dialoge anzuzeigen können
 *
 */
public class DialogManager
{
    /**
     * The OK button's listener is empty; the AlertDialog closes itself when the button is pressed.
     * The dialog is non-cancelable, so that button is the only way the user can close it.
     */
    public static AlertDialog showOKDialog(final Activity activity, String message)
    {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        // set dialog message
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.dialog_ok_button),new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int id)
                    {

                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

        return alertDialog;
    }

    /**
     * Stellt einen Progress Dialog da
     */
    public static ProgressDialog showWaitcursorDialog(Activity activity, String message)
    {
        // Not cancelable, so the caller must dismiss the returned dialog when the work ends.
        final ProgressDialog waitcursorDialog = new ProgressDialog(activity);
        waitcursorDialog.setCancelable(false);
        waitcursorDialog.setProgress(0);

        // An empty or null message leaves the dialog with no message text.
        if(!TextUtils.isEmpty(message))
        {
            waitcursorDialog.setMessage(message);
        }

        waitcursorDialog.show();

        return waitcursorDialog;
    }

    /**
     * Stellt einen Progress Dialog dar, der nach einem Timeout schließt
     * @param millisUntilFinished   Zeit bis er schließt
     */
    public static OperationDialog showWaitcursorDialog(Activity activity, String message, int millisUntilFinished)
    {
        final OperationDialog waitcursorDialog = new OperationDialog(activity);
        waitcursorDialog.setCancelable(false);
        waitcursorDialog.setProgress(0);
        // The timeout in milliseconds is handed to OperationDialog unchanged.
        waitcursorDialog.setDisplayTimeout(millisUntilFinished);

        if(!TextUtils.isEmpty(message))
        {
            waitcursorDialog.setMessage(message);
        }

        waitcursorDialog.show();

        return waitcursorDialog;
    }


}

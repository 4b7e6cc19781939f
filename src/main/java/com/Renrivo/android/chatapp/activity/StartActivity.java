/*
 * Gate screen that checks the storage-write and contact-read permissions before opening
 * OverviewActivity. When both are granted, onCreate opens the overview at once. Otherwise it
 * starts the system permission dialog and returns, and onRequestPermissionsResult repeats the same
 * steps only if every result is a grant; if not, it shows a toast and finishes. openOverview
 * forwards a notification's conversation id to the overview and finishes this activity. The static
 * context is set only after the permissions pass.
 */
package com.renrivo.android.chatapp.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.manager.LogManager;
import com.renrivo.utilities.logger.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The Android start activity that requests the needed permissions and opens the overview.
 */
public class StartActivity extends Activity {

    /**
     * Action a notification intent must carry, compared ignoring case, for its conversation id to
     * be forwarded.
     */
    public static final String INTENT_ACTION_NOTI = "INTENT_ACTION_NOTI";
    /**
     * Request code passed to requestPermissions and checked in the result callback; results for
     * any other code end in the denial branch.
     */
    public static final Integer PERMISSIONS_REQUEST = 1;
    /**
     * Assigned once all permissions are granted, in onCreate or after the permission dialog.
     */
    private static Context context;

    // ---------------------------------------------------------------------------------------------
    // # Interfaces/Abstract-Classes impl. (Activity)
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!requestFsPermissions())
            return;

        Log.flush();

        openOverview();
        context = this;
        LogManager.getINSTANCE(this);
    }

    /**
     * Returns null until a run of this activity has passed the permission check.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Returns true only when every listed permission is already granted. Otherwise it requests
     * just the missing ones and returns false, leaving the rest of startup to
     * onRequestPermissionsResult. For example, with contacts granted and storage not, only
     * WRITE_EXTERNAL_STORAGE is requested.
     */
    private boolean requestFsPermissions() {
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS
        };

        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

                permissionList.add(permission);
            }
        }

        if (permissionList.size() == 0) {
            // all needed permissions granted
            return true;
        }

        // copy permissions not granted and start permission dialog
        String[] requiredPermissions = new String[permissionList.size()];
        permissionList.toArray(requiredPermissions);
        try {
            // If the request throws, the exception is printed and the method still returns false,
            // so startup waits for a result callback.
            ActivityCompat.requestPermissions(this, requiredPermissions, PERMISSIONS_REQUEST);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as in an interrupted request, counts as a denial.
        if (requestCode == PERMISSIONS_REQUEST && grantResults.length > 0) {
            // A single denial aborts.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // permissions denied
                    Toast.makeText(this, R.string.DIALOG_PERMISSION_FS_DENIED, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }

            Log.flush();

            // Same steps as the granted path in onCreate.
            openOverview();
            context = this;
            LogManager.getINSTANCE(this);
            return;
        }

        // Reached for a different request code or an empty result array.
        Toast.makeText(this, R.string.DIALOG_PERMISSION_FS_DENIED, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Show overview and forward any intent data received.
     */
    private void openOverview() {
        // open overview screen
        Intent intent = new Intent(this, OverviewActivity.class);

        // forward data from notification intent to overview
        if (this.getIntent() != null && this.getIntent().getAction() != null && this.getIntent().getAction().equalsIgnoreCase(INTENT_ACTION_NOTI) &&
                this.getIntent().hasExtra(OverviewActivity.INTENT_EXTRA_CONVERSATION_ID)) {
            // Only the conversation id is copied; the notification intent's other extras are not
            // forwarded.
            intent.putExtra(OverviewActivity.INTENT_EXTRA_CONVERSATION_ID, this.getIntent().getStringExtra(OverviewActivity.INTENT_EXTRA_CONVERSATION_ID));
        }

        startActivity(intent);

        finish();
    }
}

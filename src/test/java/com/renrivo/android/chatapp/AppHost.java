package com.renrivo.android.chatapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.renrivo.android.chatapp.activity.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Plays Android's and the user's part around the app under Robolectric: the launcher's intent, the
 * answer to the permission dialog, and starting each activity that the app starts.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public Activity current;

    public AppHost() {
        // the account manager service calls the authenticator with this permission
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // Android creates the content providers of the app's manifest as it starts
        try {
            for (ProviderInfo provider : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create();
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Android's launcher: the app's launcher activity from an ACTION_MAIN / CATEGORY_LAUNCHER intent. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        current = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        return follow();
    }

    /** The user's answer to the permission dialog of the current activity. */
    public Activity answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return follow();
    }

    /** Starts each activity the app asked for, as Android would, and returns the one on top. */
    public Activity follow() {
        ShadowLooper.idleMainLooper();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() == null) {
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper();
        }
        return current;
    }

    /** What the screen shows: the activity, its title, the visible texts and controls, a dialog, a toast. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        out.append("Activity: ").append(current.getClass().getName())
                .append(current.isFinishing() ? " (finished)" : "").append('\n');
        out.append("Title: ").append(current.getTitle()).append('\n');
        if (!current.isFinishing()) {
            describe(current.getWindow().getDecorView(), out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog:\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.append("  [field] ").append(field.getText()).append(" (").append(field.getHint()).append(")\n");
        } else if (view instanceof CompoundButton) {
            CompoundButton box = (CompoundButton) view;
            out.append("  [").append(box.isChecked() ? "x" : " ").append("] ").append(box.getText()).append('\n');
        } else if (view instanceof Button) {
            out.append("  [button] ").append(((Button) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}

package com.renrivo.android.chatapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's and the user's part around the app under Robolectric: the launcher's intent, the
 * answer to the permission dialog, and starting each activity that the app starts.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public Activity current;
    private final Map<String, Service> services = new HashMap<>();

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
        for (Intent next; (next = shadowOf(app).getNextStoppedService()) != null; ) {
            Service service = services.remove(next.getComponent().getClassName());
            if (service != null) {
                service.onDestroy();
            }
        }
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = services.get(next.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService(type(next, Service.class), next).create().get();
                services.put(next.getComponent().getClassName(), service);
            }
            service.onStartCommand(next, 0, 1);
        }
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() == null) {
                continue;
            }
            current = Robolectric.buildActivity(type(next, Activity.class), next).setup().get();
            ShadowLooper.idleMainLooper();
        }
        return current;
    }

    /** Follows the app until the condition holds, as its background work goes on; fails after 30 s. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "\n" + screen());
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // the main looper's clock goes on with real time
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            follow();
        }
    }

    /** Android stops the app's services when the app ends. */
    public void stop() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    private static <T> Class<? extends T> type(Intent intent, Class<T> kind) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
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

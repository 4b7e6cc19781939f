package com.renrivo.android.chatapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.Metadata;
import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.renrivo.android.chatapp.util.Preferences;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Plays Android's and the user's part around the app under Robolectric: the launcher's intent, the
 * answer to the permission dialog, and starting each activity that the app starts.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public Activity current;
    private final Map<String, Service> services = new HashMap<>();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    public AppHost() {
        // the account manager service calls the authenticator with this permission
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // the device's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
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

    /**
     * Does what Android does with what the app asked for: stops and starts its services, starts
     * each activity on top of the back stack and brings the one below back when the top one
     * finishes. Returns the activity on top.
     */
    public Activity follow() {
        while (true) {
            ShadowLooper.idleMainLooper();
            // a service that stopped itself is destroyed as well
            services.values().removeIf(service -> shadowOf(service).isStoppedBySelf() && destroy(service));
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
            ActivityController<? extends Activity> top = stack.peek();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                if (top != null && !top.get().isFinishing()) {
                    top.pause();
                }
                stack.push(Robolectric.buildActivity(type(next, Activity.class), next).setup());
                if (top != null) {
                    top.stop();
                    if (top.get().isFinishing()) {
                        top.destroy();
                        stack.remove(top);
                    }
                }
            } else if (top != null && top.get().isFinishing() && stack.size() > 1) {
                stack.pop();
                top.pause();
                stack.peek().restart().resume();
                top.stop().destroy();
            } else if (next == null) {
                break;
            }
            current = stack.peek().get();
        }
        return current;
    }

    private static boolean destroy(Service service) {
        service.onDestroy();
        return true;
    }

    /** The user types into a field of the screen. */
    public void type(int id, String text) {
        ((TextView) current.findViewById(id)).setText(text);
    }

    /** The user taps a field, types into it and presses the keyboard's action key (done, send, ...). */
    public Activity enter(int id, String text) {
        TextView field = current.findViewById(id);
        field.requestFocus();
        follow();
        field.setText(text);
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        return follow();
    }

    /** The user taps a view of the screen. */
    public Activity click(int id) {
        current.findViewById(id).performClick();
        return follow();
    }

    /** The user taps an item of the screen's options menu. */
    public Activity menu(int id) {
        shadowOf(current).clickMenuItem(id);
        return follow();
    }

    /** The user taps the row or control that shows the text. */
    public Activity tap(String text) {
        // the screen is laid out at its next frame
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        View view = find(current.getWindow().getDecorView(), TextView.class,
                v -> v.isShown() && v.getText().toString().contains(text));
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof ListView) {
                ListView list = (ListView) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return follow();
            }
        }
        view.performClick();
        return follow();
    }

    /** Every row of the screen's list as the user would see it when scrolling, one row a line. */
    public String rows() {
        ListView list = find(current.getWindow().getDecorView(), ListView.class, View::isShown);
        StringBuilder out = new StringBuilder();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder line = new StringBuilder();
            describe(row, line);
            out.append(line.toString().replace("\n  ", " | ").trim()).append('\n');
        }
        return out.toString();
    }

    /** The user scrolls the screen's list until the row that shows the text is in view. */
    public Activity scrollTo(String text) {
        ListView list = find(current.getWindow().getDecorView(), ListView.class, View::isShown);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            describe(list.getAdapter().getView(i, null, list), row);
            if (row.toString().contains(text)) {
                list.setSelection(i);
                break;
            }
        }
        waitFor("the row " + text, () -> find(current.getWindow().getDecorView(), TextView.class,
                v -> v.isShown() && v.getText().toString().contains(text)) != null);
        return current;
    }

    /** The user types into the search field of the action bar. */
    public Activity search(String text) {
        find(current.getWindow().getDecorView(), SearchView.class, v -> true).setQuery(text, false);
        return follow();
    }

    private static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The question or message dialog on screen, or null. */
    public AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** The user taps a button (AlertDialog.BUTTON_POSITIVE, ...) of the dialog on screen. */
    public Activity answerDialog(int button) {
        dialog().getButton(button).performClick();
        return follow();
    }

    /**
     * The user logs in on the login screen: host, user and password, the port once the app shows
     * its field, and "yes" to the question about the server's missing SSL.
     */
    public void logIn(String host, int port, String user, String password) {
        type(R.id.etRegisterDomain, host);
        type(R.id.etRegisterUserName, user);
        type(R.id.etRegisterPassword, password);
        click(R.id.btnRegisterLogin);
        View portField = current.findViewById(R.id.etRegisterPort);
        waitFor("the server check", () -> dialog() != null || portField.isShown());
        if (dialog() == null) {
            type(R.id.etRegisterPort, String.valueOf(port));
            click(R.id.btnRegisterLogin);
            waitFor("the SSL question", () -> dialog() != null);
        }
        answerDialog(AlertDialog.BUTTON_POSITIVE);
    }

    /** The user turns the device: Android recreates the activity on top from its saved state. */
    public Activity rotate() {
        current = stack.peek().recreate().get();
        return follow();
    }

    /** How many screens (fragment views) the current activity's container shows. */
    public int fragments(int container) {
        return ((ViewGroup) current.findViewById(container)).getChildCount();
    }

    /** The user leaves the app (home button) and comes back to it. */
    public Activity leaveAndReturn() {
        stack.peek().pause().stop();
        follow();
        stack.peek().restart().resume();
        return follow();
    }

    /** An account as an earlier login left it: password and server settings, no token cached. */
    public Account provisionAccount(String serverUrl, String user, String password, boolean untrusted) {
        AccountManager accounts = AccountManager.get(app);
        Account account = new Account(user, "com.renrivo.android.david");
        accounts.addAccountExplicitly(account, password, null);
        accounts.setUserData(account, "ARG_ACCOUNT_SERVER", serverUrl);
        accounts.setUserData(account, "ARG_ACCOUNT_USER_ID", user);
        accounts.setUserData(account, "ARG_ACCOUNT_SERVER_OBJECT", "{\"APIVersion\":2,\"VIntern\":1071,\"SiteID\":\"S1\"}");
        accounts.setUserData(account, "ARG_ACCOUNT_SERVER_UNTRUSTED_CERTIFICATE", String.valueOf(untrusted));
        useStandIn(serverUrl);
        return account;
    }

    /** Whether Android runs the app's service of that class. */
    public boolean runs(Class<? extends Service> type) {
        return services.containsKey(type.getName());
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

    /** Points the app's settings for the version-check, push-update and log addresses at the stand-in. */
    public void useStandIn(String serverUrl) {
        Preferences.setPreference(app, "VERSIONCHECK_URL", serverUrl + "/iphonerep/versioncheck/versioncheck.aspx");
        Preferences.setPreference(app, "PUSH_UPDATE_URL", serverUrl + "/iphonerep/versioncheck/AndroidPushUpdate.aspx");
        Preferences.setPreference(app, "LOGSTASH_URL", serverUrl + "/logs");
    }

    /** The FCM client's part after registration: it keeps the token where firebase-iid 21.1.0 reads it. */
    public void fcmToken(String token) {
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + Metadata.getDefaultSenderId(FirebaseApp.getInstance()) + "|*", "{\"token\":\"" + token
                        + "\",\"appVersion\":\"" + new Metadata(app).getAppVersionCode() + "\",\"timestamp\":" + System.currentTimeMillis() + "}")
                .commit();
    }

    /** FCM delivers a high-priority data message: Firebase's receiver hands it to the app's messaging service. */
    public void push(String key, String value) {
        Task<Integer> delivery = new FcmBroadcastProcessor(app).process(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra(key, value).putExtra("google.message_id", "0:" + System.nanoTime()));
        waitFor("the message's delivery", delivery::isComplete);
    }

    /** The app's notification with that id in the notification shade, or null. */
    public Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * The app that the current activity last started for a result (a picker, the camera) does its
     * part with the request and finishes with RESULT_OK and the data it hands back.
     */
    public Activity answer(Function<Intent, Intent> otherApp) {
        // the newest start comes first
        ShadowActivity.IntentForResult request = shadowOf(current).getNextStartedActivityForResult();
        shadowOf(current).receiveResult(request.intent, Activity.RESULT_OK, otherApp.apply(request.intent));
        return follow();
    }

    /**
     * What a picker app hands back for a file it offers: a content Uri that the app can query for
     * name and size and read (served here by the app's own FileProvider from the external cache).
     */
    public Intent offeredFile(String name, byte[] bytes) {
        try {
            File file = Files.write(new File(app.getExternalCacheDir(), name).toPath(), bytes).toFile();
            Uri uri = FileProvider.getUriForFile(app, "com.renrivo.android.chatapp.AttachmentFileProvider", file);
            // read as a plain stream: Robolectric on Java 17 can't close a ParcelFileDescriptor
            shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
            return new Intent().setData(uri);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * From now on Android starts the app's implicit intents only in installed apps that take them
     * (see installViewer) and throws ActivityNotFoundException for the others.
     */
    public void resolveIntents() {
        shadowOf(app).checkActivities(true);
    }

    /** An app is installed that views files of that MIME type (ACTION_VIEW). */
    public void installViewer(String type) throws IntentFilter.MalformedMimeTypeException {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** The intent the app last asked Android to start, though no activity of the app's took it. */
    public Intent lastStarted() {
        // the newest start comes first
        return shadowOf(current).peekNextStartedActivityForResult().intent;
    }

    /** The user leaves the app (home button). */
    public void leave() {
        stack.peek().pause().stop();
        follow();
    }

    /** The user taps a notification while the app is away: Android starts its intent on top of the app's task. */
    public Activity tap(Notification notification) throws PendingIntent.CanceledException {
        notification.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(app).getNextStartedActivity();
        stack.push(Robolectric.buildActivity(type(next, Activity.class), next).setup());
        return follow();
    }

    /** The user swipes a notification away: Android removes it and sends its delete intent to the app's receiver. */
    public void dismiss(int id) throws PendingIntent.CanceledException {
        PendingIntent delete = notification(id).deleteIntent;
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        delete.send();
        follow();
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
        if (view.getVisibility() != View.VISIBLE) {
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

package com.dratara.dorbero;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part, for the start (Launch) and the tests: creates the application, starts
 * the launcher activity, starts each activity the app starts and keeps the ones behind alive through
 * pause, stop and resume, delivers results, answers the Bluetooth prompt and the permission requests
 * as a user who allows them (or declines, when told), and keeps intents meant for other apps.
 */
public class Host {
    /** How the user answers the Bluetooth prompt and the permission requests. */
    public boolean allow = true;
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<Intent> outside = new ArrayList<>();
    private final Map<Activity, ShadowActivity.IntentForResult> startedFor = new HashMap<>();
    private final Map<Activity, Activity> caller = new HashMap<>();
    private final List<Object> answered = new ArrayList<>();

    /** Creates MyApplication and starts the manifest's launcher activity. */
    public static Host start() {
        Host host = new Host();
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        host.launch(null, new ShadowActivity.IntentForResult(launch, -1));
        return host;
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T front(Class<T> cls) {
        Activity activity = front();
        return cls.isInstance(activity) ? (T) activity : null;
    }

    /** The dialog showing in front, if any. */
    public Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** Lets ms of the app's time pass, in slices, with the app's background threads. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - t)));
            pump();
        }
        shadowOf(Looper.getMainLooper()).idle();
        pump();
    }

    /** Runs until the condition holds, at most ms. */
    public boolean runUntil(java.util.function.BooleanSupplier done, long ms) {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) {
            run(100);
        }
        return done.getAsBoolean();
    }

    /** Handles started and finished activities and permission requests until nothing is left. */
    public void pump() {
        boolean again = true;
        while (again) {
            again = false;
            // Robolectric keeps one list of started activities: the one in front started them.
            ShadowActivity.IntentForResult started = front() == null ? null : shadowOf(front()).getNextStartedActivityForResult();
            if (started != null) {
                launch(front(), started);
                again = true;
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
                Activity activity = controller.get();
                ShadowActivity shadow = shadowOf(activity);
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                if (request != null && !answered.contains(request)) {
                    answered.add(request);
                    int[] results = new int[request.requestedPermissions.length];
                    if (allow) {
                        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                    } else {
                        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                    }
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                    again = true;
                }
                if (activity.isFinishing() && stack.contains(controller)) {
                    finish(controller);
                    again = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the activity that the application started last, as BleUtil.enableBle does. */
    public void startFromApplication() {
        launch(null, new ShadowActivity.IntentForResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), -1));
        pump();
    }

    private void launch(Activity from, ShadowActivity.IntentForResult started) {
        Intent intent = started.intent;
        if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(allow);
            shadowOf(from).callOnActivityResult(started.requestCode, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            return;
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // answered in pump
        }
        if (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            outside.add(intent);
            System.out.println("intent for another app: " + describe(intent));
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        Activity behind = front();
        if (behind != null) {
            stackOf(behind).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        controller.setup();
        if (from != null && started.requestCode >= 0) {
            startedFor.put(controller.get(), started);
            caller.put(controller.get(), from);
        }
        if (behind != null && !behind.isFinishing()) {
            stackOf(behind).saveInstanceState(new Bundle()).stop();
        }
    }

    private void finish(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        boolean wasFront = activity == front();
        stack.remove(controller);
        if (wasFront) {
            controller.pause();
        }
        ShadowActivity.IntentForResult started = startedFor.remove(activity);
        Activity to = caller.remove(activity);
        if (started != null && stackOf(to) != null) {
            ShadowActivity shadow = shadowOf(activity);
            shadowOf(to).callOnActivityResult(started.requestCode, shadow.getResultCode(), shadow.getResultIntent());
        }
        Activity next = front();
        if (wasFront && next != null && !next.isFinishing()) {
            stackOf(next).restart().start().resume();
        }
        controller.stop().destroy();
    }

    private ActivityController<? extends Activity> stackOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    private View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : front().getWindow().getDecorView();
    }

    /** Whether a view with this id name shows, in the front dialog if there is one, else the front activity. */
    public boolean shows(String idName) {
        List<View> found = new ArrayList<>();
        collect(root(), RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName()), found);
        return !found.isEmpty();
    }

    /** The n-th view (from 0) with this id name, in the front dialog if there is one, else the front activity. */
    public View find(String idName, int nth) {
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        List<View> found = new ArrayList<>();
        collect(root(), id, found);
        if (found.size() <= nth) {
            throw new IllegalStateException("no view " + idName + "#" + nth + " on " + screenName());
        }
        return found.get(nth);
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, found);
            }
        }
    }

    public void tap(String idName) {
        tap(idName, 0);
    }

    /** Clicks the view, as a touch does; a touch on a view that is not enabled does nothing. */
    public void tap(String idName, int nth) {
        View view = find(idName, nth);
        if (!view.isEnabled()) {
            System.out.println("tap:" + idName + " does nothing: the view is not enabled");
            return;
        }
        view.performClick();
        run(100);
    }

    public void type(String idName, String text) {
        type(idName, (EditText) find(idName, 0), text);
    }

    /** Types into the field; one that is not enabled or cannot take focus takes nothing. */
    private void type(String idName, EditText edit, String text) {
        if (!edit.isEnabled() || !edit.requestFocus()) {
            System.out.println("type:" + idName + " does nothing: the field is not enabled or cannot take focus");
            return;
        }
        edit.setText(text);
        run(100);
    }

    /** Types into the EditText with this id inside the group with the group's id name. */
    public void typeIn(String groupIdName, String editIdName, String text) {
        View group = find(groupIdName, 0);
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(editIdName, "id", RuntimeEnvironment.getApplication().getPackageName());
        type(groupIdName + "/" + editIdName, (EditText) group.findViewById(id), text);
    }

    /** Presses and releases the Back key on the front dialog, else the front activity. */
    public void back() {
        Dialog dialog = dialog();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (dialog != null) {
                dialog.dispatchKeyEvent(key);
            } else {
                front().dispatchKeyEvent(key);
            }
        }
        run(100);
    }

    public String screenName() {
        if (front() == null) {
            return "(the app has closed)";
        }
        Dialog dialog = dialog();
        return front().getClass().getSimpleName() + (dialog != null ? " + " + dialog.getClass().getSimpleName() : "");
    }

    /** The visible texts of the front screen, its dialog's after the activity's. */
    public String texts() {
        StringBuilder text = new StringBuilder();
        if (front() == null) {
            return "";
        }
        texts(front().getWindow().getDecorView(), text);
        Dialog dialog = dialog();
        if (dialog != null) {
            text.append("--- dialog\n");
            texts(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            text.append(name).append(": ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), text);
            }
        }
    }

    /** Saves a PNG of the front activity with its dialog drawn over it. */
    public void screenshot(File file) throws Exception {
        if (front() == null) {
            return;
        }
        View decor = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) {
            text.append(" type=").append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(' ').append(key).append('=')
                        .append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
        }
        return text.toString();
    }
}

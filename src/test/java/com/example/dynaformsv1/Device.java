package com.example.dynaformsv1;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What a real device gives the app, and a user's hand on the login screen, under Robolectric. */
final class Device {
    static final String ANDROID_ID = "5f1e0c9a27b34d68";

    /** A device with an ANDROID_ID, a name, and the permissions that the app asks for granted. */
    static void prepare(String androidId) {
        Application application = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        Settings.Global.putString(application.getContentResolver(), "device_name", "Field Tablet");
        shadowOf(application).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE);
    }

    /** Starts the login screen as the launcher does. */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the login screen on a prepared device and points it at the server stand-in. */
    static MainActivity launchAt(ServerStandIn server) {
        prepare(ANDROID_ID);
        MainActivity activity = launch();
        pointAt(activity, server.address());
        return activity;
    }

    /** Long press on Local, the address in the "Local Controller IP" dialog, OK, then Local. */
    static void pointAt(MainActivity activity, String address) {
        answerLocalDialog(activity, address, DialogInterface.BUTTON_POSITIVE);
        activity.btnLocalMode.performClick();
    }

    /** Long press on Local, the address typed into the dialog that opens, and its button; returns the dialog. */
    static AlertDialog answerLocalDialog(MainActivity activity, String address, int button) {
        activity.btnLocalMode.performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(address);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Types the user name and password and taps Login. */
    static void login(MainActivity activity, String username, String password) {
        activity.txtUsername.setText(username);
        activity.txtPassword.setText(password);
        activity.btnLogin.performClick();
    }

    /** Runs the main thread until the sync has ended; returns the progress messages in turn. */
    static List<String> awaitSync(MainActivity activity) {
        List<String> messages = new ArrayList<>();
        runUntil(() -> {
            ProgressDialog progress = (ProgressDialog) field(activity, "pDialog");
            CharSequence message = progress == null ? null : shadowOf(progress).getMessage();
            if (message != null && (messages.isEmpty() || !messages.get(messages.size() - 1).equals(message.toString()))) {
                messages.add(message.toString());
            }
            return ((AsyncTask<?, ?, ?>) field(activity, "getAllProfileDataTask")).getStatus() == AsyncTask.Status.FINISHED;
        });
        shadowOf(Looper.getMainLooper()).idle();
        return messages;
    }

    /** Runs the main thread until the error dialog shows; returns it. */
    static Dialog awaitErrorDialog() {
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.errorMessage) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the main thread's tasks one by one, as they come from the sync's threads, until done. */
    static void runUntil(BooleanSupplier done) {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 300_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if (mainLooper.isIdle()) {
                sleep();
            } else {
                mainLooper.runOneTask();
            }
        }
    }

    /** The texts of a list's rows as they show. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    private static Object field(MainActivity activity, String name) {
        try {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * Robolectric tests of the login activity on its own, each starting MainActivity through Device.
 * They check, through its views, SharedPreferences and the local database, what launch shows and
 * stores, the password toggle, the cloud and local server buttons with the local address dialog,
 * the settings menu entry and the GPS check. The server host appears only as text in views and
 * preferences.
 */
package com.example.dynaformsv1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login screen's own controls, with no server. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void launchShowsTheDeviceAndServerAndFillsTheSavedLogin() {
        Context context = RuntimeEnvironment.getApplication();
        // Device.prepare is not used here, so the id is stored by hand and no permission is
        // granted yet.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, Device.ANDROID_ID);
        // commit writes synchronously, so the saved login is in place before the activity starts.
        context.getSharedPreferences(MainActivity.LOGIN_PREFERENCES, 0).edit()
                .putString("username", "demo").putString("password", "demo123").commit();
        // Four session rows with Status 0, 1, 2 and 4; the launch is expected to leave only the
        // Status 2 row.
        new DBHelper(context).CustomQuery("INSERT INTO session_data (Status) VALUES (0), (1), (2), (4)");

        MainActivity activity = Device.launch();
        assertEquals("Version 4.1.1", text(activity, R.id.txtVersion));
        assertEquals("App Id: " + Device.ANDROID_ID, text(activity, R.id.txtAppId));
        assertTrue(text(activity, R.id.txtMac).startsWith("Mac: "));
        assertEquals("Server: https://forms.server.example/rest/", text(activity, R.id.txtMode));
        SharedPreferences global = activity.getSharedPreferences(MainActivity.GLOBAL_VARIABLES, 0);
        assertEquals("forms.server.example", global.getString("CloudServer", null));
        assertEquals("forms.server.example", global.getString("LocalServer", null));
        assertEquals(0, global.getInt("ServerMode", -1));
        assertEquals("demo", text(activity, R.id.txtUsername));
        assertEquals("demo123", text(activity, R.id.txtPassword));
        // group_concat joins the remaining Status values with commas, so "2" means exactly one row
        // is left, the one with Status 2, where "0,1,2,4" would mean nothing was removed.
        try (Cursor sessions = new DBHelper(context).getTableData("SELECT group_concat(Status) FROM session_data")) {
            sessions.moveToFirst();
            assertEquals("2", sessions.getString(0));
        }

        // Android takes one permission request at a time: each launch asks for the first one not yet granted
        assertFalse(activity.PermissionValid);
        for (String permission : new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE}) {
            // Robolectric records a permission request as a started activity whose extra lists the
            // names asked for; granting one and relaunching moves the request on to the next name.
            Intent request = shadowOf(activity).getNextStartedActivity();
            assertArrayEquals(new String[]{permission}, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
            shadowOf(activity.getApplication()).grantPermissions(permission);
            activity = Device.launch();
        }
        // Once all three are granted, a launch reports valid permissions.
        assertTrue(activity.PermissionValid);
    }

    @Test
    public void showHideButtonShowsThePasswordAndBack() {
        MainActivity activity = Device.launch();
        activity.ShowHide.performClick();
        // A null transformation method shows the password as plain text.
        assertNull(activity.txtPassword.getTransformationMethod());
        assertEquals("Hide", activity.ShowHide.getText().toString());
        activity.ShowHide.performClick();
        assertTrue(activity.txtPassword.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals("Show", activity.ShowHide.getText().toString());
    }

    @Test
    public void cloudModeUsesTheCloudServer() {
        MainActivity activity = Device.launch();
        // Stored before the click, so the later ServerMode 0 proves that the Cloud button writes
        // it and the server line proves that it reads CloudServer.
        activity.getSharedPreferences(MainActivity.GLOBAL_VARIABLES, 0).edit()
                .putString("CloudServer", "cloud.forms.test").putInt("ServerMode", 1).commit();
        activity.btnCloudMode.performClick();
        assertEquals("Server: https://cloud.forms.test/rest/", text(activity, R.id.txtMode));
        assertEquals(0, activity.getSharedPreferences(MainActivity.GLOBAL_VARIABLES, 0).getInt("ServerMode", -1));
    }

    @Test
    public void localModeUsesTheLocalControllerThatItsDialogSets() {
        MainActivity activity = Device.launch();
        activity.btnLocalMode.performClick();
        assertEquals("Server: http://forms.server.example/rest/", text(activity, R.id.txtMode));

        AlertDialog dialog = Device.answerLocalDialog(activity, "controller.forms.test:8080", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Local Controller IP", shadowOf(dialog).getTitle().toString());
        assertEquals("Server: http://controller.forms.test:8080/rest/", text(activity, R.id.txtMode));
        // The negative button discards the typed address: both the server line and the saved
        // LocalServer keep the earlier value.
        Device.answerLocalDialog(activity, "other.forms.test", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Server: http://controller.forms.test:8080/rest/", text(activity, R.id.txtMode));
        assertEquals("controller.forms.test:8080", activity.getSharedPreferences(MainActivity.GLOBAL_VARIABLES, 0).getString("LocalServer", null));
    }

    @Test
    public void optionsMenuHasSettings() {
        MainActivity activity = Device.launch();
        // PopupMenu only supplies an empty Menu for the activity to fill.
        Menu menu = new PopupMenu(activity, activity.btnLogin).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
    }

    @Test
    public void gpsCheckActivatesOrOpensTheLocationSettings() {
        // With the permissions granted, launch starts no permission request, so the next started
        // activity can only be the location settings screen.
        Device.prepare(Device.ANDROID_ID);
        MainActivity activity = Device.launch();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity.CheckGpsStatus();
        assertFalse(activity.GPSActivated);
        // With GPS off, the check leaves GPSActivated false and opens the location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.CheckGpsStatus();
        assertTrue(activity.GPSActivated);
        // With GPS on, nothing new is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

package com.example.dynaformsv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Login and sync against the server stand-in, as a user runs them from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private ServerStandIn server;
    private MainActivity activity;

    @Before
    public void startServerAndApp() throws Exception {
        server = new ServerStandIn();
        activity = Device.launchAt(server);
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void loginSyncsEveryStageAndOpensTheForms() {
        Device.login(activity, "demo", "demo123");
        // Expected order of stages; each "N of N" total matches a row count asserted below, e.g.
        // "Downloading Form Data 11 of 11" and 11 rows in mobile_form_data.
        List<String> stages = Arrays.asList("Checking Device Activation...", "Confirming Login Details...",
                "Getting Images...", "Getting Org Structures...", "Getting Forms...", "Downloading Forms 4 of 4",
                "Getting Form Data Fields...", "Downloading Form Data 11 of 11", "Getting Form Lists...",
                "Downloading Form Lists 5 of 5", "Getting Form Visibility Lists...", "Downloading Visibility Lists 1 of 1",
                "Getting Assets...", "Downloading Assets 4 of 4", "Getting Employees...", "Downloading Employees 3 of 3");
        List<String> progress = new ArrayList<>(Device.awaitSync(activity));
        // retainAll drops messages not listed but keeps order and repeats, so the equality proves
        // each stage came exactly once and in this order.
        progress.retainAll(stages);
        assertEquals(stages, progress);

        assertEquals(4, count("mobile_forms"));
        assertEquals(11, count("mobile_form_data"));
        assertEquals(5, count("mobile_form_list_data"));
        assertEquals(1, count("mobile_visibility_list_data"));
        assertEquals(3, count("org_structure"));
        assertEquals(3, count("employee_data"));
        assertEquals("Scanner", value("SELECT AssetData FROM asset_data WHERE AssetId = 304"));
        for (String image : new String[]{"1.jpg", "5.jpg", "L102.jpg"}) {
            assertTrue(image, new File(activity.getFilesDir(), "icons/" + image).length() > 0);
        }
        // Defaults differ from the expected values, so a missing deviceid or username fails the
        // check.
        SharedPreferences login = activity.getSharedPreferences(MainActivity.LOGIN_PREFERENCES, 0);
        assertEquals(2, login.getInt("deviceid", 0));
        assertEquals("demo", login.getString("username", ""));
        Intent forms = shadowOf(activity).getNextStartedActivity();
        assertEquals(MobileForms.class.getName(), forms.getComponent().getClassName());
        assertEquals(1, forms.getIntExtra("ProfileId", 0));
        // Defaults of -1 differ from the expected 0 and 2, so a missing extra cannot pass by
        // default.
        assertEquals(0, forms.getIntExtra("LinkedUserId", -1));
        assertEquals(2, forms.getIntExtra("LinkedOrgId", -1));

        // Again from the same screen, on a device with no name set: the forms stored before bring the RF settings
        // stage, rows are updated in place, and the device check sends the model
        Settings.Global.putString(activity.getContentResolver(), "device_name", null);
        Device.login(activity, "demo", "demo123");
        assertTrue(Device.awaitSync(activity).contains("Getting RF Settings..."));
        assertEquals(4, count("mobile_forms"));
        assertEquals(1, count("rf_settings"));
        // Request lines carry the posted fields as text, so the model must appear as a quoted key
        // and value.
        assertTrue(server.received("mobile_devices", "\"MODEL\": \"" + Build.MODEL + "\""));
        assertEquals(MobileForms.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncDeletesFormsAndFollowsEachRFSettingsState() {
        DBHelper db = new DBHelper(activity);
        // Seeds a form and one field locally so the next sync starts with stored forms.
        db.insertForms(5, 1, 2, "Old Checklist", 0, 0, 4, 0, 0, 0, 0);
        db.insertFormData(12, 5, 4, "Old Question", 1, "", 0, 0, 1, "", 0, "", 0, 0, 0, 0, 0, 0, 0, 0, "");

        // Forms stored before: new RF settings are inserted; the server's deleted form leaves with its fields
        Device.login(activity, "demo", "demo123");
        Device.awaitSync(activity);
        assertEquals("0", value("SELECT COUNT(*) FROM mobile_forms WHERE FormId = 5"));
        assertEquals("0", value("SELECT COUNT(*) FROM mobile_form_data WHERE FormId = 5"));
        // Columns joined with '|' compare three values in one string: server power 30, status 0
        // and its password.
        assertEquals("30|0|rf-secret", value("SELECT Ant1Power || '|' || UpdateStatus || '|' || RFPassword FROM rf_settings WHERE Id = 0"));

        // A reset requested on the device posts its values, and the row's status returns to 0
        db.CustomQuery("UPDATE rf_settings SET Ant1Power = 45, UpdateStatus = 1");
        Device.login(activity, "demo", "demo123");
        Device.awaitSync(activity);
        // Both the device's edited power 45 and its status 1 must appear in the posted request.
        assertTrue(server.received("get_rf_settings", "\"A1P\": \"45\""));
        assertTrue(server.received("get_rf_settings", "\"UPDATESTATUS\": \"1\""));
        // 45|0 shows the device value kept and the status cleared after posting.
        assertEquals("45|0", value("SELECT Ant1Power || '|' || UpdateStatus FROM rf_settings"));

        // Otherwise the server's power settings and password replace the device's
        db.CustomQuery("UPDATE rf_settings SET Ant2Power = 1, RFPassword = ''");
        Device.login(activity, "demo", "demo123");
        Device.awaitSync(activity);
        // Ant1Power keeps 45, Ant2Power 1 returns to the server's 30, the empty password becomes
        // rf-secret, and COUNT(*) 1 shows the row was updated rather than duplicated.
        assertEquals("45|30|rf-secret|1", value("SELECT Ant1Power || '|' || Ant2Power || '|' || RFPassword || '|' || COUNT(*) FROM rf_settings"));
    }

    @Test
    public void loginErrorShowsItsMessageAndRetryResets() {
        Device.login(activity, "demo", "wrong");
        List<String> progress = Device.awaitSync(activity);
        // A failed login check ends the progress list with its failure message.
        assertEquals("Login Check Failed", progress.get(progress.size() - 1));
        Dialog error = Device.awaitErrorDialog();
        assertEquals("Password invalid! Please try again.", ((TextView) error.findViewById(R.id.errorMessage)).getText().toString());

        // Retry closes the dialog, and the same screen then completes a normal login.
        error.findViewById(R.id.retryButton).performClick();
        assertFalse(error.isShowing());
        Device.login(activity, "demo", "demo123");
        Device.awaitSync(activity);
        assertEquals(MobileForms.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachLoginErrorShowsItsOwnMessage() {
        assertEquals("User not found! Please try again.", loginError("nobody", "nothing"));
        assertEquals("Account is not active. Please contact support.", loginError("disabled", "disabled123"));
        // Replacing ANDROID_ID makes the device check fail even for valid credentials.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "inactive-device");
        assertEquals("Device not activated. Please contact support.", loginError("demo", "demo123"));
        // A web server that answers with an error status: the error, which has no message, is logged with its kind
        Device.pointAt(activity, server.address() + "/forms");
        assertEquals("Network error occurred. Please try again.", loginError("demo", "demo123"));
        assertTrue(ShadowLog.getLogsForTag("Volley").stream().allMatch(log -> log.msg != null));
        server.close();
        assertEquals("Network error occurred. Please try again.", loginError("demo", "demo123"));
        assertFalse(new File(activity.getFilesDir(), "icons").exists());
    }

    @Test
    public void employeesThatNeverComeEndTheSyncInItsFailure() throws InterruptedException {
        Device.login(activity, "demo", "demo123");
        Device.awaitSync(activity);
        // Consumes the first sync's intent so the null check below sees only the second run.
        shadowOf(activity).getNextStartedActivity();

        // The server goes away once it has sent the last page of assets
        server.requests.clear();
        Device.login(activity, "demo", "demo123");
        Device.runUntil(() -> server.received("get_assets", "\"LASTENTRYID\": \"303\""));
        Thread.sleep(500);
        server.close();
        List<String> progress = Device.awaitSync(activity);
        assertEquals("Get Employees Failed", progress.get(progress.size() - 1));
        // A failed sync starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void longPressOnLoginAndForceFullSyncClearTheSyncedTables() {
        Device.login(activity, "demo", "demo123");
        Device.awaitSync(activity);
        DBHelper db = new DBHelper(activity);

        // Asset 999 exists only on the device; its removal and a count back to 4 show the table
        // was cleared and refilled.
        db.insertAssetData(999, "TAG-0999", "Removed", "NA", "blue");
        server.requests.clear();
        activity.btnLogin.performLongClick();
        Device.awaitSync(activity);
        assertEquals("0", value("SELECT COUNT(*) FROM asset_data WHERE AssetId = 999"));
        assertEquals(4, count("asset_data"));
        // The long-press sync asks the server for all forms rather than only changes.
        assertTrue(server.received("get_mobile_forms", "\"GETALL\": \"1\""));

        db.insertAssetData(999, "TAG-0999", "Removed", "NA", "blue");
        server.requests.clear();
        // The fullsync account also clears the synced tables and requests all images, as the
        // checks below show.
        Device.login(activity, "fullsync", "fullsync123");
        Device.awaitSync(activity);
        assertEquals("0", value("SELECT COUNT(*) FROM asset_data WHERE AssetId = 999"));
        assertTrue(server.received("get_mobile_form_images", "\"GETALL\": \"1\""));
        assertEquals(4, count("mobile_forms"));
    }

    @Test
    public void autoLoginLogsInOnTheNextLaunch() {
        Device.login(activity, "auto", "auto123");
        Device.awaitSync(activity);

        // A fresh launch with no login call; awaitSync sees the sync that the stored auto login
        // starts.
        MainActivity next = Device.launch();
        Device.awaitSync(next);
        assertEquals(MobileForms.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchAfterSyncShowsTheLoginFormsBranding() {
        Device.login(activity, "demo", "demo123");
        Device.awaitSync(activity);

        MainActivity next = Device.launch();
        // Hints and logo width come from the branding stored by the first sync, not the layout
        // defaults.
        assertEquals("Employee Code", next.txtUsername.getHint().toString());
        assertEquals("PIN", next.txtPassword.getHint().toString());
        assertEquals(800, next.MainScreenLogo.getLayoutParams().width);
        Device.login(next, "demo", "demo123");
        Device.awaitSync(next);
        Intent forms = shadowOf(next).getNextStartedActivity();
        // The forms intent carries the stored background colour and image name.
        assertEquals("#263238", forms.getStringExtra("BackgroundColor"));
        assertEquals("5.jpg", forms.getStringExtra("BackgroundImage"));
    }

    @Test
    public void messagesShowFromTheUiAndTheSyncThreads() {
        Device.login(activity, "newstarter", "newstarter123");
        Device.awaitSync(activity);
        // Both toasts must appear for this account, one from the UI thread and one from the sync
        // thread, and no forms screen opens.
        assertTrue(ShadowToast.showedToast("No images"));
        assertTrue(ShadowToast.showedToast("No Forms Found!"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** Logs in, reads the error dialog's message and presses its Retry button. */
    private String loginError(String username, String password) {
        Device.login(activity, username, password);
        Dialog error = Device.awaitErrorDialog();
        String message = ((TextView) error.findViewById(R.id.errorMessage)).getText().toString();
        error.findViewById(R.id.retryButton).performClick();
        // Lets the sync end after Retry so the next call starts from an idle screen.
        Device.awaitSync(activity);
        return message;
    }

    private int count(String table) {
        // COUNT(*) comes back as text from value and is parsed here.
        return Integer.parseInt(value("SELECT COUNT(*) FROM " + table));
    }

    private String value(String query) {
        // Try-with-resources closes the cursor; only the first column of the first row is read,
        // and an empty result makes moveToFirst false and getString throw.
        try (Cursor cursor = new DBHelper(activity).getTableData(query)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }
}

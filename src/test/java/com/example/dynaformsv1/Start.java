package com.example.dynaformsv1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app on Robolectric, its host here, against the server stand-in, and prints what it shows:
 * mvn -q test -Dtest=Start [-Dusername=demo -Dpassword=demo123]. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        try (ServerStandIn server = new ServerStandIn()) {
            MainActivity activity = Device.launchAt(server);
            System.out.println("Login screen:");
            for (int id : new int[]{R.id.txtVersion, R.id.txtAppId, R.id.txtMac, R.id.txtMode}) {
                System.out.println("  " + ((TextView) activity.findViewById(id)).getText());
            }
            System.out.println("  [" + activity.txtUsername.getText() + "] hint: " + activity.txtUsername.getHint());
            System.out.println("  [" + activity.txtPassword.getText() + "] hint: " + activity.txtPassword.getHint());

            // Without -Dusername the run ends after the login screen; a missing -Dpassword logs in
            // with an empty string.
            String username = System.getProperty("username");
            if (username == null) {
                return;
            }
            Device.login(activity, username, System.getProperty("password", ""));
            for (String message : Device.awaitSync(activity)) {
                System.out.println("Progress: " + message);
            }
            // Null when the sync started no activity, as after a failed check, so the forms screen
            // is only built from a real intent.
            Intent forms = shadowOf(activity).getNextStartedActivity();
            if (forms != null) {
                MobileForms screen = Robolectric.buildActivity(MobileForms.class, forms).setup().get();
                System.out.println("Forms screen: " + Device.rows(screen.findViewById(R.id.formsList)));
            }
            Dialog error = ShadowDialog.getLatestDialog();
            // The latest dialog may be an earlier or closed one, so its text is read only while it
            // shows and has the errorMessage view.
            if (error != null && error.isShowing() && error.findViewById(R.id.errorMessage) != null) {
                System.out.println("Error dialog: " + ((TextView) error.findViewById(R.id.errorMessage)).getText());
            }
        }
    }
}

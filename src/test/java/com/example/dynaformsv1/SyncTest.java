package com.example.dynaformsv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private ServerStandIn server;
    private MainActivity activity;

    @Before
    public void startServerAndApp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; server = new ServerStandIn();
        Device.prepare(Device.ANDROID_ID);
        activity = Device.launch();
        Device.pointAt(activity, server.address());
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void loginSyncsEveryStageAndOpensTheForms() {
        Device.login(activity, "demo", "demo123");
        List<String> progress = Device.awaitSync(activity);
        System.out.println(progress); System.out.println(server.requests);
        Intent forms = shadowOf(activity).getNextStartedActivity();
        assertEquals(MobileForms.class.getName(), forms.getComponent().getClassName());
        assertEquals(4, count("mobile_forms"));
    }

    private int count(String table) {
        try (Cursor cursor = new DBHelper(activity).getTableData("SELECT * FROM " + table)) {
            return cursor.getCount();
        }
    }
}

package com.example.dynaformsv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileFormsTest {

    @Test
    public void formsScreenListsTheProfilesFormsOnTheLoginFormsBackground() throws Exception {
        try (ServerStandIn server = new ServerStandIn()) {
            MainActivity activity = Device.launchAt(server);
            Device.login(activity, "demo", "demo123");
            Device.awaitSync(activity);
            // getNextStartedActivity yields the Intent MainActivity started, which carries the
            // ProfileId and background extras that MobileForms reads.
            MobileForms first = Robolectric.buildActivity(MobileForms.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            ListView firstList = first.findViewById(R.id.formsList);
            // A ColorDrawable shows that no icon file existed yet, so only the black colour
            // applies, and black's luminance of 0 gives white text.
            assertEquals(Color.BLACK, ((ColorDrawable) firstList.getBackground()).getColor());
            // The login form is left out and the rest follow SortOrder.
            assertEquals("[Asset Check, Site Inspection, Incident Report]", Device.rows(firstList).toString());
            assertEquals(Color.WHITE, ((TextView) firstList.getChildAt(0)).getCurrentTextColor());

            // After a new launch the login form's colour and image come along
            MainActivity next = Device.launch();
            Device.login(next, "demo", "demo123");
            Device.awaitSync(next);
            MobileForms forms = Robolectric.buildActivity(MobileForms.class, shadowOf(next).getNextStartedActivity()).setup().get();
            // A BitmapDrawable means the background image now exists under files/icons and has
            // replaced the colour.
            assertTrue(((ListView) forms.findViewById(R.id.formsList)).getBackground() instanceof BitmapDrawable);
        }
    }
}

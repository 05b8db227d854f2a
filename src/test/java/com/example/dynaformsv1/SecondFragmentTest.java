/*
 * Hosts the app's navigation graph in a bare AppCompatActivity and checks the text view shown at
 * the graph's start destination for its text, break strategy, size and wrapping. It then taps that
 * screen's button and checks that navigation lands on FirstFragment.
 */
package com.example.dynaformsv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.text.Layout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.fragment.NavHostFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecondFragmentTest {

    @Test
    public void secondFragmentShowsTheWrappedSentenceAndGoesToFirst() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NavHostFragment host = NavHostFragment.create(R.xml.nav_graph);
        // commitNow attaches the host synchronously, so the start destination's views exist for
        // the lookups that follow.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, host).setPrimaryNavigationFragment(host).commitNow();

        TextView sentence = activity.findViewById(R.id.textview_second);
        assertEquals("This is a very long sentence that should wrap properly.", sentence.getText().toString());
        assertEquals(Layout.BREAK_STRATEGY_SIMPLE, sentence.getBreakStrategy());
        // 16sp in pixels is 16 times scaledDensity, e.g. 16 at a scaledDensity of 1; the delta of
        // 0.01 absorbs float rounding.
        assertEquals(16 * activity.getResources().getDisplayMetrics().scaledDensity, sentence.getTextSize(), 0.01);
        assertFalse(sentence.isSingleLine());

        activity.findViewById(R.id.button_second).performClick();
        // Runs the fragment transaction that the navigation queued, so the destination and the
        // views checked below are current.
        host.getChildFragmentManager().executePendingTransactions();
        assertEquals(R.id.FirstFragment, host.getNavController().getCurrentDestination().getId());
        assertEquals("First fragment", ((TextView) activity.findViewById(R.id.textview_first)).getText().toString());
    }
}

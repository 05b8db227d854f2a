/*
 * Shows a fixed sentence in a TextView styled to wrap over several lines, and offers a button that
 * navigates back to the first destination. onCreateView only inflates the layout; onViewCreated
 * then finds the views, sets the text, applies the styling and wires the button to the navigation
 * controller.
 */
package com.example.dynaformsv1;

import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

public class SecondFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_second, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d("DEBUG", "onViewCreated executed in SecondFragment");
        // If the inflated layout lacked this id, findViewById would return null and the setText
        // call below would throw.
        TextView testTextView = view.findViewById(R.id.textview_second);
        String test = "This is a very long sentence that should wrap properly.";

        testTextView.setText(test);
        Log.d("DEBUG", "Calling applyTextViewStyle in SecondFragment");
        applyTextViewStyle(testTextView); // Apply text style and break strategy

        // The action id must be defined for this destination in the navigation graph, or navigate
        // throws when the button is tapped.
        view.findViewById(R.id.button_second).setOnClickListener(
                v -> NavHostFragment.findNavController(SecondFragment.this)
                        .navigate(R.id.action_SecondFragment_to_FirstFragment)
        );
    }
    private void applyTextViewStyle(TextView textView) {
        Log.d("DEBUG", "applyTextViewStyle invoked in SecondFragment");
        Log.d("SDK_VERSION", "Device API: " + android.os.Build.VERSION.SDK_INT);
        Log.d("BREAK_STRATEGY", "Value: " + android.text.Layout.BREAK_STRATEGY_SIMPLE);

        // setTextSize uses sp units, but setLineSpacing adds 4 raw pixels per line with a
        // multiplier of 1, and the padding is also in raw pixels.
        textView.setTextSize(16);
        textView.setLineSpacing(4f, 1);
        textView.setPadding(16, 16, 16, 16);
        textView.setEllipsize(null);  // Prevent truncation
        textView.setSingleLine(false); // Allow multiple lines
        textView.setHorizontallyScrolling(false); // Prevent horizontal scrolling

        // setBreakStrategy exists from API level 23; the SDK level logged above shows whether the
        // device has it.
        textView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        Log.d("DEBUG", "Break strategy applied: BREAK_STRATEGY_SIMPLE");
    }

}

/*
 * Builds its screen in code, with no layout resource: one TextView holding the current log text,
 * wrapped in a ScrollView so a log longer than the screen can be scrolled.
 */
package com.ixlebex.topchretienumcj;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows TrackingUtil's in-memory log, oldest line first.
 */
public class LogViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView logView = new TextView(this);
        logView.setText(TrackingUtil.getLog());
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(logView);
        setContentView(scrollView);
    }
}

/*
 * First screen of the app. On the very first launch it schedules encouragements once. It then
 * either asks for the user's first name or, if a name is already stored, goes straight to
 * PagerActivity. While the name is being entered, it starts a silent feed fetch so articles are
 * already downloaded.
 */
package com.ixlebex.topchretienumcj;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class IntroActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String FIRST_INIT = "First_init";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        SharedPreferences sharedPref = getSharedPreferences(FIRST_INIT, Context.MODE_PRIVATE);
        // The FIRST_INIT flag in its own preferences file makes this scheduling run only once per
        // install.
        if (!sharedPref.getBoolean(FIRST_INIT, false)) {
            Encouragement.scheduleOrClearForTodayFromSettings(this);
            sharedPref.edit().putBoolean(FIRST_INIT, true).apply();
        }

        String username = SettingsUtil.getUserFirstName(this);
        if (username.isEmpty()) {
            Button button = findViewById(R.id.button);
            if (button != null) {
                button.setOnClickListener(this);
            }

            TrackingUtil.init(this);
            TrackingUtil.setScreen("Name");

            Intent intent = new Intent(this, FetchService.class);
            intent.setAction("fetchNow");
            // Passing false suppresses FetchService's new-article notification during onboarding.
            intent.putExtra(FetchService.Extra_ShowNotification, false);
            startService(intent);

        } else {
            // we already have a name;
            weAreFinished();
        }
    }

    @Override
    public void onClick(View v) {
        EditText editText = findViewById(R.id.editText);
        if (editText != null) {
            String username = editText.getText().toString();
            // An empty field is ignored and the user stays on this screen. The stored name is
            // trimmed, so input made only of spaces stores an empty name.
            if (!username.isEmpty()) {
                TrackingUtil.event("UMCJ", "Entered_Name");
                SettingsUtil.setUserFirstName(this, username.trim());
                weAreFinished();
            }
        }
    }

    private void weAreFinished() {
        Intent intent = new Intent(this, PagerActivity.class);
        startActivity(intent);
        finish();
    }

}

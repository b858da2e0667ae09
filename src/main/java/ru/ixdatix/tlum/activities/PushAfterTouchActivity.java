/*
 * Stores the tapped push's id and hands off to MainActivity, finishing at once so this activity
 * stays off the back stack.
 */
package ru.ixdatix.tlum.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.utils.Constants;

/**
 * Opened by a tap on a push notification. Marks the push as waiting for its dialog, which
 * BaseActivity shows on the next resume, then opens MainActivity. No UI.
 */
public class PushAfterTouchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An absent id is stored as -1.
        SavePreferences.get(this).setPushIdNeedShowDialog(getIntent().getIntExtra(Constants.PUSH_ID, -1));
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

}

/*
 * Reads the saved city id once in onCreate, starts the matching screen and finishes itself.
 * Because it finishes, Back from the next screen does not return here.
 */
package ru.ixdatix.tlum.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.utils.ConstantCity;

/**
 * Entry point without UI: the first run (no city saved) goes to the first-time city picker,
 * every later run straight to MainActivity.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if (SavePreferences.get(this).getCityId() == ConstantCity.ID_NOT_DEFINE) {
            intent = new Intent(this, CitySelectFirstTimeActivity.class);
            // Passes ACTION_FIRST_TIME under NAME_ACTION_RESULT so the picker can tell this launch
            // apart from other ways of reaching it.
            intent.putExtra(ConstantCity.NAME_ACTION_RESULT, ConstantCity.ACTION_FIRST_TIME);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }

}

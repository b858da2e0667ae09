/*
 * First-run city selection: it has no home button, shows the city dialog for any detected city,
 * and once a city is confirmed it opens MainActivity and finishes itself.
 */
package ru.ixdatix.tlum.activities;

import android.content.Intent;
import android.os.Bundle;

import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.utils.DateUtil;

public class CitySelectFirstTimeActivity extends CitySelectActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start, not on recreation, the last GPS request time is reset to
        // DateUtil.MIN_DATE.
        if (savedInstanceState == null) {
            SavePreferences.get(this).setLastRequestGps(DateUtil.MIN_DATE);
        }

    }

    @Override
    protected boolean isDisplayHomeAsUp() {
        return false;
    }

    @Override
    protected boolean isVisibilityCityDialog(int cityId) {
        // Always true, so even the first detected city brings up the confirmation dialog.
        return true;
    }

    @Override
    public void onConfirmAutoDetectionCity(boolean isConfirm) {
        super.onConfirmAutoDetectionCity(isConfirm);
        // Confirming moves on to MainActivity and finishes, so back does not return here.
        if (isConfirm) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

}

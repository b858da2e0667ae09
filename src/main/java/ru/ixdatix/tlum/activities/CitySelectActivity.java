/*
 * City selection screen that uses BaseActivity's lifecycle, receivers and dialogs with the
 * activity_city_select layout; the toolbar home button acts as back, and subclasses can hide it
 * through isDisplayHomeAsUp.
 */
package ru.ixdatix.tlum.activities;

import android.os.Bundle;
import android.view.MenuItem;

import ru.ixdatix.tlum.R;

public class CitySelectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isDisplayHomeAsUp()) {
            if (getSupportActionBar() != null) {
                // Показать кнопку "домой"
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_city_select;
    }

    /**
     * Read once in onCreate to decide whether the home button appears; defaults to true.
     */
    protected boolean isDisplayHomeAsUp() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home behaves like the back button, closing this screen.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}

/*
 * Base for single-fragment screens. Subclasses supply the fragment and its tag, the layout is
 * activity_fragment_container, and the fragment is placed in content_frame.
 */
package ru.ixdatix.tlum.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import ru.ixdatix.tlum.R;

/**
 * A screen that hosts one framework fragment under a tag (the dialogs find it by that tag), with
 * the home arrow acting as Back. The fragment is added only on a fresh start; on recreation the
 * framework restores it.
 */
public abstract class FragmentHostActivity extends BaseActivity {

    /**
     * Called only when savedInstanceState is null, so it may read the launching intent to build
     * arguments.
     */
    protected abstract Fragment newFragment();

    protected abstract String getFragmentTag();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar can be absent, depending on the theme, so it is checked before use.
        if (getSupportActionBar() != null) {
            // Показать кнопку "домой"
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Adding the fragment again on recreation would stack a second copy on top of the one the
        // framework restores.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.content_frame, newFragment(), getFragmentTag())
                    .commit();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_fragment_container;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // super.onBackPressed is called directly, so any onBackPressed override in a
                // subclass is bypassed for the home arrow.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}

/*
 * Hosts a FilterFragment under its canonical class name, which is the tag its date dialogs use to
 * find it.
 */
package ru.ixdatix.tlum.activities;

import android.app.Fragment;

import ru.ixdatix.tlum.fragments.FilterFragment;

/**
 * Phone version of the events filter. FilterFragment sets the result and finishes this screen
 * itself, and passes the tag on to its date dialogs. It keeps isShowTypeFilter in its own saved state.
 */
public class FilterActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        // The first argument is always false here; the type filter is shown unless the caller
        // passes false.
        return FilterFragment.newInstance(false, getIntent().getBooleanExtra("isShowTypeFilter", true));
    }

    @Override
    protected String getFragmentTag() {
        return FilterFragment.class.getCanonicalName();
    }

}

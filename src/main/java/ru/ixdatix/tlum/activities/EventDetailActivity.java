/*
 * Gives FragmentHostActivity an EventDetailFragment built from the launching intent and tagged
 * EventDetailFragment.TAG.
 */
package ru.ixdatix.tlum.activities;

import android.app.Fragment;

import ru.ixdatix.tlum.fragments.EventDetailFragment;

/**
 * Event detail screen for the id in "idSelectEvent". Declared singleTask: after sign-in the same
 * instance is brought back with an intent that has no event id, and the fragment already shown is kept.
 */
public class EventDetailActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        // The id defaults to -1 when the extra is absent; this runs only on a fresh start.
        return EventDetailFragment.newInstance(getIntent().getIntExtra("idSelectEvent", -1));
    }

    @Override
    protected String getFragmentTag() {
        return EventDetailFragment.TAG;
    }

}

package ru.ixdatix.tlum.activities;

import android.os.Bundle;
import android.view.MenuItem;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.fragments.EventDetailFragment;

/**
 * Event detail screen. Hosts EventDetailFragment under its TAG, which the calendar dialogs use
 * to find it again. Declared singleTask: after sign-in the same instance is brought back with an
 * intent that has no event id, and the fragment already shown is kept.
 */
public class EventDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            // Показать кнопку "домой"
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the framework restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.content_frame, EventDetailFragment.newInstance(getIntent().getIntExtra("idSelectEvent", -1)),
                            EventDetailFragment.TAG)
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
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}

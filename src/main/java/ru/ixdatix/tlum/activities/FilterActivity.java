package ru.ixdatix.tlum.activities;

import android.os.Bundle;
import android.view.MenuItem;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.fragments.FilterFragment;

/**
 * Phone version of the events filter. FilterFragment sets the result and finishes this screen
 * itself; the tag is passed on by the fragment to its date dialogs.
 */
public class FilterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            // Показать кнопку "домой"
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Only on a fresh start: the fragment keeps isShowTypeFilter in its own saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.content_frame, FilterFragment.newInstance(false, getIntent().getBooleanExtra("isShowTypeFilter", true)),
                            FilterFragment.class.getCanonicalName())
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

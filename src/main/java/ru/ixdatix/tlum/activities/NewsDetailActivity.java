package ru.ixdatix.tlum.activities;

import android.os.Bundle;
import android.view.MenuItem;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.fragments.NewsDetailFragment;

/**
 * News detail screen. Hosts NewsDetailFragment under its TAG for the id in "idSelectNews".
 */
public class NewsDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            // Показать кнопку "домой"
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.content_frame, NewsDetailFragment.newInstance(getIntent().getIntExtra("idSelectNews", -1)),
                            NewsDetailFragment.TAG)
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

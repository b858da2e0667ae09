/*
 * Hosts a NewsDetailFragment tagged NewsDetailFragment.TAG; the id falls back to -1 when the extra
 * is absent.
 */
package ru.ixdatix.tlum.activities;

import android.app.Fragment;

import ru.ixdatix.tlum.fragments.NewsDetailFragment;

/**
 * News detail screen for the id in "idSelectNews".
 */
public class NewsDetailActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return NewsDetailFragment.newInstance(getIntent().getIntExtra("idSelectNews", -1));
    }

    @Override
    protected String getFragmentTag() {
        return NewsDetailFragment.TAG;
    }

}

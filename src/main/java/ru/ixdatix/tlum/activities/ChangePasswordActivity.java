/*
 * Hosts ChangePasswordFragment through FragmentHostActivity, which adds it only on a fresh start
 * and tags it with the fragment class's canonical name.
 */
package ru.ixdatix.tlum.activities;

import android.app.Fragment;

import ru.ixdatix.tlum.fragments.ChangePasswordFragment;

/**
 * Password change screen. ChangePasswordFragment finishes it after a successful change.
 */
public class ChangePasswordActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new ChangePasswordFragment();
    }

    @Override
    protected String getFragmentTag() {
        return ChangePasswordFragment.class.getCanonicalName();
    }

}

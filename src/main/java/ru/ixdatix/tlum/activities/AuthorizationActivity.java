/*
 * Authorization screen built on BaseActivity, which takes its layout from getLayoutResource and
 * provides the mToolbar field. A launch with the AUTHORIZATION_DATA_CHANGED extra set clears the
 * saved API key and opens the manual auth dialog at once. Both dialog paths remove any fragment
 * under the same tag in the same transaction that shows the new one. The up button hides the
 * keyboard before going back.
 */
package ru.ixdatix.tlum.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.dialogs.ManualAuthDialogFragment;
import ru.ixdatix.tlum.dialogs.NoNetworkAuthDialogFragment;
import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.utils.Constants;

public class AuthorizationActivity extends BaseActivity {
    private static final String ERROR_NETWORK_DIALOG = "ErrorNetworkDialog";
    private static final String MANUAL_AUTH_DIALOG = "ManualAuthDialog";

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_authorization;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The default of false means a plain launch keeps the stored key and shows no dialog.
        if (getIntent().getBooleanExtra(Constants.AUTHORIZATION_DATA_CHANGED, false)) {
            SavePreferences.get(this).setApiKey("");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // After a rotation, the restored dialog and the intent extra would both produce one,
            // so the old copy is removed first to keep a single instance.
            Fragment prevDialog = getSupportFragmentManager().findFragmentByTag(MANUAL_AUTH_DIALOG);
            if (prevDialog != null) {
                ft.remove(prevDialog);
            }

            new ManualAuthDialogFragment().show(ft, MANUAL_AUTH_DIALOG);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Uses the toolbar's window token because any view attached to the window works;
                // leaving without this can keep the keyboard open on the previous screen.
                imm.hideSoftInputFromWindow(mToolbar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                super.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void showErrorNetworkDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prevDialog = getSupportFragmentManager().findFragmentByTag(ERROR_NETWORK_DIALOG);
        if (prevDialog != null) {
            ft.remove(prevDialog);
        }

        NoNetworkAuthDialogFragment.newInstance(NoNetworkAuthDialogFragment.TYPE_AUTHORIZATION).show(ft, ERROR_NETWORK_DIALOG);
    }

    /**
     * Empty on purpose: the base hook does nothing on this screen.
     */
    @Override
    protected void showNoNetwork() {
    }
}

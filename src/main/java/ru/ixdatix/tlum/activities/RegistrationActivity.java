/*
 * Validates the form in isCorrectData, then chains two server calls: AuthApi.registration, and
 * from its onRegisterOk, AuthApi.authorize with the same e-mail and password. The activity is the
 * callback for both, so onError handles failures from either step. The email and password fields
 * are filled by isCorrectData and read again by the later callbacks. isEnabledScreen(false) locks
 * the form while the requests run, and onAuthOk or onError unlocks it.
 */
package ru.ixdatix.tlum.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiAuthCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiRegisterCallback;
import ru.ixdatix.tlum.dialogs.NoNetworkAuthDialogFragment;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.models.api.AuthApi;
import ru.ixdatix.tlum.models.api.UserApi;
import ru.ixdatix.tlum.models.dataobjects.User;
import ru.ixdatix.tlum.utils.ConstantNetwork;
import ru.ixdatix.tlum.utils.VerificationInputData;

/**
 * Registration form: e-mail, password, first and last name. After the account is created the
 * new user is signed in with the same e-mail and password, and MainActivity greets them with
 * the welcome dialog.
 */
public class RegistrationActivity extends BaseActivity implements View.OnClickListener, ApiRegisterCallback,
        ApiAuthCallback {
    /**
     * Tag of the no-network dialog, used to find and remove an earlier copy before a new one is
     * shown.
     */
    private static final String ERROR_NETWORK_DIALOG = "ErrorNetworkDialog";

    private EditText editTextEmail, editTextPassword, editTextFirstName, editTextLastName;
    private TextView textViewError;
    private ProgressBar progressBar;
    private Button buttonRegistration;
    /**
     * Set by isCorrectData on every tap and read again in onRegisterOk and onAuthOk; unlike the
     * names, neither is trimmed.
     */
    private String email, password;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_registration;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        editTextEmail = (EditText) findViewById(R.id.editTextRegistrationEmail);
        editTextPassword = (EditText) findViewById(R.id.editTextRegistrationPassword);
        editTextFirstName = (EditText) findViewById(R.id.editTextRegistrationFirstName);
        editTextLastName = (EditText) findViewById(R.id.editTextRegistrationLastName);
        textViewError = (TextView) findViewById(R.id.textViewRegistrationError);
        progressBar = (ProgressBar) findViewById(R.id.progressBarRegistration);
        buttonRegistration = (Button) findViewById(R.id.buttonRegistrationSend);

        buttonRegistration.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The keyboard is hidden before going back so it does not stay open over the
                // previous screen.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Any view attached to the window can supply the token; the base class's mToolbar
                // is used.
                imm.hideSoftInputFromWindow(mToolbar.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                super.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        // An invalid form only updates the error display: nothing is sent and the screen stays
        // enabled.
        if (isCorrectData()) {
            // The form is locked before the request, so a second tap cannot start a parallel
            // registration and the fields that feed email and password cannot change.
            isEnabledScreen(false);

            User user = new User();
            user.setEmail(email);
            user.setFirstName(editTextFirstName.getText().toString().trim());
            user.setLastName(editTextLastName.getText().toString().trim());
            // The password is passed as a separate argument, not on the User object.
            new AuthApi(this).registration(password, user, this);
        }
    }

    @Override
    public void onRegisterOk() {
        // The account exists now: sign in with the same e-mail and password.
        new AuthApi(this).authorize(email, password, this);
    }

    @Override
    public void onAuthOk() {
        // The form is unlocked first, so returning to this screen finds it usable.
        isEnabledScreen(true);

        // The same bookkeeping as a sign-in on the login screen.
        SavePreferences.get(this).setUserLogin(email);
        SavePreferences.get(this).setUserPassword(password);

        // Resets the push-token sent flag and its last-send time to zero for the new account.
        SavePreferences.get(this).setSentPushTokenToServer(false);
        SavePreferences.get(this).setLastDateSentPushToken(0);

        // No callback is passed, and MainActivity is started without waiting for this reply.
        new UserApi(this).getUser(null);

        // Filters are cleared so the new account starts without earlier selections.
        DataModel.get(this).clearFilters();

        // MainActivity shows the welcome dialog on its next resume.
        SavePreferences.get(this).setShowWelcomeDialogNeed(true);

        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity receives UPDATE_POSITION_MENU as true; this activity is not finished here.
        intent.putExtra(MainActivity.UPDATE_POSITION_MENU, true);
        startActivity(intent);
    }

    /**
     * Errors of both the registration and the sign-in after it.
     */
    @Override
    public void onError(ru.ixdatix.tlum.models.dataobjects.Error error) {
        // Unlocked first, whatever the failure, so the user can correct the form and send again.
        isEnabledScreen(true);

        // An offline failure hides the inline error and shows the dialog instead.
        if (error.getCode() == ConstantNetwork.ERROR_CODE_OFFLINE) {
            watchError(false, "");
            showErrorNetworkDialog();
        } else {
            // The server's first message is shown when it is present and non-empty; a null list,
            // an empty list or an empty first string falls back to R.string.error. Example: errors
            // ["E-mail taken"] shows that text, while [""] shows the generic error.
            if ((error.getErrors() != null && error.getErrors().size() > 0) &&
                    !TextUtils.isEmpty(error.getErrors().get(0)))
                watchError(true, error.getErrors().get(0));
            else
                watchError(true, getString(R.string.error));
        }
    }

    /**
     * Left empty so this screen skips the base class's no-network handling.
     */
    @Override
    protected void showNoNetwork() {
    }

    private void showErrorNetworkDialog() {
        // Any dialog still shown under the tag is removed in the same transaction, so repeated
        // offline errors leave one dialog rather than a stack.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prevDialog = getSupportFragmentManager().findFragmentByTag(ERROR_NETWORK_DIALOG);
        if (prevDialog != null) {
            ft.remove(prevDialog);
        }

        // show commits the transaction, including the removal above.
        NoNetworkAuthDialogFragment.newInstance(NoNetworkAuthDialogFragment.TYPE_REGISTRATION).show(ft, ERROR_NETWORK_DIALOG);
    }

    /**
     * The checks of the login screen for e-mail and password, and of the profile for the names:
     * the first name is required, the last name may stay empty.
     */
    private boolean isCorrectData() {
        // Kept untrimmed, unlike the names, so surrounding spaces reach the validators and the
        // server as typed.
        email = editTextEmail.getText().toString();
        password = editTextPassword.getText().toString();
        String firstName = editTextFirstName.getText().toString().trim();
        String lastName = editTextLastName.getText().toString().trim();

        boolean errorFormatPass = TextUtils.isEmpty(password) || !VerificationInputData.isPasswordValid(password) ||
                !VerificationInputData.isPasswordValidMask(password);
        boolean errorFormatEmail = TextUtils.isEmpty(email) || !VerificationInputData.isEmailValid(email);
        boolean errorFirstName = TextUtils.isEmpty(firstName) || !VerificationInputData.isNameValid(firstName);
        // There is no emptiness check, so an empty last name passes exactly when isNameValid
        // accepts an empty string.
        boolean errorLastName = !VerificationInputData.isNameValid(lastName);

        // Every field's background is reset on every check, so a field corrected since the last
        // tap loses its error frame.
        watchErrorEditText(editTextPassword, errorFormatPass);
        watchErrorEditText(editTextEmail, errorFormatEmail);
        watchErrorEditText(editTextFirstName, errorFirstName);
        watchErrorEditText(editTextLastName, errorLastName);

        // Only one message is shown, chosen in this order: e-mail or password, missing first name,
        // invalid first name, invalid last name. Example: a bad password together with an empty
        // first name shows error_login_auth, while both fields still get error frames.
        if (errorFormatEmail || errorFormatPass) {
            watchError(true, getString(R.string.error_login_auth));
        } else if (TextUtils.isEmpty(firstName)) {
            watchError(true, getString(R.string.error_field_required));
        } else if (errorFirstName) {
            watchError(true, getString(R.string.error_invalid_name));
        } else if (errorLastName) {
            watchError(true, getString(R.string.error_invalid_surname));
        } else {
            watchError(false, "");
        }

        // Agrees with the message chain: true exactly when no branch above showed an error.
        return !(errorFormatEmail || errorFormatPass || errorFirstName || errorLastName);
    }

    private void watchError(boolean isVisible, String textError) {
        // показываем и скрываем ошибку
        if (isVisible) {
            textViewError.setVisibility(View.VISIBLE);
            textViewError.setText(textError);
        } else {
            // INVISIBLE rather than GONE keeps the space, so the layout does not shift when the
            // error appears.
            textViewError.setVisibility(View.INVISIBLE);
        }
    }

    private void watchErrorEditText(EditText editText, boolean isVisible) {
        // изменяем фон edittext
        if (isVisible) {
            editText.setBackgroundResource(R.drawable.edittext_frame_error_selector);
        } else {
            editText.setBackgroundResource(R.drawable.edittext_frame_selector);
        }
    }

    /**
     * Also drives the progress bar, which is visible exactly while the form is locked.
     */
    private void isEnabledScreen(boolean isEnabled) {
        editTextEmail.setEnabled(isEnabled);
        editTextPassword.setEnabled(isEnabled);
        editTextFirstName.setEnabled(isEnabled);
        editTextLastName.setEnabled(isEnabled);

        buttonRegistration.setEnabled(isEnabled);

        if (isEnabled)
            progressBar.setVisibility(View.INVISIBLE);
        else
            progressBar.setVisibility(View.VISIBLE);
    }

}

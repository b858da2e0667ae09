/*
 * Lets the user change their password: the current, new and repeated new password are checked
 * locally, and only when all pass is the change sent through AuthApi with this fragment as the
 * callback. Submitting sets isLoading and locks the form, and onChangePasswordOk or onError clears
 * that state and unlocks it again. The typed texts survive recreation through the saved-state
 * bundle. The passwordOld, passwordNew and passwordNewRepeat fields carry the values last restored
 * or accepted. Views must be bound by setupView before any state is applied, because
 * displayInfoPass writes straight into them.
 */
package ru.ixdatix.tlum.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiChangePasswordCallback;
import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.models.api.AuthApi;
import ru.ixdatix.tlum.utils.VerificationInputData;

public class ChangePasswordFragment extends Fragment implements View.OnClickListener, ApiChangePasswordCallback {
    /**
     * Bundle keys under which onSaveInstanceState stores the three texts and the loading flag, and
     * loadInstanceState reads them back.
     */
    private static final String PASSWORD_OLD = "passwordOld";
    private static final String PASSWORD_NEW = "passwordNew";
    private static final String PASSWORD_NEW_REPEAT = "passwordNewRepeat";
    private static final String IS_LOADING = "isLoading";
    private EditText editTextPasswordOld;
    private EditText editTextPasswordNew;
    private EditText editTextPasswordNewRepeat;
    private Button buttonChangePassword;
    /**
     * Hold the texts restored at creation and then the values accepted by isCorrectData; onClick
     * sends these rather than the live input text, and onChangePasswordOk stores passwordNew.
     */
    private String passwordOld;
    private String passwordNew;
    private String passwordNewRepeat;
    /**
     * True from submission until a callback answers; while it is true the form stays locked.
     */
    private boolean isLoading;


    public ChangePasswordFragment() {
        // Required empty public constructor
    }

    /**
     * setupView must run before loadInstanceState, because restoring writes texts and enabled
     * states into the views that setupView finds.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        setupView(view);
        loadInstanceState(savedInstanceState);

        return view;
    }

    private void setupView(View view) {
        editTextPasswordOld = (EditText) view.findViewById(R.id.editTextPasswordOld);
        editTextPasswordNew = (EditText) view.findViewById(R.id.editTextPasswordNew);
        editTextPasswordNewRepeat = (EditText) view.findViewById(R.id.editTextPasswordNewRepeat);
        buttonChangePassword = (Button) view.findViewById(R.id.buttonChangePassword);

        // Clicks reach onClick, which picks the action by view id.
        buttonChangePassword.setOnClickListener(this);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Saves the live input texts rather than the fields, so text typed but not yet submitted also
     * survives recreation.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        outState.putString(PASSWORD_OLD, editTextPasswordOld.getText().toString());
        outState.putString(PASSWORD_NEW, editTextPasswordNew.getText().toString());
        outState.putString(PASSWORD_NEW_REPEAT, editTextPasswordNewRepeat.getText().toString());
        outState.putBoolean(IS_LOADING, isLoading);

        super.onSaveInstanceState(outState);
    }

    /**
     * With no saved state every text starts empty; either way the form ends unlocked and filled
     * from the fields.
     */
    private void loadInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            passwordOld = savedInstanceState.getString(PASSWORD_OLD);
            passwordNew = savedInstanceState.getString(PASSWORD_NEW);
            passwordNewRepeat = savedInstanceState.getString(PASSWORD_NEW_REPEAT);
            // A change sent before recreation answers the fragment that sent it, not this one, so
            // the saved flag is not restored and the controls stay usable.
            isLoading = false;
        } else {
            passwordOld = "";
            passwordNew = "";
            passwordNewRepeat = "";
            isLoading = false;
        }
        displayInfoPass(!isLoading);
    }

    /**
     * Unlocking also writes the stored texts back into the inputs; locking leaves the texts as
     * they are and only disables the button and inputs.
     */
    private void displayInfoPass(boolean isEnabled) {
        if (isEnabled) {
            buttonChangePassword.setEnabled(true);
            editTextPasswordOld.setText(passwordOld);
            editTextPasswordOld.setEnabled(true);
            editTextPasswordNew.setText(passwordNew);
            editTextPasswordNew.setEnabled(true);
            editTextPasswordNewRepeat.setText(passwordNewRepeat);
            editTextPasswordNewRepeat.setEnabled(true);
        } else {
            buttonChangePassword.setEnabled(false);
            editTextPasswordOld.setEnabled(false);
            editTextPasswordNew.setEnabled(false);
            editTextPasswordNewRepeat.setEnabled(false);
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonChangePassword:
                // On success validation has already copied the accepted texts into the fields that
                // the API call sends.
                if (isCorrectData()) {
                    isLoading = true;
                    displayInfoPass(false);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden through the button's window token, because the inputs
                    // have just been disabled.
                    imm.hideSoftInputFromWindow(buttonChangePassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // The answer arrives at onChangePasswordOk or onError, and both clear
                    // isLoading and unlock the form.
                    new AuthApi(getActivity()).changePassword(passwordOld, passwordNew, this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the new password first and the current one second, and shows every error at once. The
     * second block runs later, so its focusView wins: with both fields empty, both show errors and
     * focus goes to the current-password field. Each field is copied into its member only when its
     * own checks pass.
     */
    private boolean isCorrectData() {
        editTextPasswordOld.setError(null);
        editTextPasswordNew.setError(null);
        editTextPasswordNewRepeat.setError(null);

        String passwordOld = editTextPasswordOld.getText().toString();
        String passwordNew = editTextPasswordNew.getText().toString();
        String passwordNewRepeat = editTextPasswordNewRepeat.getText().toString();

        View focusView = null;
        boolean error = false;

        if (TextUtils.isEmpty(passwordNew)) {
            editTextPasswordNew.setError(getString(R.string.error_password_new_empty));
            focusView = editTextPasswordNew;
            error = true;
        } else if (!VerificationInputData.isPasswordValid(passwordNew)) {
            editTextPasswordNew.setError(getString(R.string.error_password_too_short));
            focusView = editTextPasswordNew;
            error = true;
        } else if (!VerificationInputData.isPasswordValidMask(passwordNew)) {
            editTextPasswordNew.setError(getString(R.string.error_invalid_password_mask));
            focusView = editTextPasswordNew;
            error = true;
        } else if (!VerificationInputData.isPasswordCompare(passwordNew, passwordNewRepeat)) {
            editTextPasswordNewRepeat.setError(getString(R.string.error_passwords_mismatch));
            focusView = editTextPasswordNewRepeat;
            error = true;
        } else {
            // Both members take passwordNew, which by now equals the repeated text.
            this.passwordNew = passwordNew;
            this.passwordNewRepeat = passwordNew;
        }

        if (TextUtils.isEmpty(passwordOld)) {
            editTextPasswordOld.setError(getString(R.string.error_password_old_empty));
            focusView = editTextPasswordOld;
            error = true;
        } else if (!VerificationInputData.isPasswordValid(passwordOld)) {
            editTextPasswordOld.setError(getString(R.string.error_password_too_short));
            focusView = editTextPasswordOld;
            error = true;
        } else if (!VerificationInputData.isPasswordValidMask(passwordOld)) {
            editTextPasswordOld.setError(getString(R.string.error_invalid_password_mask));
            focusView = editTextPasswordOld;
            error = true;
        } else if (passwordOld.compareTo(passwordNew) == 0) {
            editTextPasswordOld.setError(getString(R.string.error_password_is_match));
            focusView = editTextPasswordOld;
            error = true;
        } else {
            this.passwordOld = passwordOld;
        }

        if (error && focusView != null) {
            focusView.requestFocus();
        }

        return !error;
    }

    /**
     * After a successful change, shows a message, unlocks the form and closes the hosting
     * activity; the screen work is skipped when the fragment is detached.
     */
    @Override public void onChangePasswordOk() {
        // The new password is kept for the re-login even when the screen is gone by now.
        SavePreferences.get(getActivity()).setUserPassword(passwordNew);

        if (getActivity() != null) {
            Toast
                .makeText(getActivity().getApplicationContext(), getResources().getString(R.string.string_success_password_changed), Toast.LENGTH_SHORT)
                .show();

            isLoading = false;
            displayInfoPass(true);
            getActivity().finish();
        }
    }

    /**
     * Shows the first server message when the error carries any, and a generic message otherwise.
     */
    @Override public void onError(ru.ixdatix.tlum.models.dataobjects.Error error) {
        if (getActivity() != null) {
            if (error.getErrors() != null && error.getErrors().size() > 0)
                Toast.makeText(getActivity().getApplicationContext(), error.getErrors().get(0), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }

        // The flag and the form are reset whether or not an activity is attached.
        isLoading = false;
        displayInfoPass(true);
    }
}

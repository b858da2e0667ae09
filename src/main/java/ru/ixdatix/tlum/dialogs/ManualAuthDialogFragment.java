/*
 * Builds a plain AlertDialog with one message and an OK button. It is hosted in an
 * AppCompatDialogFragment, so the framework recreates it with its activity.
 */
package ru.ixdatix.tlum.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;

import ru.ixdatix.tlum.R;

/**
 * Tells the user that the sign-in data changed and that they must sign in again. The OK button
 * only closes the dialog over the sign-in screen.
 */
public class ManualAuthDialogFragment extends AppCompatDialogFragment {

    @Override
    @NonNull
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.string_notification_authorization_data_changed)
                .setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                    // The empty listener is enough, because a positive button dismisses the dialog
                    // by itself after the listener returns.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        return adb.create();
    }
}

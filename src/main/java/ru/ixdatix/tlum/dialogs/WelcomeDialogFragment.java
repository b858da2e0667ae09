/*
 * Shows a one-button welcome message dialog, and pressing the continue button only dismisses it
 * without passing any result back.
 */
package ru.ixdatix.tlum.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;

import ru.ixdatix.tlum.R;

public class WelcomeDialogFragment extends AppCompatDialogFragment {

    @NonNull
    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
            .setMessage(R.string.string_notification_welcome_to_tlum_club)
            .setPositiveButton(R.string.string_continue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only the dialog is closed, and nothing is reported to the host activity.
                    dismiss();
                }
            });

        return adb.create();
    }
}

/*
 * Builds an AlertDialog with the no-network message and a single continue button, and closing is
 * the only effect of that choice.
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
 * Диалог отсутствия сети. The continue button only closes the dialog.
 */
public class NoNetworkDialogFragment extends AppCompatDialogFragment {

    @Override
    @NonNull
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        // The builder takes getActivity(), so the dialog can only be created while the fragment is
        // attached.
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.string_notification_no_network)
                .setPositiveButton(R.string.string_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        return adb.create();
    }
}

/*
 * Tells the user that no network was available during authorization or registration, with one
 * button that only closes the dialog. The type passed to newInstance is kept in the arguments and
 * selects the first part of the message. No listener is involved.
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
 * Диалог отсутствия сети.
 */
public class NoNetworkAuthDialogFragment extends AppCompatDialogFragment {

    private static final String TYPE_DIALOG = "typeDialog";
    public static final int TYPE_AUTHORIZATION = 0;
    public static final int TYPE_REGISTRATION = 1;

    /**
     * Конструктор.
     *
     * @param typeDialog - тип диалога (авторизация или регистрация).
     * @return - экземпляр диалога.
     */
    public static NoNetworkAuthDialogFragment newInstance(int typeDialog) {

        NoNetworkAuthDialogFragment fragment = new NoNetworkAuthDialogFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE_DIALOG, typeDialog);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Возвращает тип диалога.
     */
    public int getTypeDialog() {
        // Falls back to TYPE_AUTHORIZATION when the key is absent.
        return getArguments().getInt(TYPE_DIALOG, TYPE_AUTHORIZATION);
    }

    @Override
    @NonNull
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {

        StringBuilder builderMsg = new StringBuilder();

        // Any type other than TYPE_AUTHORIZATION, not only TYPE_REGISTRATION, selects the
        // registration text.
        if (getTypeDialog() == TYPE_AUTHORIZATION) {
            builderMsg.append(getResources().getString(R.string.string_during_authorization));
        } else {
            builderMsg.append(getResources().getString(R.string.string_during_registration));
        }

        // The message is the chosen prefix, one space, then the network failure text.
        builderMsg.append(" ");
        builderMsg.append(getResources().getString(R.string.string_notification_network_failure_occurred));
        String message = builderMsg.toString();

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.string_notification_no_network))
                .setMessage(message)
                .setPositiveButton(R.string.string_continue, new DialogInterface.OnClickListener() {
                    // The listener does nothing; the dialog still closes, because AlertDialog
                    // buttons dismiss it by default.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        return adb.create();
    }
}

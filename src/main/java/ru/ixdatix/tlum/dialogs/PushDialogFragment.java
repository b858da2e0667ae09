/*
 * Shows a received push message in an alert with a fixed title, the message text, an optional
 * large icon and an OK button. newInstance stores the text and the bitmap in the arguments, and
 * onCreateDialog reads them back through the two getters.
 */
package ru.ixdatix.tlum.dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;

import ru.ixdatix.tlum.R;

/**
 * Диалоговое окно push-уведомления.
 */

public class PushDialogFragment extends AppCompatDialogFragment {

    private static final String PUSH_MESSAGE = "pushMessage";
    private static final String PUSH_LARGE_ICON = "pushLargeIcon";

    /**
     * Конструктор.
     *
     * @param pushMessage - push сообщение.
     * @param pushLargeIcon - большая иконка.
     * @return - экземпляр диалога.
     */
    public static PushDialogFragment newInstance(String pushMessage, Bitmap pushLargeIcon) {

        PushDialogFragment fragment = new PushDialogFragment();
        Bundle args = new Bundle();
        args.putString(PUSH_MESSAGE, pushMessage);
        // The bitmap goes into the bundle as a Parcelable, so it is kept with the arguments when
        // the dialog is recreated.
        args.putParcelable(PUSH_LARGE_ICON, pushLargeIcon);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Возвращает push-сообщение.
     */
    public String getPushMessage() {
        // Returns empty text when the fragment has no arguments.
        return getArguments() != null ? getArguments().getString(PUSH_MESSAGE) : "";
    }

    /**
     * Возвращает большую иконку push сообщения.
     */
    public Bitmap getPushLargeIcon() {
        return getArguments().getParcelable(PUSH_LARGE_ICON);
    }

    @Override
    @NonNull
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {

        String pushMessage = getPushMessage();
        Bitmap largeIcon = getPushLargeIcon();

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                    // The empty listener still closes the dialog, because AlertDialog buttons
                    // dismiss it by default.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setTitle(getString(R.string.push_notification))
                .setMessage(pushMessage);
        // A null bitmap leaves the dialog without an icon.
        if (largeIcon != null) {
            adb.setIcon(new BitmapDrawable(getResources(), largeIcon));
        }

        return adb.create();
    }
}

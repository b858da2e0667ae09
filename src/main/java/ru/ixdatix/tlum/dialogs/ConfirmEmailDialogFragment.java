/*
 * Offers to send an email again and reports the choice as a boolean to the hosting activity
 * through OnSendEmailAgainListener. The positive button reports true, while the close icon in the
 * custom layout reports false and then dismisses. The listener is taken in onAttach and cleared in
 * onDetach.
 */
package ru.ixdatix.tlum.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;

import ru.ixdatix.tlum.R;

public class ConfirmEmailDialogFragment extends AppCompatDialogFragment
    implements View.OnClickListener {

    private OnSendEmailAgainListener mOnSendEmailAgainListener;

    public interface OnSendEmailAgainListener {
        void onSendEmailAgain(boolean send);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The hosting activity must implement OnSendEmailAgainListener, or this cast throws
        // ClassCastException.
        mOnSendEmailAgainListener = (OnSendEmailAgainListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnSendEmailAgainListener = null;
    }

    @Override
    @NonNull
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialogfragment_send_email_again, null);
        // The close icon is part of the inflated layout, so its click arrives at onClick below.
        view.findViewById(R.id.imgbtn_close).setOnClickListener(this);

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.string_send_mail_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOnSendEmailAgainListener.onSendEmailAgain(true);
                    }
                });
        return adb.create();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.imgbtn_close:
                // The listener is told before the dialog is dismissed.
                mOnSendEmailAgainListener.onSendEmailAgain(false);
                this.dismiss();
                break;
        }
    }
}

/*
 * Asks the user to confirm removing an event from the calendar and reports the answer to the
 * hosting activity. Cancel reports false and OK reports true, each together with the caller's tag
 * that newInstance stored in the arguments. The listener comes from the activity in onAttach and
 * is cleared in onDetach.
 */
package ru.ixdatix.tlum.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;

import ru.ixdatix.tlum.R;

/**
 * Диалог подтверждения удаления события из дневника.
 */
public class ConfirmDellEventDialogFragment  extends AppCompatDialogFragment {

    private static final String TAG_PARENT_FRAGMENT = "tagFragment";
    private OnDellEventFromCalendarListener mOnDellEventFromCalendarListener;

    /**
     * Конструктор.
     *
     * @param tagFragment  - тег фрагмента вызвавшего диалог.
     * @return - экземпляр диалога.
     */
    public static ConfirmDellEventDialogFragment newInstance(String tagFragment) {
        ConfirmDellEventDialogFragment fragment = new ConfirmDellEventDialogFragment();
        Bundle args = new Bundle();
        args.putString(TAG_PARENT_FRAGMENT, tagFragment);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Возвращает тег фрагмента вызвавшего диалог.
     */
    public String getTagFragment() {
        return getArguments().getString(TAG_PARENT_FRAGMENT);
    }

    /**
     * Интерфейс удаление события из дневника.
     */
    public interface OnDellEventFromCalendarListener {
        /**
         * Удаление события.
         *
         * @param confirmed - удаление подтверждено
         * @param tagFragment - тег фрагмента
         */
        void onDellEventFromCalendar(boolean confirmed, String tagFragment);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The hosting activity must implement OnDellEventFromCalendarListener, or this cast throws
        // ClassCastException.
        mOnDellEventFromCalendarListener = (OnDellEventFromCalendarListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnDellEventFromCalendarListener = null;
    }

    @Override
    @NonNull
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {

        // Title and message come from string resources, with no custom layout.
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.message_dell))
                .setMessage(getResources().getString(R.string.message_event_dell_in_calendar_info))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons go through the same callback and differ only in the flag;
                        // closing the dialog some other way, such as with the back key, reaches
                        // neither of them.
                        mOnDellEventFromCalendarListener.onDellEventFromCalendar(false, getTagFragment());
                    }
                })
                .setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tag is read from the arguments at click time, so the activity learns
                        // which caller the answer belongs to.
                        mOnDellEventFromCalendarListener.onDellEventFromCalendar(true, getTagFragment());
                    }
                });

        return adb.create();
    }
}

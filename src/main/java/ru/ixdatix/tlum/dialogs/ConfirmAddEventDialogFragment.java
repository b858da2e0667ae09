/*
 * Offers the user a move to the calendar screen, using a custom layout that carries its own close
 * icon. The positive button passes the caller's tag, stored in the arguments by newInstance, to
 * the hosting activity through OnGoMyCalendarFragmentListener. The close icon only dismisses the
 * dialog. The listener is taken from the activity in onAttach and cleared in onDetach.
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

/**
 * Диалог с выбором перейти в дневник.
 */
public class ConfirmAddEventDialogFragment extends AppCompatDialogFragment
        implements View.OnClickListener{

    private static final String TAG_PARENT_FRAGMENT = "tagFragment";
    private OnGoMyCalendarFragmentListener mOnGoMyCalendarFragmentListener;


    /**
     * Конструктор.
     *
     * @param tagFragment  - тег фрагмента вызвавшего диалог.
     * @return - экземпляр диалога.
     */
    public static ConfirmAddEventDialogFragment newInstance(String tagFragment) {
        ConfirmAddEventDialogFragment fragment = new ConfirmAddEventDialogFragment();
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
     * Интерфейс переходы фрагмент дневник.
     */
    public interface OnGoMyCalendarFragmentListener {
        /**
         * Переход на вкладку дневник.
         *
         * @param tagFragment - тег фрагмента.
         */
        void onGoMyCalendarFragment(String tagFragment);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The hosting activity must implement OnGoMyCalendarFragmentListener, or this cast throws
        // ClassCastException.
        mOnGoMyCalendarFragmentListener = (OnGoMyCalendarFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnGoMyCalendarFragmentListener = null;
    }

    @Override
    @NonNull
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_go_my_calendar, null);
        // The close icon lives in the inflated layout, not in the dialog's button row, so its
        // click arrives at this fragment's onClick.
        view.findViewById(R.id.imgbtn_close).setOnClickListener(this);

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.message_go_my_calendar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tag is read from the arguments at click time and passed on
                        // unchanged.
                        mOnGoMyCalendarFragmentListener.onGoMyCalendarFragment(getTagFragment());
                    }
                });

        return adb.create();
    }

    @Override
    public void onClick(View v) {

        // Only the close icon is handled; it dismisses without calling the listener, so the
        // activity gets no callback for that choice.
        switch (v.getId()) {

            case R.id.imgbtn_close:
                this.dismiss();
                break;
        }
    }
}

package ru.ixdatix.tlum.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

import ru.ixdatix.tlum.R;

/**
 * Диалог с выбором даты рождения.
 */
public class BirthdayDialogFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    private static final String TAG_PARENT_FRAGMENT = "BirthdayDialogFragment";
    private static final String MILLIS_DATE = "millisDate";
    private OnConfirmSelectedBirthdayListener mOnConfirmListener;

    /**
     * Конструктор.
     *
     * @param millisDate - дата рождения в милисекундах.
     * @param tagFragment  - тег фрагмента вызвавшего диалог.
     * @return - экземпляр диалога.
     */
    public static BirthdayDialogFragment newInstance(long millisDate, String tagFragment) {
        BirthdayDialogFragment fragment = new BirthdayDialogFragment();
        Bundle args = new Bundle();
        args.putLong(MILLIS_DATE, millisDate);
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
     * Возвращает дату рождения в милисекундах.
     */
    public long getMillisDate() {
        return getArguments().getLong(MILLIS_DATE);
    }

    /**
     * Интерфейс слушателя выбора даты рождения.
     */
    public interface OnConfirmSelectedBirthdayListener {
        /**
         * Событие выбора даты рождения - дата приходит в виде милисекунд.
         *
         * @param millisDate - дата рожджения в милисекундах
         */
        void onConfirmSelectedBirthdayListener(long millisDate, String tag);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The tag must be non-null, because length() is called on it.
        if (getTagFragment().length() > 0) {
            mOnConfirmListener = (OnConfirmSelectedBirthdayListener) getFragmentManager()
                    .findFragmentByTag(getTagFragment());
        } else {
            mOnConfirmListener = (OnConfirmSelectedBirthdayListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnConfirmListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the passed date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        // The millisecond value is read in the device's default time zone.
        c.setTime(new Date(getMillisDate()));
        int years = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, the same as DatePickerDialog expects. No conversion is
        // needed.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        Dialog picker = new DatePickerDialog(getActivity(), this, years, month, day);
        picker.setTitle(getString(R.string.search_date));
        return picker;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // DatePickerDialog is an android.app.AlertDialog, so this cast holds. The positive button
        // is available only after super.onStart has shown the dialog.
        AlertDialog dialogInstance = (AlertDialog) getDialog();
        Button positiveButton = dialogInstance.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setText(getResources().getString(R.string.isReady));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        final Calendar c = Calendar.getInstance();
        // set() replaces only the date fields. Hour, minute, second and millisecond keep the
        // current time of day, so the reported value contains that time.
        c.set(year, monthOfYear, dayOfMonth);
        // The reported tag is the tag this dialog was shown with, not the tag stored in the
        // arguments.
        mOnConfirmListener.onConfirmSelectedBirthdayListener(c.getTimeInMillis(), getTag());
    }
}

/*
 * Shows a month calendar inside an alert dialog so the user can pick a day for an event and hand
 * it to the hosting activity. newInstance packs the caller's tag and the event into the arguments.
 * onCreateDialog reads the event back, inflates the layout and wires the calendar and the two
 * month arrows in setupView. The event's time span limits the calendar period, and the shown and
 * selected month, year and day are saved in onSaveInstanceState and restored in setupView. On the
 * add button, the chosen date, the event id and the tag go to the activity through
 * OnAddEventWithDate, which onAttach takes from the activity and onDetach clears.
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
import android.widget.ImageButton;
import android.widget.TextView;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.models.dataobjects.Event;
import ru.ixdatix.tlum.views.CalendarSelectView;

/**
 * Диалог с выбором дня указанием даты события.
 */
public class AddDateEventDialog  extends AppCompatDialogFragment
        implements CalendarSelectView.OnNewMonth {

    /**
     * Argument and saved-state keys; the five SAVE_ keys are written together in
     * onSaveInstanceState and read back together in setupView.
     */
    private static final String TAG_PARENT_FRAGMENT = "tagFragment";
    private static final String ARG_EVENT = "event";
    private static final String SAVE_DAY_SELECT = "daySelect";
    private static final String SAVE_MONTH_SELECT = "monthSelect";
    private static final String SAVE_YEAR_SELECT = "yearSelect";
    private static final String SAVE_MONTH_SHOW = "monthShow";
    private static final String SAVE_YEAR_SHOW = "dayShow";

    /**
     * Set in onAttach and cleared in onDetach; the add button checks it for null before calling
     * it.
     */
    private OnAddEventWithDate mOnAddEventWithDate;
    private TextView mTextViewDate;
    private CalendarSelectView mCalendarSelectView;
    /**
     * Event being dated; it is filled in onCreateDialog before setupView runs, because setupView
     * reads its time span.
     */
    private Event event;

    /**
     * Конструктор.
     *
     * @param tagFragment  - тег фрагмента вызвавшего диалог.
     * @param evt - добавляемое событие.
     * @return - экземпляр диалога.
     */
    public static AddDateEventDialog newInstance(String tagFragment, Event evt) {
        // Tag and event travel in the arguments bundle, which the fragment framework keeps when it
        // recreates the dialog, so the getters read them from there rather than from fields.
        AddDateEventDialog fragment = new AddDateEventDialog();
        Bundle args = new Bundle();
        args.putString(TAG_PARENT_FRAGMENT, tagFragment);
        args.putParcelable(ARG_EVENT, evt);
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
     * Возвращает событие добавляемое в дневник пользователя.
     */
    public Event getEvent() {
        // Falls back to a fresh Event when the arguments hold none, so callers always get a
        // non-null object.
        Event event = getArguments().getParcelable(ARG_EVENT);
        if (event == null) {
            event = new Event();
        }

        return event;
    }

    /**
     * Implemented by the hosting activity; it receives the caller's tag, the event id and the date
     * returned by the calendar's getSelectDate.
     */
    public interface OnAddEventWithDate {
        /**
         * Добавление даты события.
         *
         * @param tagFragment - тег фрагмента.
         * @param eventId - идентификатор события.
         * @param millisDate - дата события.
         */
        void onAddEventWithDate(String tagFragment, int eventId, long millisDate);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement OnAddEventWithDate, or this cast throws
        // ClassCastException.
        mOnAddEventWithDate = (OnAddEventWithDate) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnAddEventWithDate = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If the view has not been built yet, the calendar is null and -1 is stored under all five
        // keys, so setupView always finds every key on restore.
        if (mCalendarSelectView != null) {
            outState.putInt(SAVE_DAY_SELECT, mCalendarSelectView.getSelectDay());
            outState.putInt(SAVE_MONTH_SELECT, mCalendarSelectView.getSelectMonth());
            outState.putInt(SAVE_YEAR_SELECT, mCalendarSelectView.getSelectYear());
            outState.putInt(SAVE_MONTH_SHOW, mCalendarSelectView.getMonthOfYear());
            outState.putInt(SAVE_YEAR_SHOW, mCalendarSelectView.getYear());
        } else {
            outState.putInt(SAVE_DAY_SELECT, -1);
            outState.putInt(SAVE_MONTH_SELECT, -1);
            outState.putInt(SAVE_YEAR_SELECT, -1);
            outState.putInt(SAVE_MONTH_SHOW, -1);
            outState.putInt(SAVE_YEAR_SHOW, -1);
        }
    }

    @Override
    @NonNull
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_date_event, null);
        // event must be set before setupView, which passes its time span to the calendar.
        event = getEvent();
        setupView(view, savedInstanceState);

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.string_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        if (event == null) {
                            event = new Event();
                        }

                        // No callback is made once the fragment is detached, or if the layout had
                        // no calendar view.
                        if (mCalendarSelectView != null && mOnAddEventWithDate != null) {
                            long date = mCalendarSelectView.getSelectDate();
                            // Only a date above 1 is passed on; for any other value the dialog
                            // closes without reporting anything.
                            if (date > 1) {
                                mOnAddEventWithDate.onAddEventWithDate(
                                        getTagFragment(), event.getId(), date);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        return adb.create();
    }

    /**
     * Called by the calendar through setOnNewMonthListener; the label is taken from the view's
     * getMonth, not from the passed text.
     */
    @Override
    public void onNewMonth(String text) {
        if (mTextViewDate != null) {
            mTextViewDate.setText(mCalendarSelectView.getMonth());
        }
    }

    private void setupView(View view, Bundle savedInstanceState) {

        mCalendarSelectView = (CalendarSelectView) view.findViewById(R.id.calendarSelectView);
        mTextViewDate = (TextView) view.findViewById(R.id.textViewDate);
        ImageButton imageButtonForward = (ImageButton) view.findViewById(R.id.imageButtonForward);
        ImageButton imageButtonBack = (ImageButton) view.findViewById(R.id.imageButtonBack);

        if (mCalendarSelectView != null) {
            if (event != null) {
                // Each bound is cast to long before it is multiplied by 1000, so the product is
                // computed in 64 bits; a value of 3,000,000 gives 3,000,000,000 instead of
                // wrapping past the int limit.
                mCalendarSelectView.setPeriod(
                        (long) event.getTimeFrom() * 1000,
                        (long) event.getTimeTo() * 1000);
            }

            // Saved state is applied after the period, with the shown month set before the
            // selected date; if the view was never built before saving, every value here is -1.
            if (savedInstanceState != null) {
                mCalendarSelectView.setMonthDisplay(
                        savedInstanceState.getInt(SAVE_YEAR_SHOW),
                        savedInstanceState.getInt(SAVE_MONTH_SHOW));
                mCalendarSelectView.setupSelectedDate(
                        savedInstanceState.getInt(SAVE_YEAR_SELECT),
                        savedInstanceState.getInt(SAVE_MONTH_SELECT),
                        savedInstanceState.getInt(SAVE_DAY_SELECT));
            }

            // The label is filled from the calendar, and generateDateInView runs only after the
            // period, the restored state and the listener are in place.
            setTextMonth(mCalendarSelectView.getMonth());
            mCalendarSelectView.setOnNewMonthListener(this);
            mCalendarSelectView.generateDateInView();
        }

        // Each arrow shifts the shown month by one and then rewrites the label from the calendar.
        imageButtonForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCalendarSelectView != null) {
                    mCalendarSelectView.nextMonth();
                    setTextMonth(mCalendarSelectView.getMonth());
                }
            }
        });

        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCalendarSelectView != null) {
                    mCalendarSelectView.previousMonth();
                    setTextMonth(mCalendarSelectView.getMonth());
                }
            }
        });
    }

    /**
     * Null-checked label setter used by setupView and by both arrows.
     */
    private void setTextMonth(String text) {
        if (mTextViewDate != null) {
            mTextViewDate.setText(text);
        }
    }
}

/*
 * Month-grid date picker: once the week header has been laid out with a non-zero width, it builds
 * 42 square cells (6 rows of 7) and fills them with dates and states. generateDateInView starts
 * from the Monday on or before the 1st of the displayed month (mYear/mMonth). It gives each cell a
 * date and a state from the period set by setPeriod and the current selection. Clicks reach
 * selectCell, which either moves the selection within the month or stores an in-period day of a
 * neighbouring month and switches month through nextMonth/previousMonth. Those methods redraw and
 * pass the getMonth label to the OnNewMonth listener. All dates are built in GMT, and the
 * selection is held as three int fields with -1 meaning none.
 */
package ru.ixdatix.tlum.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.utils.DateUtil;

public class CalendarSelectView extends RelativeLayout {

    private LinearLayout mLayoutDaysCalendar, mLinearLayoutWeek;
    /**
     * Displayed year and month, with the month counted 1 to 12 as Joda uses it.
     */
    private int mYear, mMonth;

    private OnNewMonth mOnNewMonthListener;
    /**
     * Cells in row-major order, so a cell's index is its grid position and its click tag; stays
     * empty until the first layout pass, and generateDateInView does nothing while it is empty.
     */
    private ArrayList<CellCalendarView> mListDayView = new ArrayList<CellCalendarView>();

    /**
     * -1 in all three means nothing is selected yet; generateDateInView may then pick today or the
     * first in-period day.
     */
    private int mSelectedYear = -1;
    private int mSelectedMonth = -1;
    private int mSelectedDay = -1;

    /**
     * Period bounds split into day, month and year by setPeriod; generateDateInView rebuilds them
     * into GMT DateTimes on every fill.
     */
    private int mDayFrom = 0;
    private int mMonthFrom = 0;
    private int mYearFrom = 0;

    private int mDayTo = 0;
    private int mMonthTo = 0;
    private int mYearTo = 0;

    /**
     * Index of the selected cell in mListDayView, or -1; month changes reset it so the next fill
     * finds the selection again.
     */
    private int mPositionSelected = -1;
    /**
     * Grid width in pixels: the week header's width, capped by R.dimen.max_width_calendar.
     */
    private int mWidthContent = 0;

    /**
     * In the layout editor initControl is skipped, so the view shows nothing there.
     */
    public CalendarSelectView(Context context) {
        super(context);
        if (!isInEditMode()) {
            initControl(context);
        }
    }

    public CalendarSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initControl(context);
        }
    }

    public CalendarSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            initControl(context);
        }
    }

    private void initControl(Context context) {

        // The context is cast to Activity, so this view must be created with an Activity context
        // or the cast throws.
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        inflater.inflate(R.layout.calendar_select_date_view, this);

        // Set before the grid exists so the first fill, triggered from the layout listener, shows
        // the current month.
        setupDefaultDate();

        mLinearLayoutWeek = (LinearLayout) findViewById(R.id.linearLayoutWeek);
        mLayoutDaysCalendar = (LinearLayout) findViewById(R.id.layoutDaysCalendar);

        // Cell size depends on the header width, known only after layout; passes with width 0 are
        // ignored and the listener stays, and the first positive width builds the grid and removes
        // the listener.
        mLinearLayoutWeek.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onGlobalLayout() {
                if (mLinearLayoutWeek.getWidth() > 0) {
                    mWidthContent = mLinearLayoutWeek.getWidth();
                    // Example: a 1080 px header with a 700 px cap gives mWidthContent 700, so
                    // cells of 100 px.
                    int maxWidth = (int) getResources().getDimension(R.dimen.max_width_calendar);
                    if (maxWidth < mWidthContent) {
                        mWidthContent = maxWidth;
                    }
                    generateListViewDay();
                    // Below JELLY_BEAN_MR1 the older, deprecated remover name is used.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mLinearLayoutWeek.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mLinearLayoutWeek.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
    }

    private void setupDefaultDate() {
        mYear = DateTime.now().getYear();
        mMonth = DateTime.now().getMonthOfYear();
    }

    /**
     * Builds the 42 cells only on the first call, then always refills their dates and states.
     */
    private void generateListViewDay() {

        if (mListDayView.size() < 1) {

            // Cells are square; integer division drops the remainder, e.g. 703 / 7 gives 100 px
            // wide and high.
            int widthLayout = mWidthContent / 7;
            int heightLayout = (mWidthContent / 7);

            int padding = (int) getResources().getDimension(R.dimen.dimen_2_dp);

            // One LayoutParams object is shared by all 42 cells.
            RelativeLayout.LayoutParams lParamsCell = new RelativeLayout.LayoutParams(widthLayout, heightLayout);
            mLayoutDaysCalendar.removeAllViews();
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // Six rows suffice for any month: a 31-day month starting on Sunday uses 6 + 31 = 37
            // of the 42 cells.
            for (int i = 0; i < 6; i++) {
                // Rows use the application context, but cells take the view's context because
                // CellCalendarView casts it to Activity.
                LinearLayout newLayout = new LinearLayout(getContext().getApplicationContext());
                newLayout.setLayoutParams(lParams);
                newLayout.setGravity(Gravity.CENTER);
                for (int j = 0; j < 7; j++) {
                    CellCalendarView cellCalendarView = new CellCalendarView(getContext());
                    cellCalendarView.setLayoutParams(lParamsCell);
                    cellCalendarView.setPadding(padding, padding, padding, padding);
                    cellCalendarView.measure(widthLayout, heightLayout);
                    mListDayView.add(cellCalendarView);
                    newLayout.addView(cellCalendarView);
                }
                mLayoutDaysCalendar.addView(newLayout);
            }

        }
        generateDateInView();

    }

    /**
     * функция для перезаполнения уже созданой сетки календаря.
     */
    public void generateDateInView() {
        if (mListDayView.size() >= 1) {
            // Noon GMT on the 1st; every cell date keeps this noon time as days are added.
            DateTime dateTime = new DateTime(mYear,
                    mMonth,
                    1,
                    12,
                    0,
                    DateTimeZone.forTimeZone(TimeZone.getTimeZone("GMT")));
            // 00:01 and 23:59 bracket the noon cell times, so the strict comparisons below still
            // include both end days of the period.
            DateTime dateFrom = new DateTime(mYearFrom,
                    mMonthFrom,
                    mDayFrom, 0, 1,
                    DateTimeZone.forTimeZone(TimeZone.getTimeZone("GMT")));
            DateTime dateTo = new DateTime(mYearTo,
                    mMonthTo,
                    mDayTo, 23, 59,
                    DateTimeZone.forTimeZone(TimeZone.getTimeZone("GMT")));

            // Joda numbers Monday 1 to Sunday 7; e.g. a Thursday 1st (4) moves back 3 days to the
            // Monday before.
            int day = dateTime.getDayOfWeek();

            if (day != DateTimeConstants.MONDAY) {// 1 — понедельник; сдвигаем к началу недели.
                dateTime = dateTime.minusDays(day - 1);
            }

            // If nothing is selected yet, the current month is shown and today lies in the
            // period, today becomes the selection before the cells are marked. Only the month
            // number is compared, not the year.
            if (mSelectedDay < 0 && DateTime.now().getMonthOfYear() == mMonth
                    && DateTime.now().getMillis() >= dateFrom.getMillis()
                    && DateTime.now().getMillis() < dateTo.getMillis()) {

                setupSelectedDate(DateTime.now().getYear(),
                        DateTime.now().getMonthOfYear(),
                        DateTime.now().getDayOfMonth());

            }

            // Walks all 42 cells, advancing one day per cell, so the last cells hold days of the
            // next month.
            for (int i = 0; i < mListDayView.size(); i++) {
                long time = dateTime.getMillis();

                int state = CellCalendarView.STATE_NORMAL;
                if (mMonth == dateTime.getMonthOfYear()) {

                    // A cell matching the stored selection is marked and its index remembered for
                    // selectCell.
                    if (dateTime.getDayOfMonth() == mSelectedDay
                            && dateTime.getMonthOfYear() == mSelectedMonth
                            && dateTime.getYear() == mSelectedYear) {

                        mPositionSelected = i;
                        state = CellCalendarView.STATE_SELECTED;

                    } else {
                        if (time > dateFrom.getMillis()
                                && time < dateTo.getMillis()) {

                            // With no selection, the first in-period day of the month becomes
                            // selected; e.g. a period starting on the 10th selects the 10th and
                            // marks later in-period days available.
                            if (mSelectedDay < 0 && mPositionSelected < 0) {

                                mPositionSelected = i;
                                setupSelectedDate(dateTime.getYear(),
                                        dateTime.getMonthOfYear(),
                                        dateTime.getDayOfMonth());

                                state = CellCalendarView.STATE_SELECTED;
                            } else {

                                state = CellCalendarView.STATE_AVAILABLE;
                            }

                        } else {
                            // Out-of-period days keep STATE_NORMAL, which selectCell ignores.
                            state = CellCalendarView.STATE_NORMAL;
                        }
                    }

                } else {
                    // Days of the previous or next month: STATE_AVAILABLE_INACTIVE if they are
                    // inside the period, so they stay clickable; STATE_NORMAL_INACTIVE otherwise.
                    if (time > dateFrom.getMillis()
                            && time < dateTo.getMillis()) {

                        state = CellCalendarView.STATE_AVAILABLE_INACTIVE;
                    } else {

                        state = CellCalendarView.STATE_NORMAL_INACTIVE;
                    }

                }

                CellCalendarView view = mListDayView.get(i);
                // The index is the tag so the shared click handler can find the cell's position.
                view.setTag(i);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectCell((Integer) v.getTag());

                    }
                });
                view.setState(state);

                view.setDateButton(dateTime.getYear(),
                        dateTime.getMonthOfYear(),
                        dateTime.getDayOfMonth());

                dateTime = dateTime.plusDays(1);

            }

        }

    }

    /**
     * Only stores the values; nothing is repainted until the next generateDateInView.
     */
    public void setupSelectedDate(int year, int month, int day) {
        mSelectedYear = year;
        mSelectedMonth = month;
        mSelectedDay = day;

    }

    /**
     * Ignores positions outside the list and cells in any state other than available or
     * available-inactive.
     */
    private void selectCell(int position) {

        if (mListDayView.size() > position
                && position >= 0) {

            CellCalendarView view = mListDayView.get(position);
            if (view.isStateAvailable()) {
                if (mListDayView.size() > mPositionSelected
                        && mPositionSelected >= 0) {

                    // The old cell is reset only if it still shows selected, so a repainted cell
                    // keeps its new state.
                    if (mListDayView.get(mPositionSelected).isStateSelected()) {
                        mListDayView.get(mPositionSelected).setState(CellCalendarView.STATE_AVAILABLE);
                    }
                }

                mPositionSelected = position;

                setupSelectedDate(view.getYear(),
                        view.getMonth(),
                        view.getDay());
                view.setState(CellCalendarView.STATE_SELECTED);

            } else if (view.isStateAvailableInactive()) {

                // Previous-month days can only fill the first row (indices 0 to 6), and next-month
                // days start at index 28 or later, so 15 separates them; e.g. position 38 goes
                // forward and position 2 goes back.
                if (position > 15) {
                    setupSelectedDate(view.getYear(),
                            view.getMonth(),
                            view.getDay());
                    // The selection is stored before switching, so the redraw of the new month
                    // marks that day selected.
                    nextMonth();
                } else {
                    setupSelectedDate(view.getYear(),
                            view.getMonth(),
                            view.getDay());
                    previousMonth();
                }

            }
        }

    }

    public void setOnNewMonthListener(OnNewMonth onNewMonthListener) {
        this.mOnNewMonthListener = onNewMonthListener;
    }

    /**
     * Accepts years after 1970 and months 1 to 12, otherwise falls back to the current month; e.g.
     * (1970, 5) shows today's month; does not redraw.
     */
    public void setMonthDisplay(int year, int month) {
        if (year > 1970 && month > 0 && month < 13) {
            mYear = year;
            mMonth = month;
        } else {
            setupDefaultDate();
        }
    }

    /**
     * Both millisecond values are read in GMT and split into day, month and year fields.
     */
    public void setPeriod(long dateFrom, long dateTo) {

        DateTime dateTimeFrom = new DateTime(dateFrom, DateTimeZone.forTimeZone(TimeZone.getTimeZone("GMT")));
        DateTime dateTimeTo = new DateTime(dateTo, DateTimeZone.forTimeZone(TimeZone.getTimeZone("GMT")));
        DateTime dateTimeNow = new DateTime(mYear, mMonth, 1, 0, 0, 0, DateTimeZone.forTimeZone(TimeZone.getTimeZone("GMT")));

        mDayFrom = dateTimeFrom.getDayOfMonth();
        mMonthFrom = dateTimeFrom.getMonthOfYear();
        mYearFrom = dateTimeFrom.getYear();
        mDayTo = dateTimeTo.getDayOfMonth();
        mMonthTo = dateTimeTo.getMonthOfYear();
        mYearTo = dateTimeTo.getYear();

        // If midnight on the 1st of the displayed month is before the period start, the display
        // jumps to the start month and the listener is told; e.g. showing March with a period from
        // 10 April shows April.
        if (dateTimeNow.getMillis() < dateTimeFrom.getMillis()) {
            mMonth = mMonthFrom;
            mYear = mYearFrom;
            if (mOnNewMonthListener != null) {

                mOnNewMonthListener.onNewMonth(getMonth());
            }

        }
        generateDateInView();

    }

    /**
     * December wraps to January of the next year; the listener is called after the redraw.
     */
    public void nextMonth() {

        if (mMonth == 12) {
            mMonth = 1;
            mYear += 1;
        } else {
            mMonth += 1;
        }
        // Cleared so the refill finds the selected cell's position in the new grid.
        mPositionSelected = -1;
        generateDateInView();
        if (mOnNewMonthListener != null) {
            mOnNewMonthListener.onNewMonth(getMonth());
        }

    }

    /**
     * January wraps to December of the previous year; otherwise the same steps as nextMonth.
     */
    public void previousMonth() {

        if (mMonth == 1) {
            mMonth = 12;
            mYear -= 1;
        } else {
            mMonth -= 1;
        }
        mPositionSelected = -1;
        generateDateInView();
        if (mOnNewMonthListener != null) {
            mOnNewMonthListener.onNewMonth(getMonth());
        }

    }

    /**
     * Label is the name from DateUtil.getNameMonthRussian for mMonth, a space, then the year.
     */
    public String getMonth() {
        StringBuilder builder = new StringBuilder();
        builder.append(DateUtil.getNameMonthRussian(mMonth));
        builder.append(" ");
        builder.append(String.valueOf(mYear));
        return builder.toString();

    }

    public int getYear() {
        return mYear;
    }

    public int getMonthOfYear() {
        return mMonth;
    }

    public int getSelectYear() {
        return mSelectedYear;
    }

    public int getSelectMonth() {
        return mSelectedMonth;
    }

    public int getSelectDay() {
        return mSelectedDay;
    }

    /**
     * Returns milliseconds for 01:00 GMT on the selected day; while the fields still hold their
     * initial -1, that -1 is returned instead.
     */
    public long getSelectDate() {
        if (mSelectedDay >= 0
                && mSelectedMonth >= 0
                && mSelectedYear >= 0) {

            DateTime dt = new DateTime(mSelectedYear,
                    mSelectedMonth,
                    mSelectedDay,
                    1, 0, 0,
                    DateTimeZone.forTimeZone(TimeZone.getTimeZone("GMT")));
            return dt.getMillis();
        }
        return mSelectedDay;
    }

    /**
     * Receives the getMonth label each time the displayed month changes through nextMonth,
     * previousMonth or setPeriod.
     */
    public interface OnNewMonth {
        void onNewMonth(String nameMonth);
    }
}

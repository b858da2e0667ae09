/*
 * One day cell of the calendar grid: it inflates its own layout (a TextView inside a
 * RelativeLayout), shows the day number and paints background and text colour from its state.
 * CalendarSelectView creates the cells, calls setState and setDateButton on every refill, and on a
 * click reads getYear, getMonth, getDay and the isState checks. The date fields hold 1970, 0 and 1
 * until setDateButton runs.
 */
package ru.ixdatix.tlum.views;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.ixdatix.tlum.R;

public class CellCalendarView extends RelativeLayout {
    /**
     * Date the cell stands for; CalendarSelectView passes months numbered 1 to 12.
     */
    private int mYear = 1970;
    private int mMonth = 0;
    private int mDay = 1;

    /**
     * The states CalendarSelectView gives its cells.
     */
    public static final int STATE_NORMAL = 1;
    /**
     * INACTIVE values mark days outside the displayed month; selectCell acts only on
     * STATE_AVAILABLE and STATE_AVAILABLE_INACTIVE.
     */
    public static final int STATE_NORMAL_INACTIVE = 10;
    public static final int STATE_AVAILABLE = 3;
    public static final int STATE_SELECTED = 2;
    public static final int STATE_AVAILABLE_INACTIVE = 30;

    /**
     * Stays 0 in edit mode, so none of the isState checks is true there.
     */
    private int mState = 0;
    private TextView mTextView;
    private RelativeLayout mRelativeLayout;

    private int mColorNormal;
    private int mColorSelected;
    private int mColorInactive;
    private int mColorTransparent;

    /**
     * Drawable resource ids, applied with setBackgroundResource.
     */
    private int mDrawableGray;
    private int mDrawableRedEmpty;
    private int mDrawableRedFull;

    public CellCalendarView(Context context) {
        super(context);
        if (!isInEditMode()) {
            initControl(context);
        }
    }

    public CellCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            initControl(context);
        }
    }

    public CellCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            initControl(context);
        }
    }

    private void initControl(Context context) {

        // Needs an Activity context, as the cast throws otherwise.
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        inflater.inflate(R.layout.cell_calendar_view, this);
        mTextView = (TextView) findViewById(R.id.textView);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

        mColorNormal = ContextCompat.getColor(context, R.color.color_anthracite);
        mColorSelected = ContextCompat.getColor(context, R.color.color_white);
        mColorInactive = ContextCompat.getColor(context, R.color.color_gray_light);
        mColorTransparent = ContextCompat.getColor(context, R.color.color_transparent);

        mDrawableGray = R.drawable.rectangle_cell_gray;
        mDrawableRedEmpty = R.drawable.rectangle_cell_red_empty;
        mDrawableRedFull = R.drawable.rectangle_cell_red_full;

        // The cell starts by showing day 1 in STATE_NORMAL.
        showTextButton();
        setState(STATE_NORMAL);

    }

    /**
     * Each guard tests the value already stored; with the initial 1970, 0 and 1 every guard
     * passes, so the first call copies all three arguments.
     */
    public void setDateButton(int year, int month, int day) {
        if (mYear > 1969) {
            mYear = year;
        }
        if (mMonth >= 0
                && mMonth < 13) {
            mMonth = month;
        }
        if (mDay > 0
                && mDay < 32) {
            mDay = day;
        }

        showTextButton();

    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDay() {
        return mDay;
    }

    /**
     * Does nothing before the layout is inflated (edit mode); unknown values fall to STATE_NORMAL,
     * e.g. setState(0) paints and stores STATE_NORMAL.
     */
    public void setState(int state) {

        if (mRelativeLayout != null
                && mTextView != null) {
            switch (state) {
                case STATE_NORMAL_INACTIVE:
                    mState = STATE_NORMAL_INACTIVE;
                    // The two plain states use a transparent colour, while the other states set a
                    // drawable background.
                    mRelativeLayout.setBackgroundColor(mColorTransparent);
                    mTextView.setTextColor(mColorInactive);
                    break;
                case STATE_SELECTED:
                    mState = STATE_SELECTED;
                    mRelativeLayout.setBackgroundResource(mDrawableRedFull);
                    mTextView.setTextColor(mColorSelected);
                    break;
                case STATE_AVAILABLE_INACTIVE:
                    mState = STATE_AVAILABLE_INACTIVE;
                    mRelativeLayout.setBackgroundResource(mDrawableGray);
                    mTextView.setTextColor(mColorInactive);
                    break;
                case STATE_AVAILABLE:
                    mState = STATE_AVAILABLE;
                    mRelativeLayout.setBackgroundResource(mDrawableRedEmpty);
                    mTextView.setTextColor(mColorNormal);
                    break;
                default:
                    mState = STATE_NORMAL;
                    mRelativeLayout.setBackgroundColor(mColorTransparent);
                    mTextView.setTextColor(mColorNormal);
                    break;
            }
        }

    }


    public boolean isStateSelected() {
        return mState == STATE_SELECTED;
    }

    /**
     * selectCell uses this and isStateAvailableInactive to decide how a click is handled.
     */
    public boolean isStateAvailable() {
        return mState == STATE_AVAILABLE;
    }

    public boolean isStateAvailableInactive() {
        return mState == STATE_AVAILABLE_INACTIVE;
    }

    public int getState() {
        return mState;
    }

    /**
     * Shows the day number; skipped while the TextView is not inflated.
     */
    private void showTextButton() {
        if (mTextView != null)
            mTextView.setText(String.valueOf(mDay));
    }


    /**
     * Only forwards to RelativeLayout; state and colours stay unchanged.
     */
    @Override
    public void setEnabled(final boolean pState) {
        super.setEnabled(pState);

    }
}

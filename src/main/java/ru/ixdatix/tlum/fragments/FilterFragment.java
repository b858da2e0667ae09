/*
 * Lets the user pick a date range and one event category, then stores them in DataModel as an
 * EventsFilter on save. Android calls the setup in order: onCreate builds the lists and the two
 * parallel arrays of built-in category names and ids, onCreateView binds the views and keeps the
 * inflater, and onActivityCreated either restores saved state or reads the stored filter and asks
 * EventsApi for the category list. The API answer arrives in onEventsTypes, which adds a checkbox
 * for each category that is not built in. All category checkboxes share the buttons list, whose
 * entries pair a checkbox with its EventType and let updateSelectEventType keep at most one of
 * them checked. The date radio buttons and the date-picker callback both write dateFrom and
 * dateBy, and setTextDate then redraws the range text.
 */
package ru.ixdatix.tlum.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.activities.MainActivity;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventsTypesCallback;
import ru.ixdatix.tlum.dialogs.BirthdayDialogFragment;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.api.EventsApi;
import ru.ixdatix.tlum.models.dataobjects.EventType;
import ru.ixdatix.tlum.models.dataobjects.EventsFilter;
import ru.ixdatix.tlum.models.dataobjects.Tag;
import ru.ixdatix.tlum.utils.Constants;
import ru.ixdatix.tlum.utils.DateUtil;

public class FilterFragment  extends AnalyticsFragment implements View.OnClickListener,
        BirthdayDialogFragment.OnConfirmSelectedBirthdayListener, ApiEventsTypesCallback {

    /**
     * Map keys used in each entry of buttons: the checkbox under NEW_BUTTON and its EventType
     * under TYPE_EVENT.
     */
    private static final String TYPE_EVENT = "typeEvent";
    private static final String NEW_BUTTON = "newButton";

    /**
     * Keys for the instance state written in onSaveInstanceState and read back in
     * loadInstanceState.
     */
    private static final String DATE_BUTTON_ID = "dateButtonId";
    private static final String DATE_FROM = "dateFrom";
    private static final String DATE_BY = "dateBy";
    private static final String IS_LOADING = "isLoading";
    private static final String IS_TABLET_RIGHT_MENU = "isTabletRightMenu";
    private static final String EVENT_TYPES_LIST = "eventTypesList";
    private static final String R_ID_SELECT_VIEW_TYPE = "rIdSelectViewType";
    private static final String SELECTED_EVENT_TYPE = "selectedEventType";
    private static final String DATE_FORMAT_SHOW = "dd.MM.yyyy";
    private static final String IS_SHOW_TYPE_FILTER = "isShowTypeFilter";
    private static final String NAME_WINDOW = "Set Filter for Events";
    /**
     * Dialog tags; onConfirmSelectedBirthdayListener compares the tag it receives with these to
     * decide which end of the range to change.
     */
    public static final String SELECT_DATE_FROM = "selectDateFrom";
    public static final String SELECT_DATE_BY = "selectDateBy";

    /**
     * Indexes into massStringTypeEvent and massIdTypeEvent, which are built in onCreate. Both
     * arrays must keep this order so that the name and the id at one index describe the same
     * category.
     */
    private static final int ITEM_STATIC_EVENT_TYPE_GIFT = 0;
    private static final int ITEM_STATIC_EVENT_TYPE_KINO = 1;
    private static final int ITEM_STATIC_EVENT_TYPE_CELEBRATION = 2;
    private static final int ITEM_STATIC_EVENT_TYPE_TV = 3;
    private static final int ITEM_STATIC_EVENT_TYPE_SHOW = 4;
    private static final int ITEM_STATIC_EVENT_TYPE_SPORT = 5;
    private static final int ITEM_STATIC_EVENT_TYPE_FESTIVAL = 6;
    private static final int ITEM_STATIC_EVENT_TYPE_MOBILE = 7;

    private RadioButton radiobutton_date_today;
    private RadioButton radiobutton_date_tomorrow;
    private RadioButton radiobutton_date_weekend;
    private RadioButton radiobutton_date_other_days;
    private LinearLayout layout_selected_date_range;
    private LinearLayout layout_other;
    private TextView textview_date_from;
    private TextView textview_date_by;
    private LayoutInflater inflater;
    /**
     * One map per category checkbox. fillListStaticButtonTypeEvent builds it and
     * fillListButtonTypeEvent extends it, so the order is all-events first, then the eight
     * built-in categories, then the categories from the API.
     */
    private LinkedList<HashMap<String, Object>> buttons;
    private LinearLayout linearLayoutAllEvent;
    private CheckBox checkbox_all_event;
    private CheckBox checkbox_gift;
    private CheckBox checkbox_kino;
    private CheckBox checkbox_celebration;
    private CheckBox checkbox_tv;
    private CheckBox checkbox_show;
    private CheckBox checkbox_sport;
    private CheckBox checkbox_festival;
    private CheckBox checkbox_mobile;
    private CheckBox checkbox_other;
    private ScrollView scrollViewFilter;
    /**
     * Height of the scroll view, recorded once by the layout listener in setupView; it stays 0
     * until the view has been laid out with a nonzero height.
     */
    private int heightItemListFilter;

    /**
     * Set by the factory as a plain field rather than through the arguments bundle, so it survives
     * re-creation only through the saved instance state.
     */
    private boolean isShowTypeFilter;
    private int dateButtonId;
    /**
     * Range bounds in milliseconds; the saved EventsFilter holds them in seconds.
     */
    private long dateFrom;
    private long dateBy;
    /**
     * True while a category request is outstanding; it is saved so that a restored instance can
     * send the request again.
     */
    private boolean isLoading;
    /**
     * Holds only the API categories whose id matches none of the built-in ids.
     */
    private ArrayList<EventType> eventsTypes;
    private EventType selectedEventType;
    private String [] massStringTypeEvent;
    private int [] massIdTypeEvent;

    /**
     * Tag value of the checked category checkbox; updateSelectEventType sets it, and it is kept
     * across re-creation.
     */
    private int rIdSelectViewType;

    /**
     * The tablet flag goes into the arguments bundle and so outlives re-creation; the type-filter
     * flag is only a field.
     */
    public static FilterFragment newInstance(boolean isTabletRightMenu, boolean isShowTypeFilter) {
        FilterFragment fragment = new FilterFragment();

        Bundle args = new Bundle();
        args.putBoolean(IS_TABLET_RIGHT_MENU, isTabletRightMenu);
        fragment.setArguments(args);
        fragment.setIsShowTypeFilter(isShowTypeFilter);

        return fragment;
    }

    public boolean isTabletRightMenu(){
        // Returns false when no arguments were set.
        return getArguments() != null && getArguments().getBoolean(IS_TABLET_RIGHT_MENU, false);
    }

    public void setIsShowTypeFilter(boolean isShowTypeFilter){
        this.isShowTypeFilter = isShowTypeFilter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every collection and array is created here, before onCreateView, because
        // loadInstanceState and the click handlers read them.
        eventsTypes = new ArrayList<>();
        buttons = new LinkedList<HashMap<String,Object>>();
        massStringTypeEvent = new String[]{
                getString(R.string.string_gift_event),
                getString(R.string.string_kino_event),
                getString(R.string.string_celebration_event),
                getString(R.string.string_tv_event),
                getString(R.string.string_show_event),
                getString(R.string.string_sport_event),
                getString(R.string.string_festival_event),
                getString(R.string.string_mobile_event)};
        massIdTypeEvent = new int[]{
                Constants.EVENT_TYPE_GIFT,
                Constants.EVENT_TYPE_KINO,
                Constants.EVENT_TYPE_CELEBRATE,
                Constants.EVENT_TYPE_TV,
                Constants.EVENT_TYPE_SHOW,
                Constants.EVENT_TYPE_SPORT,
                Constants.EVENT_TYPE_FESTIVAL,
                Constants.EVENT_TYPE_MOBILE};
        heightItemListFilter = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for fillListButtonTypeEvent, which also runs later from the API callback, where no
        // inflater is at hand.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_filter, container, false);

        setupView(view);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the views and the inflater that loadInstanceState uses
        // already exist.
        loadInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Matches the date text, the range panel and the extra-category panel to the current state
        // of the fields and the checkbox.
        setTextDate(dateFrom, dateBy);
        showOtherLayout(checkbox_other.isChecked());
    }

    @Override
    protected String getNameWindow() {
        return NAME_WINDOW;
    }

    @Override
    protected boolean isSendOpenWindowAnalytics(){
        return true;
    }


    @Override
    public void onClick(View v) {
        // Only the cancel and save controls, the date radio buttons, the two date fields and
        // checkbox_other are routed here; category checkboxes use onClickCheckBoxType. Any other
        // id shows a short toast.
        switch (v.getId()){
            case R.id.imgbtn_cancel:
                onClickCancelButton();
                break;
            case R.id.textview_save:
                onClickSaveButton();
                break;
            case R.id.radiobutton_date_today:
                setCheckRadioButtonDate(R.id.radiobutton_date_today);
                break;
            case R.id.radiobutton_date_tomorrow:
                setCheckRadioButtonDate(R.id.radiobutton_date_tomorrow);
                break;
            case R.id.radiobutton_date_weekend:
                setCheckRadioButtonDate(R.id.radiobutton_date_weekend);
                break;
            case R.id.radiobutton_date_other_days:
                setCheckRadioButtonDate(R.id.radiobutton_date_other_days);
                break;
            case R.id.textview_date_from:
                goSelectDateFrom();
                break;
            case R.id.textview_date_by:
                goSelectDateBy();
                break;
            case R.id.checkbox_other:
                showOtherLayout(checkbox_other.isChecked());
                break;
            default:
                Toast.makeText(getActivity(), "Нажали внекуда 0_о", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // eventsTypes holds only the API-only categories, so the restore rebuilds the built-in
        // buttons itself and adds these after them.
        outState.putInt(DATE_BUTTON_ID, dateButtonId);
        outState.putLong(DATE_FROM, dateFrom);
        outState.putLong(DATE_BY, dateBy);
        outState.putBoolean(IS_LOADING, isLoading);
        outState.putParcelableArrayList(EVENT_TYPES_LIST, eventsTypes);
        outState.putInt(R_ID_SELECT_VIEW_TYPE, rIdSelectViewType);
        outState.putParcelable(SELECTED_EVENT_TYPE, selectedEventType);
        outState.putBoolean(IS_SHOW_TYPE_FILTER, isShowTypeFilter);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onConfirmSelectedBirthdayListener(long millisDate, String tag) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(DateUtil.getNowDate(millisDate));
        long millisDateNew = c.getTimeInMillis();
        // A picked start is accepted only when it is non-negative. If it falls on or after the
        // current end, the end moves to dateFrom + END_DAY so the range never runs backwards; for
        // example, with the end on the 10th, picking the 12th as the start moves the end to the
        // 12th plus END_DAY.
        if(tag.compareTo(SELECT_DATE_FROM) == 0){
            if(millisDateNew >= 0){
                dateFrom = millisDateNew;
                if(dateFrom >= dateBy){
                    dateBy = (dateFrom + DateUtil.END_DAY);
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        } else if(tag.compareTo(SELECT_DATE_BY) == 0) {
            // A picked end is stored as that day plus END_DAY, and only if the result is later
            // than dateFrom. Otherwise a toast explains that the end cannot come before the start,
            // and the range stays as it was.
            if((millisDateNew + DateUtil.END_DAY) > dateFrom){
                dateBy = millisDateNew + DateUtil.END_DAY;
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.string_end_date_can_not_be_earlier_than_date_of_beginning), Toast.LENGTH_SHORT).show();
            }
        }
        // Runs for any tag, so the text is redrawn even when nothing changed.
        setTextDate(dateFrom, dateBy);
    }

    @Override
    public void onEventsTypes(ArrayList<EventType> eventsTypes) {
        // Drops each returned category whose id equals one of the eight built-in ids, so those are
        // not shown twice; a returned list holding one built-in id and one new id keeps only the
        // new one.
        this.eventsTypes = new ArrayList<>();
        for(int i = 0; i < eventsTypes.size(); i++) {
            boolean flagNewType = true;
            for(int idTypeEvent: massIdTypeEvent){
                if(idTypeEvent == eventsTypes.get(i).getId()){
                    flagNewType = false;
                    break;
                }
            }
            if(flagNewType){
                this.eventsTypes.add(eventsTypes.get(i));
            }
        }
        // Rebuilds buttons with the built-in entries first and these after them, then reapplies
        // the current choice by id, which needs selectedEventType to be non-null.
        fillListButtonTypeEvent(this.eventsTypes, inflater);
        updateSelectEventType(selectedEventType.getId());
        isLoading = false;
    }

    @Override
    public void onError(ru.ixdatix.tlum.models.dataobjects.Error error) {
        // Shows only the first error message and expects the list to be non-empty. Nothing is
        // shown once the fragment is detached.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), error.getErrors().get(0), Toast.LENGTH_SHORT).show();
        }
        // Cleared so that a later restore does not send the request again.
        isLoading = false;
    }

    private void setupView(View view) {
        ImageButton imgbtn_cancel = (ImageButton) view.findViewById(R.id.imgbtn_cancel);
        TextView textview_save = (TextView) view.findViewById(R.id.textview_save);
        radiobutton_date_today = (RadioButton) view.findViewById(R.id.radiobutton_date_today);
        radiobutton_date_tomorrow = (RadioButton) view.findViewById(R.id.radiobutton_date_tomorrow);
        radiobutton_date_weekend = (RadioButton) view.findViewById(R.id.radiobutton_date_weekend);
        radiobutton_date_other_days = (RadioButton) view.findViewById(R.id.radiobutton_date_other_days);
        layout_selected_date_range = (LinearLayout) view.findViewById(R.id.layout_selected_date_range);
        textview_date_from = (TextView) view.findViewById(R.id.textview_date_from);
        textview_date_by = (TextView) view.findViewById(R.id.textview_date_by);
        linearLayoutAllEvent = (LinearLayout) view.findViewById(R.id.linearLayoutAllEvent);
        checkbox_all_event = (CheckBox) view.findViewById(R.id.checkbox_all_event);
        checkbox_gift = (CheckBox) view.findViewById(R.id.checkbox_gift);
        checkbox_kino = (CheckBox) view.findViewById(R.id.checkbox_kino);
        checkbox_celebration = (CheckBox) view.findViewById(R.id.checkbox_celebration);
        checkbox_tv = (CheckBox) view.findViewById(R.id.checkbox_tv);
        checkbox_show = (CheckBox) view.findViewById(R.id.checkbox_show);
        checkbox_sport = (CheckBox) view.findViewById(R.id.checkbox_sport);
        checkbox_festival = (CheckBox) view.findViewById(R.id.checkbox_festival);
        checkbox_mobile = (CheckBox) view.findViewById(R.id.checkbox_mobile);
        checkbox_other = (CheckBox) view.findViewById(R.id.checkbox_other);
        layout_other = (LinearLayout) view.findViewById(R.id.layout_other);
        scrollViewFilter = (ScrollView) view.findViewById(R.id.scrollViewFilter);

        // Category checkboxes get onClickCheckBoxType. checkbox_other goes through onClick
        // instead, because checking it opens the extra-category panel rather than choosing a
        // category.
        imgbtn_cancel.setOnClickListener(this);
        textview_save.setOnClickListener(this);
        radiobutton_date_today.setOnClickListener(this);
        radiobutton_date_tomorrow.setOnClickListener(this);
        radiobutton_date_weekend.setOnClickListener(this);
        radiobutton_date_other_days.setOnClickListener(this);
        checkbox_gift.setOnClickListener(onClickCheckBoxType);
        checkbox_kino.setOnClickListener(onClickCheckBoxType);
        checkbox_celebration.setOnClickListener(onClickCheckBoxType);
        checkbox_tv.setOnClickListener(onClickCheckBoxType);
        checkbox_show.setOnClickListener(onClickCheckBoxType);
        checkbox_sport.setOnClickListener(onClickCheckBoxType);
        checkbox_festival.setOnClickListener(onClickCheckBoxType);
        checkbox_mobile.setOnClickListener(onClickCheckBoxType);
        checkbox_other.setOnClickListener(this);
        checkbox_all_event.setOnClickListener(onClickCheckBoxType);
        textview_date_from.setOnClickListener(this);
        textview_date_by.setOnClickListener(this);

        // Records the scroll view height on the first layout pass where it is nonzero and then
        // detaches, so later layouts do not overwrite the value. The name of the removal method
        // depends on the platform level.
        scrollViewFilter.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (scrollViewFilter.getHeight() > 0) {
                    heightItemListFilter = scrollViewFilter.getHeight();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        scrollViewFilter.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        scrollViewFilter.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    private void checkVisibleTypeFilter(){
        // Hides all category checkboxes and their container when the factory asked for no type
        // filter.
        if(isShowTypeFilter){
            checkbox_gift.setVisibility(View.VISIBLE);
            checkbox_kino.setVisibility(View.VISIBLE);
            checkbox_celebration.setVisibility(View.VISIBLE);
            checkbox_tv.setVisibility(View.VISIBLE);
            checkbox_show.setVisibility(View.VISIBLE);
            checkbox_sport.setVisibility(View.VISIBLE);
            checkbox_festival.setVisibility(View.VISIBLE);
            checkbox_mobile.setVisibility(View.VISIBLE);
            checkbox_other.setVisibility(View.VISIBLE);
            checkbox_all_event.setVisibility(View.VISIBLE);
            linearLayoutAllEvent.setVisibility(View.VISIBLE);
        } else {
            checkbox_gift.setVisibility(View.GONE);
            checkbox_kino.setVisibility(View.GONE);
            checkbox_celebration.setVisibility(View.GONE);
            checkbox_tv.setVisibility(View.GONE);
            checkbox_show.setVisibility(View.GONE);
            checkbox_sport.setVisibility(View.GONE);
            checkbox_festival.setVisibility(View.GONE);
            checkbox_mobile.setVisibility(View.GONE);
            checkbox_other.setVisibility(View.GONE);
            checkbox_all_event.setVisibility(View.GONE);
            linearLayoutAllEvent.setVisibility(View.GONE);
        }
    }


    private void loadInstanceState(Bundle savedInstanceState) {
        // Restore path: the fields come back from the bundle, and the category buttons are rebuilt
        // from the saved API categories. isShowTypeFilter is read after that call; only
        // checkVisibleTypeFilter below uses it.
        if(savedInstanceState != null){
            dateButtonId = savedInstanceState.getInt(DATE_BUTTON_ID, EventsFilter.DATE_BUTTON_TODAY);
            dateFrom = savedInstanceState.getLong(DATE_FROM);
            dateBy = savedInstanceState.getLong(DATE_BY);
            isLoading = savedInstanceState.getBoolean(IS_LOADING);
            eventsTypes = savedInstanceState.getParcelableArrayList(EVENT_TYPES_LIST);
            rIdSelectViewType = savedInstanceState.getInt(R_ID_SELECT_VIEW_TYPE);
            selectedEventType = savedInstanceState.getParcelable(SELECTED_EVENT_TYPE);
            fillListButtonTypeEvent(eventsTypes, inflater);
            isShowTypeFilter = savedInstanceState.getBoolean(IS_SHOW_TYPE_FILTER);
            // A request still pending at save time answers the old instance, so it is sent again.
            if (isLoading) {
                new EventsApi(getActivity().getApplicationContext()).getEventsTypes(this);
            }
        } else {
            // Fresh start: the stored filter sets the date button and the chosen category. The
            // built-in buttons are built and the stored category is checked before the API request
            // adds the rest.
            EventsFilter eventsFilter = DataModel.get(getActivity()).getEventsFilter();
            dateButtonId = eventsFilter.getDateButtonId();
            firstSetCheckRadioButtonDate(eventsFilter);
            rIdSelectViewType = checkbox_all_event.getId();
            selectedEventType = eventsFilter.getEventType();
            eventsTypes.clear();
            fillListStaticButtonTypeEvent();
            updateSelectEventType(selectedEventType.getId());
            new EventsApi(getActivity().getApplicationContext()).getEventsTypes(this);
            isLoading = true;
        }
        // Both paths end here so that the type checkboxes follow isShowTypeFilter.
        checkVisibleTypeFilter();
    }

    private void firstSetCheckRadioButtonDate(EventsFilter eventsFilter) {
        // For today, tomorrow and weekend the range is recomputed from the current clock, so a
        // stored relative choice stays relative to the day the screen opens. Only other days
        // reuses the stored bounds. They are multiplied by 1000L as a long, because 1_500_000_000
        // * 1000 in int arithmetic would overflow. An unknown id checks no radio button and leaves
        // both bounds as they were.
        switch (dateButtonId){
            case EventsFilter.DATE_BUTTON_TODAY:
                setCheckRadioButtonDate(R.id.radiobutton_date_today);
                break;
            case EventsFilter.DATE_BUTTON_TOMORROW:
                setCheckRadioButtonDate(R.id.radiobutton_date_tomorrow);
                break;
            case EventsFilter.DATE_BUTTON_WEEKEND:
                setCheckRadioButtonDate(R.id.radiobutton_date_weekend);
                break;
            case EventsFilter.DATE_BUTTON_OTHER_DAYS:
                radiobutton_date_today.setChecked(false);
                radiobutton_date_tomorrow.setChecked(false);
                radiobutton_date_weekend.setChecked(false);
                radiobutton_date_other_days.setChecked(true);
                dateButtonId = EventsFilter.DATE_BUTTON_OTHER_DAYS;
                dateFrom = eventsFilter.getDateFrom() * 1000L;
                dateBy = eventsFilter.getDateBy() * 1000L;
                setTextDate(dateFrom, dateBy);
                break;
            default:
                break;
        }
    }

    /**
     * Checks only the radio button with the given id and unchecks the rest, then recomputes the
     * range. Choosing other days also resets the range to today; the user can then change it
     * through the two date fields.
     */
    private void setCheckRadioButtonDate(int rId){
        radiobutton_date_today.setChecked(rId == R.id.radiobutton_date_today);
        radiobutton_date_tomorrow.setChecked(rId == R.id.radiobutton_date_tomorrow);
        radiobutton_date_weekend.setChecked(rId == R.id.radiobutton_date_weekend);
        radiobutton_date_other_days.setChecked(rId == R.id.radiobutton_date_other_days);
        switch (rId){
            case R.id.radiobutton_date_today:
                dateButtonId = EventsFilter.DATE_BUTTON_TODAY;
                generateDateFromBy(0, false);
                break;
            case R.id.radiobutton_date_tomorrow:
                dateButtonId = EventsFilter.DATE_BUTTON_TOMORROW;
                generateDateFromBy(1, false);
                break;
            case R.id.radiobutton_date_weekend:
                dateButtonId = EventsFilter.DATE_BUTTON_WEEKEND;
                generateDateFromBy(0, true);
                break;
            case R.id.radiobutton_date_other_days:
                dateButtonId = EventsFilter.DATE_BUTTON_OTHER_DAYS;
                generateDateFromBy(0, false);
                break;
            default:
                break;
        }

        setTextDate(dateFrom, dateBy);
    }

    private void showDateLayout(boolean isShow){
        if(isShow){
            layout_selected_date_range.setVisibility(View.VISIBLE);
        } else {
            layout_selected_date_range.setVisibility(View.GONE);
        }
    }

    private void showOtherLayout(boolean isShow){
        if(isShow){
            layout_other.setVisibility(View.VISIBLE);
            if(buttons.size() > 0){
                // The scroll is posted with a short delay so that it runs after the newly visible
                // panel is laid out. It scrolls by the recorded scroll view height, or by 0 if no
                // height was recorded, and only when buttons has entries.
                scrollViewFilter.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollViewFilter.smoothScrollBy(0, heightItemListFilter);
                    }
                }, 3L);
            }
        } else {
            layout_other.setVisibility(View.GONE);
        }
    }

    private void setTextDate(long from, long by){
        // Also shows the range panel only while other days is checked, so every date update keeps
        // that panel in step with the radio buttons.
        showDateLayout(radiobutton_date_other_days.isChecked());
        textview_date_from.setText(DateUtil.translateToStringDate(from, DATE_FORMAT_SHOW, false));
        textview_date_by.setText(DateUtil.translateToStringDate(by, DATE_FORMAT_SHOW, false));
    }

    private void goSelectDateFrom(){
        // Removes any earlier picker with the same tag in the same transaction, so only one is
        // shown, and adds a back-stack entry so that back dismisses it. The picker opens at
        // dateFrom and is given this fragment's tag.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prevDialog = getFragmentManager().findFragmentByTag(SELECT_DATE_FROM);
        if (prevDialog != null) {
            ft.remove(prevDialog);
        }
        ft.addToBackStack(null);

        BirthdayDialogFragment birthdayDialogFragment =  BirthdayDialogFragment.newInstance(dateFrom, getTag());
        birthdayDialogFragment.show(ft, SELECT_DATE_FROM);
    }

    private void goSelectDateBy(){
        // Works like goSelectDateFrom, but the picker opens at dateBy and is shown under the end
        // tag.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prevDialog = getFragmentManager().findFragmentByTag(SELECT_DATE_BY);
        if (prevDialog != null) {
            ft.remove(prevDialog);
        }
        ft.addToBackStack(null);

        BirthdayDialogFragment birthdayDialogFragment =  BirthdayDialogFragment.newInstance(dateBy, getTag());
        birthdayDialogFragment.show(ft, SELECT_DATE_BY);
    }

    /**
     * Computes dateFrom and dateBy in milliseconds from the day that DateUtil.getNowDate returns.
     * Without isHoliday the start is that day plus dayIncrement days and the end is the start plus
     * END_DAY, so 0 gives today and 1 gives tomorrow.
     */
    private void generateDateFromBy(int dayIncrement, boolean isHoliday){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(DateUtil.getNowDate(-1L));
        // Weekend example: on a Wednesday the start moves to Saturday and the end to Sunday plus
        // END_DAY. On a Saturday the start stays on Saturday. On a Sunday both start and end stay
        // on Sunday, so the range covers that one day.
        if(isHoliday){
            c.setFirstDayOfWeek(Calendar.MONDAY);
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            if (dayOfWeek != Calendar.SUNDAY && dayOfWeek != Calendar.SATURDAY) {//проверяем не являются ли текущие сутки выходным днем
                // Setting DAY_OF_WEEK moves within the current Monday-to-Sunday week, whatever
                // the locale's first day of the week. On Saturday or Sunday the current day is
                // kept as the start.
                c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);//получаем первый день выходных дней
            }
            dateFrom = c.getTimeInMillis();
            c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);//последний день выходных дней
            c.setTimeInMillis(c.getTimeInMillis() + DateUtil.END_DAY);
            dateBy = c.getTimeInMillis();
        } else {
            c.setTimeInMillis(c.getTimeInMillis() + (dayIncrement * DateUtil.ONE_DAY_DATE));
            dateFrom = c.getTimeInMillis();
            c.setTimeInMillis(c.getTimeInMillis() + DateUtil.END_DAY);
            dateBy = c.getTimeInMillis();
        }
    }

    private void fillListStaticButtonTypeEvent(){
        // Clears buttons first, so each call starts the list over. The all-events entry gets tag
        // -1 and an EventType from the no-argument constructor.
        buttons.clear();
        HashMap<String, Object> map;

        map = new HashMap<String, Object>();
        checkbox_all_event.setTag(-1);
        map.put(NEW_BUTTON, checkbox_all_event);
        map.put(TYPE_EVENT, new EventType());
        buttons.add(map);

        map = new HashMap<String, Object>();
        // Each built-in checkbox is tagged with its id from massIdTypeEvent, and
        // updateSelectEventType compares against that tag.
        checkbox_gift.setTag(massIdTypeEvent[ITEM_STATIC_EVENT_TYPE_GIFT]);
        map.put(NEW_BUTTON, checkbox_gift);
        map.put(TYPE_EVENT, new EventType(massIdTypeEvent[ITEM_STATIC_EVENT_TYPE_GIFT], massStringTypeEvent[ITEM_STATIC_EVENT_TYPE_GIFT]));
        buttons.add(map);

        map = new HashMap<String, Object>();
        checkbox_kino.setTag(massIdTypeEvent[ITEM_STATIC_EVENT_TYPE_KINO]);
        map.put(NEW_BUTTON, checkbox_kino);
        map.put(TYPE_EVENT, new EventType(massIdTypeEvent[ITEM_STATIC_EVENT_TYPE_KINO], massStringTypeEvent[ITEM_STATIC_EVENT_TYPE_KINO]));
        buttons.add(map);

        map = new HashMap<String, Object>();
        checkbox_celebration.setTag(massIdTypeEvent[ITEM_STATIC_EVENT_TYPE_CELEBRATION]);
        map.put(NEW_BUTTON, checkbox_celebration);
        map.put(TYPE_EVENT, new EventType(massIdTypeEvent[ITEM_STATIC_EVENT_TYPE_CELEBRATION], massStringTypeEvent[ITEM_STATIC_EVENT_TYPE_CELEBRATION]));
        buttons.add(map);

        map = new HashMap<String, Object>();
        checkbox_tv.setTag(massIdTypeEvent[ITEM_STATIC_EVENT_TYPE_TV]);
        map.put(NEW_BUTTON, checkbox_tv);
        map.put(TYPE_EVENT, new EventType(massIdTypeEvent[ITEM_STATIC_EVENT_TYPE_TV], massStringTypeEvent[ITEM_STATIC_EVENT_TYPE_TV]));
        buttons.add(map);

        map = new HashMap<String, Object>();
        checkbox_show.setTag(massIdTypeEvent[ITEM_STATIC_EVENT_TYPE_SHOW]);
        map.put(NEW_BUTTON, checkbox_show);
        map.put(TYPE_EVENT, new EventType(massIdTypeEvent[ITEM_STATIC_EVENT_TYPE_SHOW], massStringTypeEvent[ITEM_STATIC_EVENT_TYPE_SHOW]));
        buttons.add(map);

        map = new HashMap<String, Object>();
        checkbox_sport.setTag(massIdTypeEvent[ITEM_STATIC_EVENT_TYPE_SPORT]);
        map.put(NEW_BUTTON, checkbox_sport);
        map.put(TYPE_EVENT, new EventType(massIdTypeEvent[ITEM_STATIC_EVENT_TYPE_SPORT], massStringTypeEvent[ITEM_STATIC_EVENT_TYPE_SPORT]));
        buttons.add(map);

        map = new HashMap<String, Object>();
        checkbox_festival.setTag(massIdTypeEvent[ITEM_STATIC_EVENT_TYPE_FESTIVAL]);
        map.put(NEW_BUTTON, checkbox_festival);
        map.put(TYPE_EVENT, new EventType(massIdTypeEvent[ITEM_STATIC_EVENT_TYPE_FESTIVAL], massStringTypeEvent[ITEM_STATIC_EVENT_TYPE_FESTIVAL]));
        buttons.add(map);

        map = new HashMap<String, Object>();
        checkbox_mobile.setTag(massIdTypeEvent[ITEM_STATIC_EVENT_TYPE_MOBILE]);
        map.put(NEW_BUTTON, checkbox_mobile);
        map.put(TYPE_EVENT, new EventType(massIdTypeEvent[ITEM_STATIC_EVENT_TYPE_MOBILE], massStringTypeEvent[ITEM_STATIC_EVENT_TYPE_MOBILE]));
        buttons.add(map);
    }

    private void fillListButtonTypeEvent(ArrayList<EventType> listTypeEvent, LayoutInflater inflater){

        // Returns without changes when the panel is not bound or the fragment is detached, because
        // resources and the panel are needed; this covers an API answer that arrives late.
        if(layout_other == null || getActivity() == null)return;
        int margin_btn_type_event_other_right = (int) getResources().getDimension(R.dimen.margin_btn_type_event_other_right);
        int margin_btn_type_event_other_bottom = (int) getResources().getDimension(R.dimen.margin_btn_type_event_other_bottom);
        int margin_btn_type_event_other_left = (int) getResources().getDimension(R.dimen.margin_btn_type_event_other_left);
        int margin_btn_type_event_other_top = (int) getResources().getDimension(R.dimen.margin_btn_type_event_other_top);

        // Rebuilds the built-in entries before adding the API ones, which keeps the order
        // all-events, built-in, API categories.
        fillListStaticButtonTypeEvent();

        HashMap<String, Object> map;
        // Every new checkbox shares this one LayoutParams instance.
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lParams.setMargins(margin_btn_type_event_other_left, margin_btn_type_event_other_top, margin_btn_type_event_other_right,
                margin_btn_type_event_other_bottom);

        // For each API category a checkbox is inflated, given the category id as both its view id
        // and its tag, added to buttons and to the panel, and followed by a divider line.
        for(int i = 0; i < listTypeEvent.size(); i++){
            CheckBox newButtonType = (CheckBox) inflater.inflate(R.layout.item_event_type_other, null);
            newButtonType.setText(listTypeEvent.get(i).getName());
            newButtonType.setId(listTypeEvent.get(i).getId());
            newButtonType.setTag(listTypeEvent.get(i).getId());
            newButtonType.setOnClickListener(onClickCheckBoxType);
            map = new HashMap<String, Object>();
            newButtonType.setLayoutParams(lParams);
            map.put(NEW_BUTTON, newButtonType);
            map.put(TYPE_EVENT, listTypeEvent.get(i));
            buttons.add(map);
            layout_other.addView(newButtonType);
            View view = inflater.inflate(R.layout.horizontal_line, null);
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  (int) getResources().getDimension(R.dimen.layout_height_horizontal_line)));
            layout_other.addView(view);
        }
    }


    /**
     * Checks each checkbox whose tag equals the given id, unchecks the rest, and takes the
     * matching entry's EventType as the selection. If no tag matches, every box ends up unchecked
     * and selectedEventType keeps its old value. For example, id -1 checks only the all-events
     * box.
     */
    private void updateSelectEventType(int idViewIsSelect){
        for(int i = 0; i < buttons.size(); i++){
            CheckBox checkBoxTypeEvent = (CheckBox) buttons.get(i).get(NEW_BUTTON);
            EventType eventType = (EventType) buttons.get(i).get(TYPE_EVENT);
            // The Integer tag is unboxed here, so every checkbox in buttons needs a non-null
            // Integer tag.
            if(((Integer) checkBoxTypeEvent.getTag()) == idViewIsSelect){
                checkBoxTypeEvent.setChecked(true);
                selectedEventType = eventType;
                rIdSelectViewType = idViewIsSelect;
            } else {
                checkBoxTypeEvent.setChecked(false);
            }
        }
    }

    private void onClickCancelButton(){
        // On a phone layout the activity closes with no result. On a tablet the host must be
        // MainActivity, and only its right menu is closed.
        if(!isTabletRightMenu()) {
            getActivity().finish();
        } else {
            ((MainActivity) getActivity()).setOpenRightMenu(false);
        }
    }

    private void onClickSaveButton(){
        // The scroll flag and an empty Tag are set along with the filter. The dates go into the
        // filter as whole seconds cast to int; for example, 1_500_000_000_123 ms becomes
        // 1_500_000_000.
        DataModel.get(getActivity()).setOnScrollBeginList(true);
        DataModel.get(getActivity()).setTag(new Tag());
        DataModel.get(getActivity()).setEventsFilter(new EventsFilter(dateButtonId, (int)(dateFrom/1000), (int)(dateBy/1000), selectedEventType));
        if(!isTabletRightMenu()) {
            // RESULT_OK tells the activity that opened this screen that a new filter was stored
            // before it closes.
            Intent returnIntent = new Intent();
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
        } else {
            ((MainActivity) getActivity()).setOpenRightMenu(false);
        }
    }

    /**
     * Clicking a checked box first unchecks it, and updateSelectEventType then checks it again, so
     * a click cannot leave the clicked box unchecked. The tag holds -1, a built-in id or an API
     * id.
     */
    private View.OnClickListener onClickCheckBoxType = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateSelectEventType((Integer) v.getTag());
        }
    };


}

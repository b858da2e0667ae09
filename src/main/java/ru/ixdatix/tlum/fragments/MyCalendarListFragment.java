package ru.ixdatix.tlum.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TimeZone;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.activities.EventDetailActivity;
import ru.ixdatix.tlum.activities.MainActivity;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventCalendarListCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventRemoveFromCalendarCallback;
import ru.ixdatix.tlum.models.api.EventsApi;
import ru.ixdatix.tlum.models.dataobjects.Event;
import ru.ixdatix.tlum.models.dataobjects.EventCalendar;
import ru.ixdatix.tlum.utils.AppLogger;
import ru.ixdatix.tlum.utils.Constants;
import ru.ixdatix.tlum.utils.DataProcessingUtil;
import ru.ixdatix.tlum.utils.DateUtil;
import ru.ixdatix.tlum.utils.ImageLoaderOptions;

/**
 * Besides list clicks, pull-to-refresh and the two API reply callbacks, the fragment implements
 * DellEventFromCalendar; its dellEventFromCalendar acts on the event whose remove button was
 * pressed in onClickDellFromCalendar, which only records the choice and asks MainActivity for a
 * confirmation dialog.
 */
public class MyCalendarListFragment extends AnalyticsFragment implements
        AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        ApiEventCalendarListCallback,
        ApiEventRemoveFromCalendarCallback,
        DellEventFromCalendar {

    /**
     * Built once in onCreate and kept across view recreation; it reads listEventDisplay,
     * isCreatedCalendarView, calendarIsNull and NOW_UPDATE from this fragment on every getCount
     * call.
     */
    private GridViewAdapter gVAdapter;
    private GridViewWithHeaderAndFooter mGridView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * All events of the loaded month; onEventCalendarList replaces it with the reply list object
     * itself, and dellEventFromCalendar removes entries from it locally.
     */
    private ArrayList<EventCalendar> listEvent;
    /**
     * The rows the grid shows: either one day's events or all of listEvent, rebuilt by
     * updateListEventDisplay and cleared by loadList.
     */
    private ArrayList<EventCalendar> listEventDisplay;

    /**
     * Holds six row LinearLayouts of seven day cells, created in generateListViewDay.
     */
    private LinearLayout layoutDaysCalendar;
    private final static String STATE_LIST = "stateList";
    /**
     * Grid position to scroll back to after returning from an event; updateListEventDisplay
     * applies it only when it is above 0 and then resets it to -1.
     */
    private int positionInList;
    private static final String COUNT_ITEMS = "countItems";
    private static final String POSITION_IN_LIST = "positionInList";
    /**
     * Saved scroll state of the grid, taken in goDetailEvent or from the saved bundle and
     * reapplied on each list reply.
     */
    private Parcelable stateList;
    /**
     * When true at onResume, MainActivity is asked to open its action menu position, then the flag
     * is cleared so it fires once.
     */
    private boolean goAction;
    private static final String GO_ACTION = "goAction";
    /**
     * Static and non-final, so the key is shared by all instances; the flag below is true once the
     * last request ended, whether by reply or error.
     */
    private static String END_LIST_TAG = "endList";
    private static boolean END_LIST = false;
    private static String NOW_UPDATE_TAG = "nowUpdate";
    /**
     * Static, so it is one flag for every instance of this fragment; true between loadList and the
     * reply or error, and loadList and onRefresh do nothing while it is set.
     */
    private static boolean NOW_UPDATE = false;

    /**
     * Bundle keys for the values written in onSaveInstanceState and read back in
     * loadInstanceState.
     */
    private static final String CALENDAR_MILLIS = "calendarMillis";
    private static final String FILTER_TIME_FROM = "filterTimeFrom";
    private static final String FILTER_TIME_TO = "filterTimeTo";
    private static final String CALENDAR_IS_NULL = "calendarIsNull";
    private static final String COUNT_CHECK_MONTH_IN_FUTURE = "countCheckMonthInFuture";
    /**
     * Идентификатор события для удаления из календаря
     */
    private int idEventDell = -1;
    private static final String ID_EVENT_DELL = "idEventDell";
    /**
     * Позиция события для удаления из календаря
     */
    private int positionEventDell = -1;
    private static final String POSITION_EVENT_DELL = "positionEventDell";
    /**
     * Флаг создания вью и заполнения первоначальных дней для календаря
     */
    private boolean isCreatedCalendarView;
    /**
     * Ширина layout дней календаря
     */
    private int widthLayoutDaysCalendar = 0;
    /**
     * Ширина layout имени дней
     */
    private int widthLayoutNameDayCalendar = 0;
    private TextView textViewNameMonth;
    /**
     * A moment inside the shown month, in UTC milliseconds; goNextMonth moves it to day 1 of the
     * target month, keeping the time of day.
     */
    private long calendarMillis;
    /**
     * Пустой ли список в календаре
     */
    private boolean calendarIsNull = true;
    /**
     * How many months the search has stepped forward from the first empty month;
     * onEventCalendarList stops stepping at 12.
     */
    private int countCheckMonthInFuture;
    /**
     * Start of the requested range in UTC milliseconds, set by calculateDateFilter; loadList sends
     * it to the API in seconds.
     */
    private long filterTimeFrom;
    /**
     * End of the requested range, exclusive as built by calculateDateFilter: day 1 of the
     * following month.
     */
    private long filterTimeTo;
    /**
     * filterTimeFrom of the request in flight, so a reply for a month left meanwhile is known.
     */
    private long loadTimeFrom;
    /**
     * Wraps the day-name row and the day grid; showProcessLoading hides it while loading or when
     * nothing was found.
     */
    private LinearLayout linearLayoutCalendar;
    /**
     * Empty-state block inside the header, with a message and a button leading to all events.
     */
    private View itemEmptyListEvent;
    private ProgressBar progressBarLoadingEmptyCalendar;
    /**
     * Константа SELECTED_CURRENT_DAY для указания что бы вначале загрузки календаря, выбранным был сегодняшний день
     */
    private static final String SELECTED_CURRENT_DAY = "selectedCurrentDay";
    /**
     * When true, splitListEventOnDay selects the first cell dated today or later that has events;
     * any month navigation or refresh sets it to false.
     */
    private boolean selectedCurrentDay;
    private static final String NUMBER_DAY_IS_SELECTED = "numberDayIsSelected";
    /**
     * Index in listViewDay of the highlighted cell, or -1 for none, in which case the grid lists
     * the whole month.
     */
    private int numberDayIsSelected;
    /**
     * Keys of each cell's HashMap in listViewDay: the cell start time, the cell View and that
     * cell's event list.
     */
    private static final String DATE = "date";
    private static final String NEW_VIEW_DAY = "newViewDay";
    private static final String LIST_EVENT_IN_THIS_DAY = "listEventInThisDay";
    /**
     * Список хеш мапов с текущими днями месяца
     */
    private LinkedList<HashMap<String, Object>> listViewDay;

    /**
     * Делаем запрос под список
     */
    protected void loadList() {
        // A second call while a request is in flight is ignored; onEventCalendarList compares
        // loadTimeFrom to catch the month change instead.
        if (!NOW_UPDATE) {
            NOW_UPDATE = true;
            END_LIST = false;

            // Old rows are removed first, so getCount drops to the single loading row while
            // NOW_UPDATE is true.
            if (listEvent.size() > 0) {
                listEvent.clear();
                listEventDisplay.clear();
                gVAdapter.notifyDataSetChanged();
            }

            EventsApi eventsApi = new EventsApi(getActivity());
            // Records which month this request is for, so a reply that arrives after the user
            // moved to another month can be recognised and discarded.
            loadTimeFrom = filterTimeFrom;
            // The API takes seconds as int, so both bounds are divided by 1000, dropping
            // milliseconds, and narrowed to int.
            eventsApi.getMyCalendarEventList((int)(filterTimeFrom/1000), (int)(filterTimeTo/1000), this);
        }
    }

    /**
     * Lists and adapter are made here, not in onCreateView, so they survive the view being
     * destroyed and rebuilt for the same fragment instance.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These collections are created once per fragment instance and outlive view recreation.
        // listViewDay in particular is only filled when empty, and is emptied with each new view.
        listEvent = new ArrayList<EventCalendar>();
        listEventDisplay = new ArrayList<EventCalendar>();
        // The adapter constructor reads dimension resources through the fragment, so it needs the
        // fragment attached, which holds in onCreate.
        gVAdapter = new GridViewAdapter(getActivity());
        listViewDay = new LinkedList<>();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment layout holds the refresh layout and the grid; the header is inflated
        // without a parent because addHeaderView attaches it.
        View layout = inflater.inflate(R.layout.fragment_my_calendar_list, container, false);
        View headerView = inflater.inflate(R.layout.header_my_calendar, null);
        // setupView must run first: it finds textViewNameMonth and the other header views, which
        // loadInstanceState then uses through setTextCurrentMonth.
        setupView(layout, headerView);
        /*Глобальные переменные класса*/
        loadInstanceState(savedInstanceState);
        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The item count and NOW_UPDATE are written but loadInstanceState reads neither, since it
        // always sets NOW_UPDATE to false.
        outState.putInt(COUNT_ITEMS, listEvent.size());
        outState.putInt(POSITION_IN_LIST, positionInList);
        // Scroll state of the grid, restored on the next list reply.
        outState.putParcelable(STATE_LIST, mGridView.onSaveInstanceState());
        outState.putBoolean(GO_ACTION, goAction);
        outState.putBoolean(END_LIST_TAG, END_LIST);
        outState.putBoolean(NOW_UPDATE_TAG, NOW_UPDATE);
        outState.putBoolean(CALENDAR_IS_NULL, calendarIsNull);
        outState.putBoolean(SELECTED_CURRENT_DAY, selectedCurrentDay);
        outState.putInt(ID_EVENT_DELL, idEventDell);
        outState.putInt(POSITION_EVENT_DELL, positionEventDell);
        outState.putInt(COUNT_CHECK_MONTH_IN_FUTURE, countCheckMonthInFuture);
        outState.putLong(CALENDAR_MILLIS, calendarMillis);
        outState.putLong(FILTER_TIME_FROM, filterTimeFrom);
        outState.putLong(FILTER_TIME_TO, filterTimeTo);
        outState.putInt(NUMBER_DAY_IS_SELECTED, numberDayIsSelected);
        super.onSaveInstanceState(outState);
    }


    /**
     * Every resume reloads the shown month, including the return from an event detail screen, so
     * removals made elsewhere show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the host activity's options menu for this screen.
        getActivity().invalidateOptionsMenu();
        goActionFragmentClickAction();
        // Cleared after its one use so later resumes do not navigate again.
        goAction = false;
        loadList();
    }

    @Override
    protected String getNameWindow() {
        // Window name passed to the analytics base class.
        return "My Calendar";
    }

    @Override
    protected boolean isSendOpenWindowAnalytics() {
        return true;
    }

    /**
     * Pull-to-refresh reloads the shown month and drops the day selection, so after the reply the
     * whole month is listed.
     */
    @Override
    public void onRefresh() {
        if (!NOW_UPDATE) {
            // During the month search there is nothing shown to refresh, so the spinner is stopped
            // at once.
            if (calendarIsNull) {
                swipeRefreshLayout.setRefreshing(false);
            } else {
                selectedCurrentDay = false;
                swipeRefreshLayout.setRefreshing(true);
                loadList();
                /*
                ВАЖНО!!!  после loadList()
                */
                int daySelected = numberDayIsSelected;
                // The old index is kept so setSelectViewDay can redraw that cell unselected; with
                // -1 as the new index no cell is highlighted.
                numberDayIsSelected = -1;
                setSelectViewDay(daySelected, numberDayIsSelected);
            }
        }
    }

    /**
     * Восстанавливаем данные класса из хранилища
     */
    protected void loadInstanceState(Bundle savedInstanceState){
        // Restoring after recreation keeps the shown month, its filter range and the selected day,
        // so no month search runs again if one had already succeeded.
        if (savedInstanceState != null) {
            positionInList = savedInstanceState.getInt(POSITION_IN_LIST);
            stateList = savedInstanceState.getParcelable(STATE_LIST);
            goAction = savedInstanceState.getBoolean(GO_ACTION);
            END_LIST = savedInstanceState.getBoolean(END_LIST_TAG);
            // A request still in flight answers the old instance, so this one loads afresh.
            NOW_UPDATE = false;
            calendarIsNull = savedInstanceState.getBoolean(CALENDAR_IS_NULL);
            selectedCurrentDay = savedInstanceState.getBoolean(SELECTED_CURRENT_DAY);
            idEventDell = savedInstanceState.getInt(ID_EVENT_DELL);
            positionEventDell = savedInstanceState.getInt(POSITION_EVENT_DELL);
            countCheckMonthInFuture = savedInstanceState.getInt(COUNT_CHECK_MONTH_IN_FUTURE);
            calendarMillis = savedInstanceState.getLong(CALENDAR_MILLIS);
            filterTimeFrom = savedInstanceState.getLong(FILTER_TIME_FROM);
            filterTimeTo = savedInstanceState.getLong(FILTER_TIME_TO);
            numberDayIsSelected = savedInstanceState.getInt(NUMBER_DAY_IS_SELECTED);
        } else {
            // Fresh start: no scroll to restore, today's cell auto-selected, search counter at
            // zero and the shown month set to the current UTC month.
            positionInList = -1;
            stateList = null;
            goAction = false;
            END_LIST = false;
            NOW_UPDATE = false;
            selectedCurrentDay = true;
            countCheckMonthInFuture = 0;
            idEventDell = -1;
            positionEventDell = -1;
            // The current time in UTC milliseconds, because getCurrentCalendar uses the GMT time
            // zone.
            calendarMillis = getCurrentCalendar().getTimeInMillis();
            /*
            ВАЖНО!!! расчет фильтра дат после calendarMillis
            */
            calculateDateFilter(calendarMillis, false);
            numberDayIsSelected = -1;
        }
        // The day views belong to the header that was just inflated, so they count as not built
        // until setViewDayNumber runs again. Cells made for an earlier view of this instance are
        // dropped, so generateListViewDay builds new ones inside this header.
        isCreatedCalendarView = false;
        listViewDay.clear();
        // Shows the month name for calendarMillis; textViewNameMonth already exists because
        // setupView ran first in onCreateView.
        setTextCurrentMonth();
    }

    /**
     * Handles the month list reply in one of three ways: reply for an outdated month, reply during
     * the month search, or reply for the shown month.
     */
    @Override
    public void onEventCalendarList(ArrayList<EventCalendar> eventList) {
        // Cleared before the attachment check so a later loadList is not blocked even if this
        // reply is dropped.
        NOW_UPDATE = false;
        // Replies reaching a paused or detached fragment are dropped; onResume reloads the month.
        if (getActivity() != null && isResumed()) {
            // The month changed while this reply was on its way, so the shown month is asked for.
            if (loadTimeFrom != filterTimeFrom) {
                // Example: the user taps forward while the request for the first month runs, so
                // loadList was skipped; here loadTimeFrom still holds the first month, so the
                // second month is requested now.
                loadList();
                return;
            }
            // Search phase: the reply only tells whether this month has events, and the view is
            // not filled from it.
            if (calendarIsNull) {
                // A month with events was found, so the search ends and the current month is
                // loaded again. Example: the current month is empty and the next one has events;
                // this branch resets calendarMillis to now and requests the current month, whose
                // reply then lands in the normal path below, possibly with no events.
                if (eventList.size() > 0) {
                    calendarIsNull = false;
                    calendarMillis = getCurrentCalendar().getTimeInMillis();
                    calculateDateFilter(calendarMillis, false);
                    loadList();
                    setTextCurrentMonth();
                } else {
                    if (countCheckMonthInFuture < 12) {
                        // Moves to the next month and requests it; the header label follows, but
                        // the day cells are not redrawn while calendarIsNull is true.
                        goNextMonth(1);
                        countCheckMonthInFuture++;
                    } else {
                        // After the current month plus 12 further empty months, the search stops
                        // and showProcessLoading shows the empty-calendar message with its button.
                        END_LIST = true;
                        showProcessLoading();
                    }
                }
                return;
            }
            // The reply object itself becomes listEvent; no copy is made.
            listEvent = eventList;
            END_LIST = true;
            // Reapplies the last saved scroll state; stateList is not cleared, so later replies
            // reapply it too.
            if (stateList != null) {
                mGridView.onRestoreInstanceState(stateList);
            }
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // If the cells are not built yet, setViewDayNumber spreads the events later because
            // END_LIST is now true.
            if (isCreatedCalendarView) {
                /*Список пришел, расчитываем список по дням*/
                splitListEventOnDay();
            }
            showProcessLoading();
        }
    }

    /**
     * On a failed request both flags are set so the spinner stops and showProcessLoading can pick
     * the empty state instead of waiting forever.
     */
    @Override
    public void onError(ru.ixdatix.tlum.models.dataobjects.Error error) {
        NOW_UPDATE = false;
        END_LIST = true;
        // As in onEventCalendarList, views and strings are touched only while attached.
        if (getActivity() != null) {
            // The refresh spinner is stopped in case the failed request came from pull-to-refresh.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            showProcessLoading();
        }
    }

    /**
     * Success reply of the removal request; the event was already taken out of listEvent in
     * dellEventFromCalendar, so only the user message and analytics remain.
     */
    @Override
    public void onRemoveFromCalendarOk() {
        final String EVENT_CATEGORY = "Event";
        final String EVENT_ACTION = "Event Remove From Calendar success";
        // The reply can arrive after the user has left this screen.
        if (getActivity() != null) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.message_event_dell_in_calendar),
                    Toast.LENGTH_SHORT).show();
        }
        // The analytics hit is sent whether or not the fragment is still attached; mTracker comes
        // from the base class.
        mTracker.send(new HitBuilders.EventBuilder().setCategory(EVENT_CATEGORY)
                .setAction(EVENT_ACTION).build());
    }

    /**
     * Выбран элемент списка
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id is the adapter item id, which is -1 for the loading row, so that row is ignored.
        onClickItemListEvent(id, position);
    }

    /**
     * Связываем поля полей фрагмента и View элемента
     */
    private void setupView(View layout, View headerView) {
        // The layout's own empty view is hidden; the empty state is shown through
        // itemEmptyListEvent in the header instead.
        layout.findViewById(R.id.relativeLayoutEmpty).setVisibility(View.GONE);
        swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.refresh_list);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Colours of the pull-to-refresh spinner.
        swipeRefreshLayout.setColorSchemeResources(R.color.color_pink_american, R.color.color_orange,
                R.color.color_limegreen, R.color.color_deep_sky_blue);
        mGridView = (GridViewWithHeaderAndFooter) layout.findViewById(R.id.gridViewEvent);
        // The header is added before the adapter is set, and the adapter is shared across view
        // recreations.
        setupHeader(headerView, mGridView);
        mGridView.setAdapter(gVAdapter);
        mGridView.setOnItemClickListener(this);
        /*Вызываем событие только после того как вью создано, для получения его реальной ширины*/
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onGlobalLayout() {
                        // Ensure you call it only once :
                        if (mGridView.getWidth() > 0) {
                            // Phone: one column as wide as the grid minus item spacing on both
                            // sides. Example: a 1080 px grid with 16 px spacing gives 1048 px
                            // items. The header widths stay 0 here, so the day layout measures
                            // itself.
                            if (!getResources().getBoolean(R.bool.is_tablet)) {
                                mGridView.setNumColumns(1);
                                final int columnWidth = mGridView.getWidth()
                                        - gVAdapter.getSpacingItem() * 2;
                                gVAdapter.setItemWidth(columnWidth);
                            } else {
                                if (!getResources().getBoolean(R.bool.is_land_orientation)) {
                                    // Tablet portrait: two columns. Example with a 1600 px grid,
                                    // 16 px item spacing, 24 px around spacing and 8 px inside
                                    // spacing: (1600 - 64 - 2*(24+8)) / 2 = 736 px per column.
                                    mGridView.setNumColumns(2);
                                    final int columnWidth = (mGridView.getWidth()
                                            - gVAdapter.getSpacingItem() * 4
                                            - 2 * (gVAdapter.getAroundSpacing()
                                            + gVAdapter.getInsideSpacing())
                                    ) / 2;
                                    //  Calculate the total column width to set item width by factor 1.76
                                    gVAdapter.setItemWidth(columnWidth);
                                    mGridView.setColumnWidth(columnWidth);
                                    mGridView.setPaddingRelative(gVAdapter.getAroundSpacing(), 0, gVAdapter.getAroundSpacing(), 0);
                                    // The header calendar spans both columns. With the example
                                    // above: 736*2 + 32 + 8 = 1512 px. When this listener runs
                                    // before the day layout's listener, that one keeps this value
                                    // because it measures only while the width is still 0.
                                    widthLayoutDaysCalendar = columnWidth * 2 + gVAdapter.getSpacingItem() * 2
                                            + gVAdapter.getInsideSpacing();
                                    widthLayoutNameDayCalendar = columnWidth * 2 + gVAdapter.getSpacingItem() * 2
                                            + gVAdapter.getInsideSpacing();
                                } else {
                                    // Tablet landscape: three columns, (width - 6*spacing -
                                    // 2*(around + 2*inside)) / 3 each, while the header calendar
                                    // below stays two columns wide.
                                    mGridView.setNumColumns(3);
                                    final int columnWidth = (mGridView.getWidth()
                                            - gVAdapter.getSpacingItem() * 6
                                            - 2 * (gVAdapter.getAroundSpacing()
                                            + 2 * gVAdapter.getInsideSpacing())
                                    ) / 3;
                                    //   Calculate the total column width to set item width by factor 1.76
                                    gVAdapter.setItemWidth(columnWidth);
                                    mGridView.setColumnWidth(columnWidth);
                                    mGridView.setPaddingRelative(gVAdapter.getAroundSpacing(), 0, gVAdapter.getAroundSpacing(), 0);
                                    widthLayoutDaysCalendar = columnWidth * 2 + gVAdapter.getSpacingItem() * 2
                                            + gVAdapter.getInsideSpacing();
                                    widthLayoutNameDayCalendar = columnWidth * 2 + gVAdapter.getSpacingItem() * 2
                                            + gVAdapter.getInsideSpacing();
                                }
                            }

                            // The listener is removed after the first call with a real width, so
                            // column sizes are computed once per view; the older method name is
                            // needed below API 16.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                mGridView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            } else {
                                mGridView.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
                });
    }

    /**
     * Создать кнопку над списком
     */
    protected void createButtonAddInCalendar(TextView buttonAddInCalendar, int position) {
        // The row position in listEventDisplay, read back by onClickDellFromCalendar.
        buttonAddInCalendar.setTag(position);
        // Every row in this screen gets the remove-from-calendar label and icon.
        buttonAddInCalendar.setText(getResources().getString(R.string.dell_in_calendar));
        buttonAddInCalendar.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.btn_dell_event_from_calendar, 0, 0, 0); // left
        buttonAddInCalendar.setOnClickListener(onClickDellFromCalendar);
    }

    /**
     * Обработчик на нажатие кнопки в списке событий
     */
    protected View.OnClickListener onClickDellFromCalendar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the row position set in createButtonAddInCalendar.
            int position = (int) v.getTag();
            // A position from a row that outlived a shorter list is ignored.
            if (listEventDisplay.size() > position) {
                // Both id and position are kept so dellEventFromCalendar can check that the same
                // event is still at that position after the dialog.
                idEventDell = listEventDisplay.get(position).getId();
                positionEventDell = position;
                // The dialog is opened only under MainActivity and receives this fragment's tag;
                // under any other host the button does nothing.
                if (MainActivity.class.isInstance(getActivity())) {
                    ((MainActivity) getActivity()).showEventDellConfirmationDialog(getTag());
                }
            }
        }
    };

    /*region Создание списка событий заголовок*/

    /**
     * Создать заголовок календаря (название месяца)
     *
     * @param viewHeader    Вью заголовка
     * @param gridView      Календарь
     */
    protected void setupHeader(View viewHeader, GridViewWithHeaderAndFooter gridView) {
        // The header is added as not selectable, so tapping it does not trigger onItemClick.
        gridView.addHeaderView(viewHeader, null, false);
        final ImageButton imageButtonBack = (ImageButton) viewHeader
                .findViewById(R.id.imageButtonBack);
        final ImageButton imageButtonForward = (ImageButton) viewHeader
                .findViewById(R.id.imageButtonForward);
        layoutDaysCalendar = (LinearLayout) viewHeader.findViewById(R.id.layout_days_calendar);
        textViewNameMonth = (TextView) viewHeader.findViewById(R.id.textViewNameMonth);
        linearLayoutCalendar = (LinearLayout) viewHeader.findViewById(R.id.linearLayoutCalendar);
        progressBarLoadingEmptyCalendar = (ProgressBar) viewHeader.findViewById(
                R.id.progressBarLoadingEmptyCalendar);
        itemEmptyListEvent = viewHeader.findViewById(R.id.itemEmptyListEvent);

        // The button in the empty state leads to the all-events section of MainActivity.
        itemEmptyListEvent.findViewById(R.id.buttonGoAllEvent).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (MainActivity.class.isInstance(getActivity())) {
                            ((MainActivity) getActivity()).goToEventsPositionMenu();
                        }
                    }
                });

        // calendarIsNull is briefly false so showProcessLoading takes the "cells not built"
        // branch: calendar invisible, empty block gone, spinner visible. It is then set back to
        // true so the month search runs on the first reply.
        calendarIsNull = false;
        AppLogger.log("setupHeader");
        showProcessLoading();
        calendarIsNull = true;

        // Arrow buttons turn off auto-selection of today so the new month starts with no day
        // selected.
        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCurrentDay = false;
                goNextMonth(-1);
            }
        });

        imageButtonForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCurrentDay = false;
                goNextMonth(1);
            }
        });

        // Only tablets set widthLayoutNameDayCalendar, in the grid listener, so on phones the
        // day-name row keeps its layout width.
        final LinearLayout linearLayoutNameDays = (LinearLayout) viewHeader.findViewById(R.id.linearLayoutNameDays);
        linearLayoutNameDays.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Ensure you call it only once :
                        if (linearLayoutNameDays.getWidth() > 0) {

                            // The row is narrowed and centred so its seven names line up over the
                            // seven day columns below.
                            if (widthLayoutNameDayCalendar > 0) {
                                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
                                        linearLayoutNameDays.getLayoutParams();
                                lp.width = widthLayoutNameDayCalendar;
                                lp.gravity = Gravity.CENTER;
                                linearLayoutNameDays.setLayoutParams(lp);
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                linearLayoutNameDays.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            } else {
                                linearLayoutNameDays.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
                });

        layoutDaysCalendar.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onGlobalLayout() {
                        // Ensure you call it only once :
                        if (layoutDaysCalendar.getWidth() > 0) {
                            // Measures the day layout only when the grid listener has not already
                            // set a tablet width; on tablets the around spacing is taken off both
                            // sides.
                            if (widthLayoutDaysCalendar == 0) {
                                widthLayoutDaysCalendar = layoutDaysCalendar.getWidth();
                                if (getResources().getBoolean(R.bool.is_tablet)) {
                                    widthLayoutDaysCalendar = widthLayoutDaysCalendar
                                            - (getResources().getDimensionPixelSize
                                            (R.dimen.spacing_around_item_gv) * 2);
                                }
                            }
                            // Builds the 42 cells, which needs the width for cell size; it does
                            // nothing if cells already exist.
                            generateListViewDay();
                            // Posted so the day numbers are filled after the current layout pass,
                            // with the cells already attached.
                            layoutDaysCalendar.post(new Runnable() {
                                @Override
                                public void run() {
                                    setViewDayNumber();
                                }
                            });

                            // Removed after the first call with a real width so cells are built
                            // once per view.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                layoutDaysCalendar.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            } else {
                                layoutDaysCalendar.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
                });
    }

    /**
     * Устанавливаем текст на загаловке месяца
     */
    private void setTextCurrentMonth() {
        // Null only before setupHeader has run.
        if (textViewNameMonth != null) {
            textViewNameMonth.setText(DateUtil.getNameMonthRussian(calendarMillis));
        }
    }

    /*endregion*/

    /**
     * Рассчитываем дату начало и конца календаря
     *
     * @param timeMillis The time in UTC milliseconds from the epoch.
     */
    private void calculateDateFilter(final long timeMillis, final boolean loadWithNowDay) {

        // All date math runs in GMT, so month bounds are UTC midnights.
        Calendar calendar = getCurrentCalendar();
        // With loadWithNowDay set and timeMillis in the current month, the range starts at today's
        // day of month instead of day 1; that day number is read from a calendar in the device's
        // default time zone.
        if (loadWithNowDay) {
            int nowYear = calendar.get(Calendar.YEAR);
            int nowMonth = calendar.get(Calendar.MONTH);
            calendar.setTimeInMillis(timeMillis);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            if (nowYear == calendar.get(Calendar.YEAR)
                    && nowMonth == calendar.get(Calendar.MONTH)) {
                int nowDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, nowDay);
                filterTimeFrom = calendar.getTimeInMillis();
                calendar.add(Calendar.MONTH, 1);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                filterTimeTo = calendar.getTimeInMillis();
            } else {
                // Other months get the full month, day 1 to day 1 of the next month, as in the
                // branch below.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                filterTimeFrom = calendar.getTimeInMillis();
                calendar.add(Calendar.MONTH, 1);
                filterTimeTo = calendar.getTimeInMillis();
            }
        } else {
            // Milliseconds are not cleared, so they come from timeMillis; loadList drops them when
            // it converts to seconds. Any moment in a month gives from = day 1 at 00:00:00 and to
            // = day 1 of the next month.
            calendar.setTimeInMillis(timeMillis);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            filterTimeFrom = calendar.getTimeInMillis();
            calendar.add(Calendar.MONTH, 1);
            filterTimeTo = calendar.getTimeInMillis();
        }
    }

    /**
     * Обработчик перелистывания месяцев
     */
    private void goNextMonth(int monthOffset) {
        Calendar calendar = getCurrentCalendar();
        calendar.setTimeInMillis(calendarMillis);
        // Moving to day 1 before adding months keeps the add from clamping a day such as the 31st
        // to a shorter month's last day.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, monthOffset);
        // Any selected day belongs to the old month, so selection is cleared and the list will
        // show the whole new month.
        numberDayIsSelected = -1;
        calendarMillis = calendar.getTimeInMillis();
        setTextCurrentMonth();
        // Cells are redrawn only once the search has found a month, since during the search the
        // calendar is hidden; the post runs the redraw after the current click handling.
        if (!calendarIsNull) {
            layoutDaysCalendar.post(new Runnable() {
                @Override
                public void run() {
                    setViewDayNumber();
                }
            });
        }
        // The filter must follow calendarMillis before loadList reads it; if a request is already
        // running, its reply notices the changed filterTimeFrom and requests again.
        calculateDateFilter(calendarMillis, false);
        loadList();
    }

    /*region Создание View дней (только 1 раз при создании экрана и только когда известна ширина)*/

    /**
     * Создать список из View одного дня
     */
    private void generateListViewDay() {
        // The 42 cells, six weeks of seven days, are built once per view. Later months reuse them
        // and hide unused rows.
        if (listViewDay.size() < 1) {
            // Each cell is a seventh of the layout width and 1.143 times as tall. Example: 1512 px
            // gives 216 px wide and (int) 246.888 = 246 px high cells.
            int widthLayout = widthLayoutDaysCalendar / 7;
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(widthLayout, (int) (widthLayout * 1.143));
            // Six weeks of seven days covers any month in a Monday-first grid; setViewDayNumber
            // hides the weeks a month does not use.
            int itemsInCalendar = 42;
            for (int i = 0; i < itemsInCalendar; ++i) {
                View newViewDay = getActivity().getLayoutInflater().inflate(R.layout.item_calendar, null);
                newViewDay.setLayoutParams(lParams);
                final HashMap<String, Object> map;
                map = new HashMap<>();
                map.put(NEW_VIEW_DAY, newViewDay);
                listViewDay.add(map);
            }

            // Cells go into rows of seven: after cell 7 of a row, count is 7, so the row is added
            // and the next cell starts a new row with count 1. The last row is added after the
            // loop, giving six rows.
            layoutDaysCalendar.removeAllViews();
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // All cells share the one lParams object; rows are created with the application
            // context.
            LinearLayout newLayout = new LinearLayout(getActivity().getApplicationContext());
            newLayout.setLayoutParams(rowParams);
            newLayout.setGravity(Gravity.CENTER);
            int count = 0;
            for (HashMap<String, Object> viewDay : listViewDay) {
                View view = (View) viewDay.get(NEW_VIEW_DAY);
                if (count > 6) {
                    layoutDaysCalendar.addView(newLayout);
                    newLayout = new LinearLayout(getActivity().getApplicationContext());
                    newLayout.setLayoutParams(rowParams);
                    newLayout.setGravity(Gravity.CENTER);
                    newLayout.addView(view);
                    count = 1;
                } else {
                    count++;
                    newLayout.addView(view);
                }
            }
            layoutDaysCalendar.addView(newLayout);
        }
    }

    /**
     * Устанавливаем значения View которые содержат числа дней
     */
    private void setViewDayNumber() {
        // Runs only while resumed and after the day layout width is known; otherwise the cells
        // keep their old content and isCreatedCalendarView is not set.
        if (isResumed() && layoutDaysCalendar != null && widthLayoutDaysCalendar >= 1) {
            Calendar calendar = getCurrentCalendar();
            calendar.setTimeInMillis(calendarMillis);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // The shown month and year, used to colour cells and to decide when to stop adding
            // weeks.
            int calendarMonth = calendar.get(Calendar.MONTH);
            int calendarYear = calendar.get(Calendar.YEAR);
            /*Находим первый день начинаем обработку*/
            calendar.add(Calendar.DAY_OF_YEAR, (calendar.get(Calendar.DAY_OF_MONTH) - 1) * -1);
            /*вычисляем день недели в понедельник передвигаем к 1 дню, если воскресенье то берем день предыдущей недели*/
            int dayWeek = calendar.get(Calendar.DAY_OF_WEEK);
            // Weeks start on Monday, so the first cell is the Monday on or before day 1. Example:
            // day 1 on a Wednesday (DAY_OF_WEEK 4) goes back 4 - 2 = 2 days; on a Sunday it goes
            // back 6.
            if (dayWeek == Calendar.SUNDAY) {
                calendar.add(Calendar.DAY_OF_YEAR, -6);
            } else {
                calendar.add(Calendar.DAY_OF_YEAR, (dayWeek - Calendar.MONDAY) * -1);
            }
            // Fills whole weeks until the date after a week has left the shown month; counterLine
            // counts the weeks written.
            boolean runWhileView = true;
            int count = 0;
            int counterLine = 0;
            while (runWhileView) {
                counterLine++;
                for (int i = 0; i < 7; i++) {
                    View newViewDay;
                    // With all 42 cells already built by generateListViewDay, the existing cell is
                    // reused.
                    if (listViewDay.size() < count) {
                        newViewDay = getActivity().getLayoutInflater().inflate(R.layout.item_calendar, null);
                        final HashMap<String, Object> map;
                        map = new HashMap<>();
                        map.put(NEW_VIEW_DAY, newViewDay);
                        listViewDay.add(count, map);
                    } else {
                        newViewDay = ((View) listViewDay.get(count)
                                .get(NEW_VIEW_DAY));
                    }

                    TextView textViewDate = (TextView) newViewDay.findViewById(R.id.textViewDate);
                    TextView textViewCountEvent = (TextView) newViewDay.findViewById(R.id.textViewCountEvent);
                    ImageView imageViewDayPicture = (ImageView) newViewDay.findViewById(R.id.imageViewDayPicture);
                    // Clears any event picture left from the previous month before recolouring.
                    imageViewDayPicture.setImageDrawable(null);
                    // Whether the cell belongs to the shown month is stored as a Boolean tag on
                    // the date text; updateViewCalendar and onItemCalendar read it back.
                    if (calendar.get(Calendar.MONTH) == calendarMonth) {
                        imageViewDayPicture.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_blue_alice));
                        newViewDay.findViewById(R.id.imageViewDayPicture).setBackgroundColor(ContextCompat
                                .getColor(getActivity(), R.color.color_blue_alice));
                        textViewDate.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_anthracite));
                        textViewDate.setTag(true);
                    } else {
                        imageViewDayPicture.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_lavender));
                        textViewDate.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_aluminum_white));
                        textViewDate.setTag(false);
                    }
                    textViewDate.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
                    textViewDate.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
                    textViewCountEvent.setText("");
                    textViewCountEvent.setVisibility(View.INVISIBLE);
                    // The cell index, used by onItemCalendar to find its HashMap.
                    newViewDay.setTag(count);
                    newViewDay.setOnClickListener(onItemCalendar);

                    // The cell time keeps the time of day carried by calendarMillis;
                    // splitListEventOnDay compares it against whole-day ranges, so only its date
                    // matters.
                    listViewDay.get(count).put(DATE, calendar.getTimeInMillis());
                    // Each refill gives the cell a new empty list, so events of the previous month
                    // are not counted.
                    listViewDay.get(count).put(LIST_EVENT_IN_THIS_DAY, new ArrayList<EventCalendar>());
                    count = count + 1;
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                }
                // For January the loop goes on while the date is still in January; for other
                // months it stops once the month or year passes the shown one, which also handles
                // December rolling into January.
                if (calendarMonth == Calendar.JANUARY) {
                    if (calendar.get(Calendar.MONTH) < 1) {
                        runWhileView = true;
                    } else {
                        runWhileView = false;
                    }
                } else {
                    if (calendar.get(Calendar.MONTH) <= calendarMonth && calendar.get(Calendar.YEAR) <= calendarYear) {
                        runWhileView = true;
                    } else {
                        runWhileView = false;
                        break;
                    }
                }
            }

            // Shows the weeks just filled and hides the rest. Example: a month of 31 days starting
            // on a Sunday needs 6 + 31 = 37 cells, so six weeks stay visible; a month needing five
            // weeks hides cells 35 to 41.
            int cellIndex = 0;
            for (HashMap<String, Object> viewDay : listViewDay) {
                View view = (View) viewDay.get(NEW_VIEW_DAY);
                if (cellIndex < counterLine * 7) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                cellIndex++;
            }

            // If the reply came before the cells were ready, the events are spread over them now.
            if (END_LIST) {
                splitListEventOnDay();
            }
            // From here the adapter returns rows and showProcessLoading shows the calendar instead
            // of the spinner.
            isCreatedCalendarView = true;
            showProcessLoading();
        }
    }

    /**
     * Распределяем список событий на дни
     */
    private void splitListEventOnDay() {
        // Today at 00:00:00 GMT, keeping the current milliseconds; used only to find the first
        // selectable day from today on.
        final Calendar calendarClear = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendarClear.set(Calendar.HOUR_OF_DAY, 0);
        calendarClear.set(Calendar.MINUTE, 0);
        calendarClear.set(Calendar.SECOND, 0);
        final long dayNowMillis = calendarClear.getTimeInMillis();
        final Calendar calendarCurrentEventFrom = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        final Calendar calendarCurrentEventTo = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        /*Ищем в какой день попадает событие*/
        int count = 0;
        // Each cell gets the events whose day range covers its date; the work is cells times
        // events.
        for (HashMap<String, Object> map : listViewDay) {
            ArrayList<EventCalendar> list = new ArrayList<>();
            Object millisDate = map.get(DATE);
            // Cells never filled by setViewDayNumber have no date, and the scan stops at the first
            // one.
            if (millisDate == null) {
                break;
            }

            for (EventCalendar event : listEvent) {
                // Event times come in seconds and are turned into milliseconds.
                calendarCurrentEventFrom.setTimeInMillis((long) event.getCalendarTimeFrom() * 1000);
                calendarCurrentEventFrom.set(Calendar.HOUR_OF_DAY, 0);
                calendarCurrentEventFrom.set(Calendar.MINUTE, 0);
                // The range starts one second after midnight of the event's first day.
                calendarCurrentEventFrom.set(Calendar.SECOND, 1);
                long millisFrom = calendarCurrentEventFrom.getTimeInMillis();
                // An event with no end time (getTimeTo of 0 or less) covers only its first day.
                if (event.getTimeTo() > 0) {
                    calendarCurrentEventTo.setTimeInMillis((long) event.getCalendarTimeTo() * 1000);
                } else {
                    calendarCurrentEventTo.setTimeInMillis(calendarCurrentEventFrom.getTimeInMillis());
                }
                // The range ends at 23:59:59 of the end day. Example: an event from day 3 at 14:00
                // to day 5 at 10:00 lands in the cells for days 3, 4 and 5.
                calendarCurrentEventTo.set(Calendar.HOUR_OF_DAY, 23);
                calendarCurrentEventTo.set(Calendar.MINUTE, 59);
                calendarCurrentEventTo.set(Calendar.SECOND, 59);
                long millisTo = calendarCurrentEventTo.getTimeInMillis();
                if ((long) millisDate >= millisFrom && (long) millisDate <= millisTo) {
                    list.add(event);
                }
            }
            /*Выбираем первый день с событиями начиная с сегодняшнего*/
            if (selectedCurrentDay && numberDayIsSelected < 0 && dayNowMillis <= (long) millisDate && list.size() > 0) {
                // Auto-selects the first cell dated today or later that has events, only while
                // auto-selection is on and no day is selected yet.
                numberDayIsSelected = count;
            }
            ((ArrayList<EventCalendar>) map.get(LIST_EVENT_IN_THIS_DAY))
                    .clear();
            ((ArrayList<EventCalendar>) map.get(LIST_EVENT_IN_THIS_DAY)).addAll(list);

            // The cell keeps its list object, which is emptied and refilled above rather than
            // replaced.
            count = count + 1;
        }
        // Then the list and all cells are refreshed for the current selection.
        updateListEventDisplay(numberDayIsSelected);
        updateAllViewCalendar();
    }
    /*endregion*/

    /**
     * Обновляем список для показа
     */
    private void updateListEventDisplay(int newNumberDay) {
        // The display list is rebuilt in place, so the adapter keeps the same list object.
        listEventDisplay.clear();
        // A valid selected index shows that day's events; -1 or an index past the cells shows the
        // whole month.
        if (newNumberDay >= 0 && listViewDay.size() > newNumberDay) {
            listEventDisplay.addAll((ArrayList<EventCalendar>) (listViewDay.get(newNumberDay)
                    .get(LIST_EVENT_IN_THIS_DAY)));
        } else {
            listEventDisplay.addAll(listEvent);
        }
        gVAdapter.notifyDataSetChanged();

        // A pending return position is applied once, after a short delay so the grid has taken the
        // new data, then cleared.
        if (positionInList > 0) {
            mGridView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mGridView.setSelection(positionInList);
                    positionInList = -1;
                }
            }, 10);
        }
    }

    /**
     * Обновляем без структуры все вью дней календаря
     */
    private void updateAllViewCalendar() {
        // Redraws every cell, highlighting only the one at numberDayIsSelected.
        int newPosition = 0;
        for (HashMap<String, Object> map : listViewDay) {
            updateViewCalendar(map, (numberDayIsSelected == newPosition));
            newPosition = newPosition + 1;
        }
    }

    /**
     * Обновляем вью одного дня календаря
     */
    private void updateViewCalendar(HashMap<String, Object> map, boolean dayIsSelected) {
        // A cell with no event list has never been filled and is left as it is.
        ArrayList<EventCalendar> list = ((ArrayList<EventCalendar>) map.get(LIST_EVENT_IN_THIS_DAY));
        if (list != null) {
            int countEvent = list.size();
            final View viewDay = (View) map.get(NEW_VIEW_DAY);
            final TextView textViewCountEvent = (TextView) viewDay.findViewById(R.id.textViewCountEvent);
            final TextView textViewDate = (TextView) viewDay.findViewById(R.id.textViewDate);
            final ImageView imageViewDayPicture = (ImageView) viewDay.findViewById(R.id.imageViewDayPicture);
            /*Затемняем серым цветом не относящиеся к текущему месяцу*/
            if (!(boolean) textViewDate.getTag()) {
                // Cells outside the shown month get a lightening overlay.
                viewDay.findViewById(R.id.imageViewLighten).setVisibility(View.VISIBLE);
            } else {
                viewDay.findViewById(R.id.imageViewLighten).setVisibility(View.GONE);
            }
            // The selected cell shows a solid colour with white date and the event count, without
            // a picture.
            if (dayIsSelected) {
                textViewCountEvent.setVisibility(View.VISIBLE);
                textViewCountEvent.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
                if (countEvent > 0) {
                    textViewCountEvent.setText(getTextCountEvent(countEvent));
                } else {
                    textViewCountEvent.setText("");
                }
                imageViewDayPicture.setImageDrawable(null);
                imageViewDayPicture.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color
                        .color_mahogany_krayola));
                textViewDate.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
                textViewDate.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_white));
            } else {
                // An unselected cell with events shows the first event's picture and a blue count
                // badge.
                if (countEvent > 0) {
                    ImageLoader.getInstance().displayImage(list.get(0).getImage().getSrc(),
                            imageViewDayPicture, ImageLoaderOptions.getDefaultDisplayImageOptions());
                    textViewCountEvent.setVisibility(View.VISIBLE);
                    textViewCountEvent.setText(getTextCountEvent(countEvent));
                    textViewCountEvent.setBackgroundResource(R.drawable.rectangle_rounded_blue);
                    textViewDate.setBackgroundResource(R.drawable.rectangle_rounded_blue);
                    textViewDate.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_white));
                } else {
                    // A cell without events shows plain colours, which depend on whether it
                    // belongs to the shown month.
                    textViewCountEvent.setVisibility(View.GONE);
                    imageViewDayPicture.setImageDrawable(null);
                    textViewDate.setBackgroundColor(
                            ContextCompat.getColor(getActivity(), android.R.color.transparent));
                    if ((boolean) textViewDate.getTag()) {
                        viewDay.findViewById(R.id.imageViewDayPicture)
                                .setBackgroundColor(ContextCompat
                                        .getColor(getActivity(), R.color.color_blue_alice));
                        textViewDate.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_anthracite));
                    } else {
                        viewDay.findViewById(R.id.imageViewDayPicture)
                                .setBackgroundColor(
                                        ContextCompat.getColor(getActivity(), R.color.color_lavender));
                        textViewDate.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_aluminum_white));
                    }
                }
            }
        }
    }

    /*region Создание строки с надписью "событий" для количественных представлений*/

    private String getTextCountEvent(int countEvent) {
        // Tablets get the word form from DataProcessingUtil.getCountEvents; phones get the number
        // and a short label.
        return getResources().getBoolean(R.bool.is_tablet)
                ? DataProcessingUtil.getCountEvents(countEvent, getActivity())
                : countEvent + " " + getString(R.string.event_short);
    }

    /*endregion*/

    /**
     * Выделяем день
     *
     * @param positionPrevious Позиция которую нужно снять выделение
     * @param positionNew     Позиция которую нужно выделить
     */
    private void setSelectViewDay(int positionPrevious, int positionNew) {

        // Only the two affected cells are redrawn; a negative or out-of-range index, such as -1
        // for no selection, is skipped.
        if (positionPrevious >= 0 && listViewDay.size() > positionPrevious) {
            updateViewCalendar(listViewDay.get(positionPrevious), false);
        }

        if (positionNew >= 0 && listViewDay.size() > positionNew) {
            updateViewCalendar(listViewDay.get(positionNew), true);
        }
    }

    /**
     * Обработчик на click кнопками даты месяца
     */
    private View.OnClickListener onItemCalendar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the cell index set in setViewDayNumber.
            int position = (int) v.getTag();
            // Tapping the cell that is already selected does nothing.
            if (listViewDay.size() > position && numberDayIsSelected != position) {
                HashMap<String, Object> map = listViewDay.get(position);
                View viewDay = (View) map.get(NEW_VIEW_DAY);
                TextView textViewDate = (TextView) viewDay.findViewById(R.id.textViewDate);
                /*если элемент имеет статус серого клика на него переключаем календарь*/
                boolean state = (boolean) textViewDate.getTag();
                // A cell of the shown month moves the highlight and shows that day's events
                // without a new request.
                if (state) {
                    int previous = numberDayIsSelected;
                    numberDayIsSelected = position;
                    setSelectViewDay(previous, numberDayIsSelected);
                    updateListEventDisplay(numberDayIsSelected);
                    showProcessLoading();
                } else {
                    /*выбрана дата соседнего месяца*/
                    if (position > 15) {
                        // A cell from a neighbouring month changes the month. Leading cells occupy
                        // at most indices 0 to 5 and trailing cells start at 28 or later, so 15
                        // splits them: above it goes forward, otherwise back.
                        selectedCurrentDay = false;
                        goNextMonth(1);
                    } else {
                        selectedCurrentDay = false;
                        goNextMonth(-1);
                    }
                }
            }
        }
    };

    /**
     * Удалить выбранное событие из календаря
     */
    @Override
    public void dellEventFromCalendar() {
        /*Все-таки на всякий случай перепроверяем*/
        if (positionEventDell >= 0 && listEventDisplay.size() > positionEventDell
                && listEventDisplay.get(positionEventDell).getId() == idEventDell) {
            // The chosen position must still exist and hold the chosen id, since the displayed
            // list can change, or be cleared for a reload, while the dialog is open.
            new EventsApi(getActivity()).removeFromCalendar(listEventDisplay.get(positionEventDell).getId(), this);

            // The event leaves listEvent at once, without waiting for the reply; only the first
            // entry with that id is removed.
            for(int i = 0; i < listEvent.size(); i++) {
                if (listEvent.get(i).getId() == idEventDell) {
                    listEvent.remove(i);
                    break;
                }
            }

            // Rebuilding the day lists refreshes the counts, the pictures and the displayed rows,
            // keeping the selected day.
            splitListEventOnDay();
            showProcessLoading();
        }
    }

    /**
     * Navigates to MainActivity's action menu position when goAction is set; onResume calls it and
     * then clears the flag.
     */
    public void goActionFragmentClickAction() {
        if (goAction && MainActivity.class.isInstance(getActivity())) {
            ((MainActivity) getActivity()).goToActionPositionMenu();
        }

    }

    /**
     * Обработчик на click по списку
     */
    protected void onClickItemListEvent(long id, int position) {
        // Id -1 marks the loading row, and the size check rejects a position past the displayed
        // list.
        if (id > -1 && listEventDisplay.size() > position) {
            // Tablets keep the first visible position; phones store position + 1 to account for
            // the header. updateListEventDisplay scrolls back to this value later.
            if (getResources().getBoolean(R.bool.is_tablet)) {
                positionInList = mGridView.getFirstVisiblePosition();
            } else {
                /*С учетом заголовка*/
                positionInList = position + 1;
            }
            goDetailEvent(listEventDisplay.get(position));
        }
    }

    /**
     * Events with a link open it through the system ACTION_VIEW handler; others open
     * EventDetailActivity with the event id.
     */
    protected void goDetailEvent(Event event) {
        if (event.getLink() != null) {
            String stringURL = DataProcessingUtil.getCorrectUrl(event.getLink().getHref());
            // The href is first passed through DataProcessingUtil.getCorrectUrl.
            Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse(stringURL));
            startActivity(openLink);
        } else {
            // The scroll state is saved only on this path, to be restored on the reload that
            // follows onResume.
            stateList = mGridView.onSaveInstanceState();
            Intent intent = new Intent(getActivity().getApplicationContext(), EventDetailActivity.class);
            intent.putExtra("idSelectEvent", event.getId());
            startActivity(intent);
        }
    }

    /**
     * Показать/Убрать кольцо загрузки
     */
    private void showProcessLoading() {
        // Does nothing until setupHeader has found the header views.
        if (linearLayoutCalendar != null &&
                itemEmptyListEvent != null &&
                progressBarLoadingEmptyCalendar != null &&
                itemEmptyListEvent.findViewById(R.id.textViewMessageNullList) != null) {

            // During the month search: once it has ended with nothing found, the empty-calendar
            // message replaces the calendar; until then the spinner shows and the calendar is
            // invisible but keeps its space.
            if (calendarIsNull) {
                if (END_LIST) {
                    linearLayoutCalendar.setVisibility(View.GONE);
                    itemEmptyListEvent.setVisibility(View.VISIBLE);
                    ((TextView) itemEmptyListEvent.findViewById(R.id.textViewMessageNullList))
                            .setText(getString(R.string.list_event_empty));
                    progressBarLoadingEmptyCalendar.setVisibility(View.GONE);
                } else {
                    linearLayoutCalendar.setVisibility(View.INVISIBLE);
                    itemEmptyListEvent.setVisibility(View.GONE);
                    if (progressBarLoadingEmptyCalendar.getVisibility() != View.VISIBLE) {
                        progressBarLoadingEmptyCalendar.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // A month was found but the cells are not built yet, so the spinner stays.
                if (!isCreatedCalendarView) {
                    linearLayoutCalendar.setVisibility(View.INVISIBLE);
                    itemEmptyListEvent.setVisibility(View.GONE);
                    progressBarLoadingEmptyCalendar.setVisibility(View.VISIBLE);
                } else {
                    // With cells ready, the calendar shows, and after the request ends an empty
                    // display list gives the no-events-for-this-day message.
                    linearLayoutCalendar.setVisibility(View.VISIBLE);
                    progressBarLoadingEmptyCalendar.setVisibility(View.GONE);

                    if (listEventDisplay.size() <= 0 && END_LIST) {
                        itemEmptyListEvent.setVisibility(View.VISIBLE);
                        ((TextView) itemEmptyListEvent.findViewById(R.id.textViewMessageNullList))
                                .setText(getString(R.string.list_event_empty_today));
                    } else {
                        itemEmptyListEvent.setVisibility(View.GONE);
                    }
                }
            }
            // getCount depends on the same flags, so the grid is refreshed with every state
            // change.
            gVAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the event picture asynchronously with the shared default display options.
     */
    protected void createEventsPicture(ImageView imageViewEventsPicture, EventCalendar event) {
        ImageLoader.getInstance().displayImage(event.getImage().getSrc(), imageViewEventsPicture,
                ImageLoaderOptions.getDefaultDisplayImageOptions());
    }

    protected void createEventsTitle(TextView textViewEventsTitle, EventCalendar event) {
        textViewEventsTitle.setText(event.getName());
    }

    /**
     * A new GMT calendar set to now on each call; callers change it freely.
     */
    private Calendar getCurrentCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Адаптер списка событий
     */
    protected class GridViewAdapter extends BaseAdapter {

        /**
         * Row types: an event row, and a loading row used for any position past listEventDisplay,
         * which appears as one row while a request runs with nothing to show.
         */
        private static final int TYPE_WITH_IMG = 0;
        private static final int TYPE_NULL = 1;
        private static final int TYPE_MAX_COUNT = TYPE_NULL + 1;
        /**
         * The inflater comes from the context given at construction, kept while views are rebuilt.
         */
        LayoutInflater lInflater;
        private int mItemHeight = 0;
        private int mItemWidth = 0;
        private int aroundSpacing = 0;
        private int insideSpacing = 0;
        private int spacingItem = 0;
        /**
         * Layout params for the picture container, applied by each ViewHolder when it is
         * constructed; setItemWidth replaces the object.
         */
        private LinearLayout.LayoutParams mImageViewLayoutParams;

        public GridViewAdapter(Context context) {
            super();
            mImageViewLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            lInflater = LayoutInflater.from(context);

            // Dimensions in pixels, used by setupView for column and header widths.
            aroundSpacing = getResources().getDimensionPixelSize(R.dimen.spacing_around_item_gv);
            insideSpacing = getResources().getDimensionPixelSize(R.dimen.spacing_inside_item_gv);
            spacingItem = getResources().getDimensionPixelSize(R.dimen.spacing_item_gv);
        }

        public int getAroundSpacing() {
            return aroundSpacing;
        }

        public int getInsideSpacing() {
            return insideSpacing;
        }

        public int getSpacingItem(){
            return spacingItem;
        }

        @Override
        public int getCount() {
            // No rows until the day cells exist and the month search has found events.
            if (!isCreatedCalendarView || calendarIsNull) {
                return 0;
            }
            // Example: during a reload listEventDisplay is empty and NOW_UPDATE is true, so one
            // loading row shows; once the reply is in and the selected day is empty, the count is
            // 0.
            return (NOW_UPDATE && listEventDisplay.size() == 0) ? 1 : listEventDisplay.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the list get a new empty EventCalendar, so getView's event is never
            // null.
            return listEventDisplay.size() > position ? listEventDisplay.get(position) : new EventCalendar();
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, and -1 marks the loading row for
            // onClickItemListEvent.
            return listEventDisplay.size() > position ? position : -1;
        }

        @Override
        public boolean isEmpty() {
            // The grid is never reported empty; the empty state is handled in the header by
            // showProcessLoading.
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            return listEventDisplay.size() > position ? TYPE_WITH_IMG : TYPE_NULL;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // The type decides between the loading row and an event row, and getItem gives the
            // event or the placeholder.
            int type = getItemViewType(position);
            ViewHolder viewHolder;
            EventCalendar event = (EventCalendar) getItem(position);
            switch (type) {
                case TYPE_NULL:
                    // Both types use the same layout; a new or holder-less view is inflated and
                    // given a ViewHolder, otherwise the holder from the tag is reused.
                    if (convertView == null) {
                        convertView = lInflater.inflate(R.layout.item_list_event, container, false);
                        viewHolder = new ViewHolder(convertView);
                        if (convertView != null) {
                            convertView.setTag(viewHolder);
                        }
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                        if (viewHolder == null) {
                            convertView = lInflater.inflate(R.layout.item_list_event, container, false);
                            viewHolder = new ViewHolder(convertView);
                            if (convertView != null) {
                                convertView.setTag(viewHolder);
                            }
                        }
                    }
                    // The loading row shows only its progress bar; the event block stays invisible
                    // so the row keeps its height.
                    viewHolder.progressBarEndList.setVisibility(View.VISIBLE);
                    viewHolder.linearLayoutEvent.setVisibility(View.INVISIBLE);

                    break;

                case TYPE_WITH_IMG:
                    if (convertView == null) {
                        convertView = lInflater.inflate(R.layout.item_list_event, container, false);
                        viewHolder = new ViewHolder(convertView);
                        if (convertView != null) {
                            convertView.setTag(viewHolder);
                        }
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                        if (viewHolder == null) {
                            convertView = lInflater.inflate(R.layout.item_list_event, container, false);
                            viewHolder = new ViewHolder(convertView);
                            if (convertView != null) {
                                convertView.setTag(viewHolder);
                            }
                        }
                    }
                    // Rows are filled only for events with a non-negative id.
                    if (event.getId() >= 0) {
                        /*Заголовок все событий кнопка "Убрать из календаря"*/
                        createButtonAddInCalendar(viewHolder.textViewEventsAddInCalendar, position);
                        /*Картинка все события*/
                        createEventsPicture(viewHolder.imageViewEventsPicture, event);
                        /*название события заголовок*/
                        createEventsTitle(viewHolder.textViewEventsTitle, event);
                        /*Дата проведения*/
                        viewHolder.textViewEventsData.setText(DateUtil.getDateEventTizer(event.getTimeFrom(), event.getTimeTo()));
                        // Promo events hide the description block; others show the announcement
                        // cut to 200 characters, the type icon and name, and the city.
                        if (event.isPromo()) {
                            viewHolder.linearLayoutDescription.setVisibility(View.INVISIBLE);
                        } else {
                            /*всё описание*/
                            viewHolder.textViewEventsAnnouncement
                                    .setText((event.getAnnouncement().length() > 200)
                                            ? event.getAnnouncement().substring(0, 200)
                                            : event.getAnnouncement());
                            /*Тип события*/
                            viewHolder.textViewEventsType.setCompoundDrawablesWithIntrinsicBounds(
                                    Constants.getIcoTizerEventType(event.getEventType()
                                            .getId()), 0, 0, 0); // left
                            // An empty type name falls back to a fixed string resource.
                            if (!TextUtils.isEmpty(event.getEventType().getName())) {
                                viewHolder.textViewEventsType
                                        .setText(event.getEventType().getName());
                            } else {
                                viewHolder.textViewEventsType.setText(getString(R.string.type_event_null));
                            }
                            /*Адрес проведения*/
                            if (event.getCity() != null && event.getCity().getId() > 0) {
                                // A city counts only when present with an id above 0; otherwise a
                                // fixed string resource is shown.
                                viewHolder.textViewEventsAddress.setText(event.getCity().getName());
                            } else {
                                viewHolder.textViewEventsAddress.setText(getString(R.string.location_event_null));
                            }
                            viewHolder.linearLayoutDescription.setVisibility(View.VISIBLE);
                        }
                        // The event block is shown and the progress bar hidden, since the view may
                        // have been a loading row before.
                        viewHolder.progressBarEndList.setVisibility(View.INVISIBLE);
                        viewHolder.linearLayoutEvent.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            return convertView;
        }

        /**
         * Установка ширины и высоты у изображений, мы устанавливаем только ширину, а высоту высчитываем, используя коэффициент
         *
         * @param width ширина изображения
         */
        public void setItemWidth(int width) {
            // Works only when the width changes; the height is the width divided by
            // Constants.COEFFICIENT_SIZE_IMAGE, and the rows are redrawn.
            if (width != mItemWidth) {
                mItemWidth = width;
                /*Коэффициент*/
                mItemHeight = (int) (width / Constants.COEFFICIENT_SIZE_IMAGE);
                // New params object; holders created from now on apply it in their constructor.
                mImageViewLayoutParams = new LinearLayout.LayoutParams(mItemWidth, mItemHeight);
                notifyDataSetChanged();
            }
        }

        /**
         * Caches the row's child views and sets their fonts once per inflated row.
         */
        public class ViewHolder {

            public LinearLayout linearLayoutDescription;
            public TextView textViewEventsTitle;
            public TextView textViewEventsData;
            public TextView textViewEventsAddInCalendar;
            public TextView textViewEventsType;
            public TextView textViewEventsAddress;
            public TextView textViewEventsAnnouncement;
            public ImageView imageViewEventsPicture;
            public RelativeLayout relativeLayoutEventPicture;
            public ProgressBar progressBarEndList;
            public LinearLayout linearLayoutEvent;

            public ViewHolder(View view) {
                // find the view add set the fonts
                linearLayoutDescription = (LinearLayout) view.findViewById(R.id.linearLayoutDescription);
                textViewEventsTitle = (TextView) view.findViewById(R.id.textViewEventsTitle);
                textViewEventsData = (TextView) view.findViewById(R.id.textViewEventsData);
                textViewEventsAddInCalendar = (TextView) view.findViewById(R.id.textViewEventsAddInCalendar);
                textViewEventsType = (TextView) view.findViewById(R.id.textViewEventsType);
                textViewEventsAddress = (TextView) view.findViewById(R.id.textViewEventsAddress);
                textViewEventsAnnouncement = (TextView) view.findViewById(R.id.textViewEventsAnnouncement);
                imageViewEventsPicture = (ImageView) view.findViewById(R.id.imageViewEventsPicture);
                relativeLayoutEventPicture = (RelativeLayout) view.findViewById(R.id.relativeLayoutEventPicture);
                progressBarEndList = (ProgressBar) view.findViewById(R.id.progressBarEndList);
                linearLayoutEvent = (LinearLayout) view.findViewById(R.id.linearLayoutEvent);

                // Font paths come from string resources, and each holder loads its typefaces from
                // assets through the attached activity.
                String robotoMedium = getString(R.string.font_path_roboto_medium);
                String robotoRegular = getString(R.string.font_path_roboto_regular);
                /*Подключение шрифтов*/
                textViewEventsTitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), robotoMedium));
                textViewEventsData.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), robotoMedium));
                textViewEventsAddInCalendar.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), robotoMedium));
                textViewEventsType.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), robotoRegular));
                textViewEventsAddress.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), robotoRegular));
                textViewEventsAnnouncement.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), robotoRegular));

                // On tablets the title takes two lines.
                if (getResources().getBoolean(R.bool.is_tablet)) {
                    textViewEventsTitle.setLines(2);
                }

                // Sizes the picture container from the adapter's current params.
                relativeLayoutEventPicture.setLayoutParams(mImageViewLayoutParams);
            }
        }
    }
}

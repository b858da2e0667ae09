/*
 * An abstract fragment that shows a paged, pull-to-refresh grid of events and lets the user add an
 * event to a calendar or remove it through EventsApi. It also hosts promo, filter-line and
 * tag-line child fragments. Subclasses supply loadList, picture and title binding, item clicks and
 * the empty-list text; replies come back through the callback methods here, which merge pages into
 * listEvent, undo the calendar flag set ahead of the reply when a request fails, and clear
 * WAITING_RESPONSE_SERVER. The adapter, the scroll listener and the click listeners all read the
 * shared listEvent, while NOW_UPDATE, END_LIST and WAITING_RESPONSE_SERVER are checked before new
 * requests start. onCreate must build the adapter before onCreateView binds it; onResume replays
 * deferred actions and reloads unless the user is coming back from the detail screen.
 */
package ru.ixdatix.tlum.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.activities.AuthorizationActivity;
import ru.ixdatix.tlum.activities.CitySelectActivity;
import ru.ixdatix.tlum.activities.EventDetailActivity;
import ru.ixdatix.tlum.activities.FilterActivity;
import ru.ixdatix.tlum.activities.MainActivity;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventAddToCalendarCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventListCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventRemoveFromCalendarCallback;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.models.api.EventsApi;
import ru.ixdatix.tlum.models.dataobjects.Event;
import ru.ixdatix.tlum.utils.ConstantCity;
import ru.ixdatix.tlum.utils.Constants;
import ru.ixdatix.tlum.utils.DataProcessingUtil;
import ru.ixdatix.tlum.utils.DateUtil;

/**
 * The fragment passes itself as the callback to every EventsApi request made here (list loads by
 * subclasses, add and remove here). It passes its own getTag() to the MainActivity dialogs it
 * opens.
 */
public abstract class BaseEventListFragment extends AnalyticsFragment
        implements AppBarLayout.OnOffsetChangedListener, SwipeRefreshLayout.OnRefreshListener, ApiEventListCallback,
        ApiEventAddToCalendarCallback, ApiEventRemoveFromCalendarCallback, GoMyCalendarFragment, DellEventFromCalendar, SelectEventDateCalendar {

    /**
     * Флаг для сохранения значения возвращаемого результата активити детальной информации о событии
     */
    public static final int EVENTS_DETAIL_ACTIVITY = 1;
    /**
     * Флаг для сохранения значения возвращаемого результата активити фильтра
     */
    public static final int EVENTS_FILTER_ACTIVITY = 2;

    /**
     * Bundle keys written in onSaveInstanceState and read back in loadInstanceState. Both sides
     * use these same constants, so only the uniqueness of each key's text matters.
     */
    protected static final String COUNT_ITEMS = "countItems";
    protected static final String ID_EVENT_ADD_BUFF = "idEventAddBuff ";
    protected static final String ID_EVENT_DELL_BUFF = "idEventDellBuff";
    protected static final String GO_MY_CALENDAR = "goMyCalendar";
    protected static final String GO_ACTION = "goAction";
    protected static final String EVENT_ADD_DEFERRED = "eventAddDeferred";

    /**
     * Static, so it is shared by every instance. It is refreshed from SavePreferences in
     * loadInstanceState and onResume, and it is checked before any add request or deferred action
     * runs.
     */
    protected static boolean IS_AUTHORIZATION = false;
    /**
     * Static and public. It is saved to and restored from state, and loadInstanceState resets it
     * to false when there is no saved bundle; onResume acts on it once and then clears it.
     */
    public static boolean goMyCalendarFlag = false;

    /**
     * Set in onEventList when a page comes back shorter than LIMIT_ITEM_REQUEST. It stops scroll
     * paging and removes the footer spinner row from getItemCount.
     */
    protected boolean END_LIST = false;
    /**
     * While true, onResume, onRefresh, updateAfterRightMenuClosed and scroll paging do not call
     * loadList. Every reply handler resets it to false.
     */
    protected boolean NOW_UPDATE = false;
    /**
     * True from the moment an add or remove request is sent until its reply, or a list error,
     * arrives. While it is set, addToCalendarId and the remove click ignore input, so only one
     * calendar request is in flight.
     */
    protected boolean WAITING_RESPONSE_SERVER = false;

    /**
     * Row count passed to loadList after a successful add, so the reload covers every row already
     * shown. It is set to the list size before opening the detail screen, reset to one page after
     * filtering, and restored from COUNT_ITEMS.
     */
    protected int limit;

    /**
     * Event whose add button was pressed while signed out. It survives recreation through the
     * Bundle and is offered once in onResume if the user is now authorized.
     */
    protected Event eventAddDeferred;
    /**
     * Rows the adapter displays. onEventList rebuilds it from listEventBuffer on every reply.
     */
    protected ArrayList<Event> listEvent;
    /**
     * In this class it only grows: onEventList appends each received page with addAll.
     */
    protected ArrayList<Event> listEventBuffer;
    /**
     * When true and the user is authorized, onResume switches MainActivity to its action menu
     * position; onResume then clears it.
     */
    protected boolean goAction;
    /**
     * Set only when the detail screen is opened, so that the next onResume skips the reload and
     * the deferred actions once and leaves the current list and scroll position alone.
     */
    private boolean isGoNewActivity = false;


    /**
     * Id and row chosen for removal by onClickDellFromCalendar and kept across the confirmation
     * dialog. -1 means nothing is pending, and onError uses the id to undo a cleared flag.
     */
    private int idEventDell = -1;
    private int positionEventDell = -1;
    /**
     * Id of the add request in flight, used by onErrorAddToCalendar to undo the early flag; -1
     * when none. idEventDellBuff records the last remove sent; both are saved to state.
     */
    private int idEventAddBuff = -1;
    private int idEventDellBuff = -1;

    /**
     * Свайп контейнер: перезагрузка списка
     */
    protected SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Layout контейнер настроек фильтра событий
     */
    protected FrameLayout layoutEventsLineFilter;
    /**
     * Layout контейнер линии тегов, выбранных при фильтрации
     */
    protected FrameLayout layoutTagLineFilter;
    /**
     * Layout контейнер для пустого списка
     */
    protected RelativeLayout relativeLayoutEmpty;
    /**
     * Layout контейнер для сообщения о пустом списке
     */
    protected View messageEmptyList;

    /**
     * Spinner inside the empty-list area. showNullList swaps it with the empty message: the
     * spinner shows while rows are expected, the message when a reply came back empty.
     */
    private ProgressBar progressbar_empty;
    /**
     * RecyclerView: список событий
     */
    protected RecyclerView recyclerViewEvent;
    /**
     * RecyclerVievAdapter: адаптер списка событий
     */
    private RecyclerViewAdapter rVAdapter;
    /**
     * AppBarLayout: индикатор скрывающий элементы над списком событий с эффектом скрола
     */
    private AppBarLayout appBarLayout;


    /**
     * Lists and adapter are made here, once per fragment instance, rather than in onCreateView, so
     * they outlive view recreation. The adapter constructor reads resources, which needs the
     * fragment to be attached, as it is by onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listEvent = new ArrayList<>();
        listEventBuffer = new ArrayList<>();
        rVAdapter = new RecyclerViewAdapter(getActivity());
    }

    /**
     * setupView binds the adapter and listeners first; loadInstanceState then restores limit and
     * the pending ids before any load starts in onResume.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_list, container, false);
        setupView(view);
        loadInstanceState(savedInstanceState);
        return view;
    }

    /**
     * The options menu is enabled only for subclasses that show the city button. Each of the three
     * child containers is looked up by id: an existing fragment is detached and reattached so its
     * view is rebuilt into the new layout, and otherwise a new one is placed. All changes go into
     * one transaction.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(isShowCityButton());

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        Fragment fragmentOldPromoblock = getFragmentManager().findFragmentById(R.id.layout_promoblock);
        if (fragmentOldPromoblock != null) {
            // An existing promo block is switched to event content before it is reattached.
            if (fragmentOldPromoblock instanceof PromoBlockFragment) {
                ((PromoBlockFragment) fragmentOldPromoblock).setTypeContent(PromoBlockFragment.PROMOBLOCK_EVENTS);
            }
            ft.detach(fragmentOldPromoblock).attach(fragmentOldPromoblock);
        } else {
            PromoBlockFragment fragmentNewPromoblock = PromoBlockFragment.newInstance(PromoBlockFragment.PROMOBLOCK_EVENTS);
            ft.replace(R.id.layout_promoblock, fragmentNewPromoblock);
        }

        Fragment fragmentOldEventsFilter = getFragmentManager().findFragmentById(R.id.layout_events_line_filter);
        if (fragmentOldEventsFilter != null) {
            ft.detach(fragmentOldEventsFilter).attach(fragmentOldEventsFilter);
            // The type-filter visibility is set on the existing filter line in the same, still
            // uncommitted, transaction.
            if (fragmentOldEventsFilter instanceof FilterShowLineEventsFragment) {
                ((FilterShowLineEventsFragment) fragmentOldEventsFilter).setVisibleTypeFilter(isShowTypeFilter());
            }
        } else {
            FilterShowLineEventsFragment fragmentNewEventsFilter = new FilterShowLineEventsFragment();
            ft.replace(R.id.layout_events_line_filter, fragmentNewEventsFilter);
            // The visibility is set on the new instance before the transaction runs, so it is in
            // place when the fragment builds its view.
            fragmentNewEventsFilter.setVisibleTypeFilter(isShowTypeFilter());
        }

        Fragment fragmentOldTagFilter = getFragmentManager().findFragmentById(R.id.layout_tag_line_filter);
        if (fragmentOldTagFilter != null) {
            ft.detach(fragmentOldTagFilter).attach(fragmentOldTagFilter);
        } else {
            FilterShowLineTagFragment fragmentNewTagFilter = new FilterShowLineTagFragment();
            ft.replace(R.id.layout_tag_line_filter, fragmentNewTagFilter);
        }
        ft.commit();
    }

    /**
     * Only RESULT_OK results are handled. After filtering, the filter line is refreshed and limit
     * drops back to one page; the reload itself comes from the onResume that follows, which is not
     * skipped because isGoNewActivity is set only for the detail screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case EVENTS_FILTER_ACTIVITY:
                    updateLineEventsFragment();
                    limit = Constants.LIMIT_ITEM_REQUEST;
                    break;
                case EVENTS_DETAIL_ACTIVITY:
                    // A non-empty returnTagResult means a tag was chosen on the detail screen, so
                    // the tag line is shown and its fragment rereads the tag.
                    if (data.getStringExtra("returnTagResult").length() > 0) {
                        showTagLineFilter();
                        FilterShowLineTagFragment fragmentTag = (FilterShowLineTagFragment) getFragmentManager().findFragmentById(R.id.layout_tag_line_filter);
                        if (fragmentTag != null) {
                            fragmentTag.updateTag();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * At least one page is saved so the restored limit covers the rows on screen. With a page size
     * of 20, 45 loaded rows save 45, while 7 rows save 20.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (listEvent.size() >= Constants.LIMIT_ITEM_REQUEST) {
            outState.putInt(COUNT_ITEMS, listEvent.size());
        } else {
            outState.putInt(COUNT_ITEMS, Constants.LIMIT_ITEM_REQUEST);
        }
        outState.putParcelable(EVENT_ADD_DEFERRED, eventAddDeferred);
        outState.putBoolean(GO_ACTION, goAction);
        outState.putBoolean(GO_MY_CALENDAR, goMyCalendarFlag);
        outState.putInt(ID_EVENT_ADD_BUFF, idEventAddBuff);
        outState.putInt(ID_EVENT_DELL_BUFF, idEventDellBuff);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_city_selected, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * City names longer than 16 characters are split onto two lines, at the first space or the
     * first hyphen, whichever comes later; indexOf gives -1 when a character is absent. With a
     * space at 8 and no hyphen, the space becomes a line break. With a hyphen and no space, "-"
     * becomes "-\n", keeping the hyphen at the line end. With neither, replaceFirst finds nothing
     * and the name is unchanged.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_city);
        String city = SavePreferences.get(getActivity()).getCityName();
        if (city.length() > 16) {
            int spaceIndex = city.indexOf(" ");
            int dashIndex = city.indexOf("-");
            if (spaceIndex > dashIndex) {
                city = city.replaceFirst(" ", "\n");
            } else {
                city = city.replaceFirst("-", "-\n");
            }
        }
        item.setTitle(city);
    }

    /**
     * On phones, city selection opens its own activity with the filter action extra. On tablets, a
     * CitySelectFragment replaces the right drawer and MainActivity opens it. Only the city item
     * is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_city:
                if (!getResources().getBoolean(R.bool.is_tablet)) {
                    Intent intent = new Intent(this.getActivity().getApplicationContext(), CitySelectActivity.class);
                    intent.putExtra(ConstantCity.NAME_ACTION_RESULT, ConstantCity.ACTION_FILTER);
                    startActivity(intent);
                } else {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    CitySelectFragment fragmentNew = CitySelectFragment.newInstance(true);
                    ft.replace(R.id.right_drawer, fragmentNew);
                    ft.commit();
                    ((MainActivity) getActivity()).setOpenRightMenu(true);
                }
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so it runs on every resume.
        appBarLayout.addOnOffsetChangedListener(this);
        // Coming back from the detail screen skips everything below exactly once, keeping the list
        // as it was.
        if (isGoNewActivity) {
            isGoNewActivity = false;
        } else {
            // Rebuilding the menu makes onPrepareOptionsMenu reread the city name, which may have
            // changed on another screen.
            getActivity().invalidateOptionsMenu();
            showTagLineFilter();

            IS_AUTHORIZATION = SavePreferences.get(getActivity()).isAuthorizeUser();

            // This must run after IS_AUTHORIZATION is refreshed above. addToCalendarId drops the
            // request for an unauthorized user, so the deferred add is offered only once the user
            // has signed in. The event is cleared right after, so it is tried only once.
            if (IS_AUTHORIZATION) {
                showDialogAddCalendar(eventAddDeferred);
            }
            eventAddDeferred = null;
            // The action navigation runs before the calendar navigation, and both flags are
            // cleared afterwards, so each pending navigation happens at most once.
            goActionFragmentClickAction();
            if (goMyCalendarFlag) {
                goMyCalendar();
            }
            goMyCalendarFlag = false;
            goAction = false;

            // A fresh first page is requested on every normal resume, unless a load is already
            // running.
            if (!NOW_UPDATE) {
                loadList(-1, Constants.LIMIT_ITEM_REQUEST);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        appBarLayout.removeOnOffsetChangedListener(this);
    }

    /**
     * Pull-to-refresh is allowed only while the app bar is fully expanded (offset 0); any collapse
     * disables it.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        swipeRefreshLayout.setEnabled(verticalOffset == 0);
    }

    /**
     * A manual refresh always restarts from the first page. onEventList turns the spinner off
     * again.
     */
    @Override
    public void onRefresh() {
        if (!NOW_UPDATE) {
            swipeRefreshLayout.setRefreshing(true);
            loadList(-1, Constants.LIMIT_ITEM_REQUEST);
        }
    }


    /*
     * ApiEventListCallback methods
     */
    @Override
    public void onEventList(ArrayList<Event> eventList) {
        if (getActivity() != null) {
            listEventBuffer.addAll(eventList);
            listEvent.clear();
            listEvent.addAll(listEventBuffer);
            // An empty result shows the empty message in place of the spinner; showList then
            // decides whether the empty area covers the list.
            showNullList(listEvent.size() == 0);
            showList();

            END_LIST = eventList.size() < Constants.LIMIT_ITEM_REQUEST;
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // notifyDataSetChanged also lets getItemCount add or drop the footer row after
            // END_LIST changes.
            rVAdapter.notifyDataSetChanged();
            onScrollRecyclerViewEventBegin();
            NOW_UPDATE = false;
        }
    }

    /**
     * Consumes a one-shot scroll-to-top request kept in DataModel. It runs after each list reply
     * and each filter update, so a request set elsewhere takes effect on the next refresh.
     */
    protected void onScrollRecyclerViewEventBegin() {
        if (DataModel.get(getActivity()).getOnScrollBeginList()) {
            recyclerViewEvent.smoothScrollToPosition(0);
            DataModel.get(getActivity()).setOnScrollBeginList(false);
        }
    }

    /**
     * Handles failures of list loads and of remove requests. The rollback loop checks every row
     * without stopping at the first match. The server's first message is shown when present,
     * otherwise a generic error; both busy flags are then cleared and the empty state is redrawn.
     */
    @Override
    public void onError(ru.ixdatix.tlum.models.dataobjects.Error error) {
        if (getActivity() != null) {
            int counter = 0;
            // idEventDell is -1 unless a remove is pending (onRemoveFromCalendarOk resets it), and
            // -1 skips this rollback.
            while ((idEventDell >= 0) && (counter < listEvent.size())) {
                if (listEvent.get(counter).getId() == idEventDell) {
                    listEvent.get(counter).setIsAddToCalendar(true);
                    rVAdapter.notifyDataSetChanged();
                }
                counter++;
            }
            if ((error.getErrors() != null) && (error.getErrors().size() > 0)) {
                Toast.makeText(getActivity(), error.getErrors().get(0), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
            WAITING_RESPONSE_SERVER = false;
            showNullList(listEvent.size() == 0);
            showList();
            NOW_UPDATE = false;
        }
    }

    /*
     * ApiEventAddToCalendarCallback methods
     */
    @Override
    public void onErrorAddToCalendar(ru.ixdatix.tlum.models.dataobjects.Error error) {
        // With error code 1 (no network, or a server error other than 404) or 404 (the server
        // refused the add), the optimistic add is rolled back and the message is shown. With any other code, the same confirmation
        // dialog as on success is shown and the flag is left as it is.
        if (1 == error.getCode() || 404 == error.getCode()) {
            // Undoes the flag that addToCalendarId set on the first matching row before sending.
            // idEventAddBuff keeps its value here.
            int counter = 0;
            while ((idEventAddBuff >= 0) && (counter < listEvent.size())) {
                if (listEvent.get(counter).getId() == idEventAddBuff) {
                    listEvent.get(counter).setIsAddToCalendar(false);
                    rVAdapter.notifyDataSetChanged();
                }
                counter++;
            }
            // The reply can arrive after the user has left this screen.
            if (getActivity() != null) {
                if ((error.getErrors() != null) && (error.getErrors().size() > 0)) {
                    Toast.makeText(getActivity(), error.getErrors().get(0), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }

        } else {
            if (MainActivity.class.isInstance(getActivity())) {
                ((MainActivity) getActivity()).showEventAddConfirmationDialog(this.getTag());
            }
        }
        // Both branches clear the busy flag and redraw the empty-state views.
        WAITING_RESPONSE_SERVER = false;

        showNullList(listEvent.size() == 0);
        showList();
        NOW_UPDATE = false;
    }

    /**
     * Reloads from the start with limit rows, so every row on screen gets its calendar state from
     * the server, then asks MainActivity to confirm the add. The analytics hit is sent through the
     * inherited mTracker.
     */
    @Override
    public void onAddToCalendarOk() {
        WAITING_RESPONSE_SERVER = false;
        idEventAddBuff = -1;
        // The reply can arrive after the user has left this screen; then nothing is reloaded.
        if (getActivity() != null) {
            loadList(-1, limit);
            if (MainActivity.class.isInstance(getActivity())) {
                ((MainActivity) getActivity()).showEventAddConfirmationDialog(this.getTag());
            }
        }
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Event").setAction("Event Add To Calendar success").build());
    }


    /*
     * ApiEventRemoveFromCalendarCallback methods
     */
    @Override
    public void onRemoveFromCalendarOk() {
        WAITING_RESPONSE_SERVER = false;
        // The remove succeeded, so the local flag already cleared in dellEventFromCalendar stays
        // cleared without a reload, and a later error no longer rolls it back.
        idEventDellBuff = -1;
        idEventDell = -1;
        //вывод сообщения об успешном удалении из календаря
        // The reply can arrive after the user has left this screen.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.message_event_dell_in_calendar), Toast.LENGTH_SHORT).show();
        }
        // Records the successful removal as an analytics event.
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Event").setAction("Event Remove From Calendar success").build());
    }


    /*
     * DellEventFromCalendar methods
     */
    @Override
    public void dellEventFromCalendar() {
        // The confirmation dialog runs between the click and this call, and the list may have been
        // reloaded, or the screen recreated, meanwhile. So the stored position must still exist and
        // its event must still carry the stored id before anything is removed.
        if (positionEventDell >= 0 && listEvent.size() > positionEventDell
                && listEvent.get(positionEventDell).getId() == idEventDell) {
            // Clears the calendar flag on the first row with the stored id before the reply
            // arrives; onError sets it back if the request fails.
            for (int i = 0; i < listEvent.size(); i++) {
                Event event = listEvent.get(i);
                if (event.getId() == idEventDell) {
                    listEvent.get(i).setIsAddToCalendar(false);
                    break;
                }
            }
            // The id is sent and recorded in idEventDellBuff. WAITING_RESPONSE_SERVER then blocks
            // further add and remove clicks until the reply, and the redraw shows the row's button
            // in its not-added state.
            new EventsApi(getActivity()).removeFromCalendar(listEvent.get(positionEventDell).getId(), this);
            idEventDellBuff = listEvent.get(positionEventDell).getId();
            WAITING_RESPONSE_SERVER = true;
            rVAdapter.notifyDataSetChanged();
        }
    }



    /*
     * Other
     */

    public void updateAfterChangeGps() {
        updateAfterRightMenuClosed();
    }

    /**
     * Rereads the city for the menu, refreshes the filter and tag lines, then reloads the first
     * page unless a load is running.
     */
    public void updateAfterRightMenuClosed() {
        getActivity().invalidateOptionsMenu();
        updateLineEventsFragment();
        if (!NOW_UPDATE) {
            loadList(-1, Constants.LIMIT_ITEM_REQUEST);
        }
    }

    /**
     * Asks the filter line to reread the current filter and type visibility. It also consumes any
     * scroll-to-top request and updates the tag line's visibility.
     */
    private void updateLineEventsFragment() {
        FilterShowLineEventsFragment fragmentEventsFilter = (FilterShowLineEventsFragment) getFragmentManager().findFragmentById(R.id.layout_events_line_filter);
        if (fragmentEventsFilter != null) {
            fragmentEventsFilter.updateFilter();
            fragmentEventsFilter.setVisibleTypeFilter(isShowTypeFilter());
        }
        onScrollRecyclerViewEventBegin();
        showTagLineFilter();
    }

    /**
     * Decides whether the options menu with the city item is enabled in onActivityCreated.
     */
    protected abstract boolean isShowCityButton();

    /**
     * Passed to the filter line fragment and to the filter screen or drawer.
     */
    protected abstract boolean isShowTypeFilter();

    /**
     * The tag line is visible only while DataModel holds a non-empty tag name.
     */
    protected void showTagLineFilter() {
        if (DataModel.get(getActivity()).getTagName().length() > 0) {
            layoutTagLineFilter.setVisibility(FrameLayout.VISIBLE);
        } else {
            layoutTagLineFilter.setVisibility(FrameLayout.GONE);
        }
    }

    /**
     * The empty area covers the list only when there are no rows. The refresh container is made
     * visible here when rows exist but is never hidden by this method.
     */
    protected void showList() {
        if (listEvent.size() > 0) {
            relativeLayoutEmpty.setVisibility(RelativeLayout.INVISIBLE);
            swipeRefreshLayout.setVisibility(SwipeRefreshLayout.VISIBLE);
        } else {
            relativeLayoutEmpty.setVisibility(RelativeLayout.VISIBLE);
        }
    }

    /**
     * true shows the "nothing found" message and hides the spinner; false shows the spinner while
     * rows are still expected.
     */
    protected void showNullList(boolean visible) {
        if (visible) {
            messageEmptyList.setVisibility(View.VISIBLE);
            progressbar_empty.setVisibility(View.GONE);
        } else {
            messageEmptyList.setVisibility(View.GONE);
            progressbar_empty.setVisibility(View.VISIBLE);
        }
    }

    private void setupView(View view) {
        // ProgressBar загрузки пустого списка
        progressbar_empty = (ProgressBar) view.findViewById(R.id.progressbar_empty);
        // RelativeLayout сообщения о пустом списке
        messageEmptyList = view.findViewById(R.id.messageEmptyList);
        // The shared empty-message layout has a "go to all events" button that this screen never
        // shows; the subclass supplies the message text next.
        messageEmptyList.findViewById(R.id.buttonGoAllEvent).setVisibility(View.GONE);
        setMessageEmptyList((TextView) messageEmptyList.findViewById(R.id.textViewMessageNullList));
        relativeLayoutEmpty = (RelativeLayout) view.findViewById(R.id.relativeLayoutEmpty);

        appBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar_layout);

        // FrameLayout содержимое которого заменяется фрагментом настроек линии тегов
        layoutTagLineFilter = (FrameLayout) view.findViewById(R.id.layout_tag_line_filter);
        // FrameLayout содержимое которого заменяется фрагментом настроек фильтра
        layoutEventsLineFilter = (FrameLayout) view.findViewById(R.id.layout_events_line_filter);
        // SwipeRefreshLayout - обвертка RecyclerView обеспечивающая свайп для обновления списка событий
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_list);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.color_pink_american,
                R.color.color_orange,
                R.color.color_limegreen,
                R.color.color_deep_sky_blue);
        // RecyclerView - обвертка List c RecyclerViewAdaptere
        recyclerViewEvent = (RecyclerView) view.findViewById(R.id.recyclerViewEvent);
        // Starts with one column; the layout listener below sets the real span count once the
        // width is known.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerViewEvent.setAdapter(rVAdapter);
        recyclerViewEvent.setLayoutManager(layoutManager);

        // Paging: a new request starts when fewer than two positions remain past the last visible
        // one. With 20 events plus the footer (21 items), last visible 19 gives 2 and nothing
        // happens; at 20 the footer is visible and the next page is requested after the last
        // event's id.
        recyclerViewEvent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                GridLayoutManager layoutManager = ((GridLayoutManager) recyclerView.getLayoutManager());
                // проверка на достижение конеца списка
                // An empty list (after a failed first load) has no last event to page from.
                if (!NOW_UPDATE && !END_LIST && listEvent.size() > 0) {
                    if ((layoutManager.getItemCount() - layoutManager.findLastVisibleItemPosition()) < 2) {
                        loadList(listEvent.get(listEvent.size() - 1).getId(), Constants.LIMIT_ITEM_REQUEST);
                    }
                }
            }
        });
        // Runs once, on the first layout with a non-zero width, then unregisters itself. It sets
        // the column count and item width: phones get one column of W − 2s. Tablets in portrait
        // get two columns of (W − 4s − 2(a+i))/2, e.g. (1000 − 32 − 40)/2 = 464 for W 1000, s 8, a
        // 16, i 4. Landscape gets three columns of (W − 6s − 2(a+2i))/3, e.g. (1000 − 48 − 48)/3 =
        // 301.
        recyclerViewEvent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            public void onGlobalLayout() {
                if (recyclerViewEvent.getWidth() > 0) {
                    GridLayoutManager layoutManager = ((GridLayoutManager) recyclerViewEvent.getLayoutManager());
                    if (!getResources().getBoolean(R.bool.is_tablet)) {
                        layoutManager.setSpanCount(1);
                        int width = recyclerViewEvent.getWidth() - (rVAdapter.getSpacingItem() * 2);
                        rVAdapter.setItemWidth(width);
                    } else if (!getResources().getBoolean(R.bool.is_land_orientation)) {
                        layoutManager.setSpanCount(2);
                        int width = (recyclerViewEvent.getWidth()
                                - (rVAdapter.getSpacingItem() * 4)
                                - ((rVAdapter.getAroundSpacing() + rVAdapter.getInsideSpacing()) * 2)) / 2;
                        rVAdapter.setItemWidth(width);
                        // On tablets the around-spacing is applied as left and right padding of
                        // the list, matching the 2a term subtracted in the width.
                        recyclerViewEvent.setPadding(rVAdapter.getAroundSpacing(), 0, rVAdapter.getAroundSpacing(), 0);
                    } else {
                        layoutManager.setSpanCount(3);
                        int width = (recyclerViewEvent.getWidth()
                                - (rVAdapter.getSpacingItem() * (2 * 3))
                                - ((rVAdapter.getAroundSpacing() + rVAdapter.getInsideSpacing() * 2) * 2)) / 3;
                        rVAdapter.setItemWidth(width);
                        recyclerViewEvent.setPadding(rVAdapter.getAroundSpacing(), 0, rVAdapter.getAroundSpacing(), 0);
                    }

                    // The newer removal method is used from JELLY_BEAN_MR1 on, the older name
                    // below that; both remove this same listener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        recyclerViewEvent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        recyclerViewEvent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });

        // контайнер для линии настроек  фильтра
        layoutEventsLineFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On phones the filter screen opens for EVENTS_FILTER_ACTIVITY, which
                // onActivityResult handles. On tablets a FilterFragment, tagged with its canonical
                // class name, replaces the right drawer.
                if (!getResources().getBoolean(R.bool.is_tablet)) {
                    Intent intent = new Intent(getActivity(), FilterActivity.class);
                    intent.putExtra("isShowTypeFilter", isShowTypeFilter());
                    startActivityForResult(intent, EVENTS_FILTER_ACTIVITY);
                } else {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    FilterFragment fragmentNew = FilterFragment.newInstance(true, isShowTypeFilter());
                    ft.replace(R.id.right_drawer, fragmentNew, FilterFragment.class.getCanonicalName());
                    ft.commit();
                    ((MainActivity) getActivity()).setOpenRightMenu(true);
                }
            }
        });
    }

    /**
     * The subclass fills the empty-list message to suit its own content.
     */
    protected abstract void setMessageEmptyList(TextView textViewMessageNullList);

    /**
     * Runs on every view creation. Without a saved bundle, limit returns to one page and every
     * pending action and id is reset, including the static goMyCalendarFlag.
     */
    protected void loadInstanceState(Bundle savedInstanceState) {
        IS_AUTHORIZATION = SavePreferences.get(getActivity()).isAuthorizeUser();
        if (savedInstanceState != null) {
            // Восстанавливаем значение счетчика
            limit = savedInstanceState.getInt(COUNT_ITEMS);
            eventAddDeferred = savedInstanceState.getParcelable(EVENT_ADD_DEFERRED);
            goAction = savedInstanceState.getBoolean(GO_ACTION);
            goMyCalendarFlag = savedInstanceState.getBoolean(GO_MY_CALENDAR);
            idEventAddBuff = savedInstanceState.getInt(ID_EVENT_ADD_BUFF);
            idEventDellBuff = savedInstanceState.getInt(ID_EVENT_DELL_BUFF);
        } else {
            limit = Constants.LIMIT_ITEM_REQUEST;
            eventAddDeferred = null;
            goAction = false;
            goMyCalendarFlag = false;
            idEventAddBuff = -1;
            idEventDellBuff = -1;
        }
    }

    /**
     * An event with timeFrom greater than timeTo is added directly at its start. The seconds are
     * cast to long before multiplying by 1000, since 3,000,000 s gives 3,000,000,000 ms, which is
     * past the int range. Otherwise the date choice is left to MainActivity's date dialog, and
     * nothing happens when the host is another activity.
     */
    private void showDialogAddCalendar(Event event) {
        if (event != null) {
            if (event.getTimeFrom() > event.getTimeTo()) {
                addToCalendarId(event.getId(), (long) event.getTimeFrom() * 1000);
            } else {
                if (MainActivity.class.isInstance(getActivity())) {
                    ((MainActivity) getActivity()).showEventSelectDateCalendarDialog(this.getTag(), event);
                }
            }
        }
    }

    /**
     * Passes the chosen event id and date straight to addToCalendarId.
     */
    @Override
    public void selectEventDateCalendar(int idEvent, long date) {
        addToCalendarId(idEvent, date);
    }

    /**
     * Ignored while another calendar request is pending, when the user is not authorized, or for a
     * negative id. The first matching row is marked as added before the reply, and the request is
     * sent even if no row matches. The id is kept for rollback in onErrorAddToCalendar.
     */
    private void addToCalendarId(int id, long date) {
        if (!WAITING_RESPONSE_SERVER && IS_AUTHORIZATION) {
            if (id >= 0) {
                int counter = 0;
                while (counter < listEvent.size()) {
                    if (listEvent.get(counter).getId() == id) {
                        listEvent.get(counter).setIsAddToCalendar(true);
                        break;
                    }
                    counter++;
                }

                new EventsApi(getActivity()).addToCalendar(id, date, this);
                idEventAddBuff = id;
                WAITING_RESPONSE_SERVER = true;
                rVAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Переходи на экран авторизации для выполнения необходимого действия (добавление события в календарь)
     */
    protected void goAuthorisationActivity() {
        Intent intent = new Intent(getActivity(), AuthorizationActivity.class);
        startActivity(intent);
    }

    @Override
    public void goMyCalendarFragment() {
        goMyCalendar();
    }

    /**
     * Navigation happens only when the host is MainActivity; under any other host this does
     * nothing.
     */
    public void goMyCalendar() {
        if (MainActivity.class.isInstance(getActivity())) {
            ((MainActivity) getActivity()).goToMyCalendarPositionMenu();
        }
    }


    /**
     * Requires both the pending goAction flag and an authorized user; onResume clears goAction
     * right after calling this.
     */
    public void goActionFragmentClickAction() {
        if (goAction && IS_AUTHORIZATION) {
            if (MainActivity.class.isInstance(getActivity())) {
                ((MainActivity) getActivity()).goToActionPositionMenu();
            }
        }
    }

    /**
     * Events with a link open through ACTION_VIEW after getCorrectUrl, without setting
     * isGoNewActivity, so returning reloads the first page. Others open the detail screen for a
     * result. limit keeps the current row count for later reloads, and isGoNewActivity stops the
     * next onResume from reloading.
     */
    protected void goDetailEvent(Event event) {
        if (event.getLink() != null) {
            String stringURL = DataProcessingUtil.getCorrectUrl(event.getLink().getHref());
            Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse(stringURL));
            startActivity(openLink);
        } else {
            limit = listEvent.size();
            isGoNewActivity = true;
            Intent intent = new Intent(getActivity(), EventDetailActivity.class);
            intent.putExtra("idSelectEvent", event.getId());
            startActivityForResult(intent, EVENTS_DETAIL_ACTIVITY);
        }
    }

    /**
     * Receives the id and row of the tapped event; the adapter has already checked that the row
     * still exists.
     */
    protected abstract void onClickItemListEvent(long eventId, int position);

    /**
     * The button's tag holds an Event here, as createButtonAddInCalendar sets it for rows not yet
     * added. Signed-in users go to the date step; otherwise the event is kept in eventAddDeferred
     * and the sign-in screen opens.
     */
    protected View.OnClickListener onClickAddInCalendar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object currentEvent = v.getTag();
            if (currentEvent instanceof Event) {
                if (IS_AUTHORIZATION) {
                    showDialogAddCalendar((Event) currentEvent);
                } else {
                    eventAddDeferred = (Event) currentEvent;
                    goAuthorisationActivity();
                }
            }
        }
    };

    /**
     * The tag holds the row position here, not an Event. A stale position past the list end is
     * ignored. The id and row are stored and MainActivity shows a confirmation dialog;
     * dellEventFromCalendar rechecks both before removing.
     */
    protected View.OnClickListener onClickDellFromCalendar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!WAITING_RESPONSE_SERVER) {
                int position = (int) v.getTag();
                if (listEvent.size() > position) {
                    idEventDell = listEvent.get(position).getId();
                    positionEventDell = position;
                    if (MainActivity.class.isInstance(getActivity())) {
                        ((MainActivity) getActivity()).showEventDellConfirmationDialog(getTag());
                    }
                }
            }
        }
    };


    /**
     * The tag type follows the state, and the two click listeners depend on it: added rows get
     * their position and the remove listener, while other rows get the Event itself and the add
     * listener.
     */
    private void createButtonAddInCalendar(TextView buttonAddInCalendar, Event event, int position) {
        if (event.isAddToCalendar()) {
            buttonAddInCalendar.setText(getResources().getString(R.string.add_in_calendar_true));
            buttonAddInCalendar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_add_event_in_calendar_pressed, 0, 0, 0);
            buttonAddInCalendar.setTag(position);
            buttonAddInCalendar.setOnClickListener(onClickDellFromCalendar);
        } else {
            buttonAddInCalendar.setText(getResources().getString(R.string.add_in_calendar_false));
            buttonAddInCalendar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_add_event_in_calendar_default, 0, 0, 0);
            buttonAddInCalendar.setTag(event);
            buttonAddInCalendar.setOnClickListener(onClickAddInCalendar);
        }
    }

    /**
     * Called here with -1 for a first-page load and with the last loaded event's id to fetch the
     * page after it; count is the number of rows wanted.
     */
    protected abstract void loadList(int id, int count);


    protected abstract void createEventsPicture(ImageView imageViewEventsPicture, Event event);

    protected abstract void createEventsTitle(TextView textViewEventsTitle, Event event);

    /**
     * An inner adapter that reads listEvent and END_LIST straight from the fragment. While more
     * pages may exist it shows one extra footer row with a spinner after the events.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        /**
         * TYPE_WITH_IMG marks event rows; every other position is the footer spinner.
         */
        private static final int TYPE_WITH_IMG = 0;
        private static final int TYPE_NULL = 1;

        LayoutInflater lInflater;
        /**
         * Set by setItemWidth from the layout listener; the height follows the width through
         * COEFFICIENT_SIZE_IMAGE.
         */
        private int mItemHeight = 0;
        private int mItemWidth = 0;

        private int aroundSpacing = 0;
        private int insideSpacing = 0;
        private int spacingItem = 0;

        private LinearLayout.LayoutParams mImageViewLayoutParams;

        {
            // Before any width is known, picture containers fill their parent; setItemWidth
            // replaces this with a fixed size.
            mImageViewLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        }


        /**
         * Spacing values are read in pixels from dimension resources through the outer fragment's
         * getResources. The layout listener reads them to compute column widths.
         */
        public RecyclerViewAdapter(Context context) {
            this.lInflater = LayoutInflater.from(context);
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

        public int getSpacingItem() {
            return spacingItem;
        }

        /**
         * The base holder keeps the inflated root view; bind code sets the row position as its
         * tag.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            View view;

            public ViewHolder(View itemView) {
                super(itemView);
                this.view = itemView;
            }
        }

        /**
         * Footer row holding only the end-of-list spinner.
         */
        class ViewHolderNull extends ViewHolder {

            public ProgressBar progressBarEndList;

            public ViewHolderNull(View itemView) {
                super(itemView);
                progressBarEndList = (ProgressBar) itemView.findViewById(R.id.progressBarEndList);
            }
        }

        /**
         * Event row with title, date, calendar button, type, place, announcement and picture
         * views.
         */
        class ViewHolderEvent extends ViewHolder {

            public LinearLayout linearLayoutDescription;
            public TextView textViewEventsTitle;
            public TextView textViewEventsData;
            public TextView textViewEventsAddInCalendar;
            public TextView textViewEventsType;
            public TextView textViewEventsAddress;
            public TextView textViewEventsAnnouncement;
            public ImageView imageViewEventsPicture;
            public RelativeLayout relativeLayoutEventPicture;

            public ViewHolderEvent(View itemView) {
                super(itemView);

                linearLayoutDescription = (LinearLayout) view.findViewById(R.id.linearLayoutDescription);
                textViewEventsTitle = (TextView) view.findViewById(R.id.textViewEventsTitle);
                textViewEventsData = (TextView) view.findViewById(R.id.textViewEventsData);
                textViewEventsAddInCalendar = (TextView) view.findViewById(R.id.textViewEventsAddInCalendar);
                textViewEventsType = (TextView) view.findViewById(R.id.textViewEventsType);
                textViewEventsAddress = (TextView) view.findViewById(R.id.textViewEventsAddress);
                textViewEventsAnnouncement = (TextView) itemView.findViewById(R.id.textViewEventsAnnouncement);
                imageViewEventsPicture = (ImageView) itemView.findViewById(R.id.imageViewEventsPicture);

                relativeLayoutEventPicture = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutEventPicture);

                // Fonts are loaded from asset paths kept in string resources: medium for title,
                // date and calendar button, regular for the rest.
                String pathRobotoMedium = getString(R.string.font_path_roboto_medium);
                String pathRobotoRegular = getString(R.string.font_path_roboto_regular);
                textViewEventsTitle.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), pathRobotoMedium));
                textViewEventsData.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), pathRobotoMedium));
                textViewEventsAddInCalendar.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), pathRobotoMedium));
                textViewEventsType.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), pathRobotoRegular));
                textViewEventsAddress.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), pathRobotoRegular));
                textViewEventsAnnouncement.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), pathRobotoRegular));

                // On tablets titles take exactly two lines, so cards in one row line up.
                if (getResources().getBoolean(R.bool.is_tablet)) {
                    textViewEventsTitle.setLines(2);
                }

                // All holders created after the same setItemWidth call share this one params
                // object.
                relativeLayoutEventPicture.setLayoutParams(mImageViewLayoutParams);
                // Uses the item width known when the holder is created. Holders created before
                // setItemWidth get width 0 here.
                textViewEventsType.setMaxWidth((mItemWidth - getResources().getDimensionPixelSize(R.dimen.padding_layout_description_event) * 3) / 2);
            }
        }

        /**
         * Any view type other than TYPE_WITH_IMG gets the footer spinner layout.
         */
        @Override
        public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            ViewHolder holder;
            switch (viewType) {
                case TYPE_WITH_IMG:
                    holder = new ViewHolderEvent(lInflater.inflate(R.layout.item_list_event, viewGroup, false));
                    break;
                default:
                    holder = new ViewHolderNull(lInflater.inflate(R.layout.item_spiner, viewGroup, false));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerViewAdapter.ViewHolder viewHolder, int i) {
            // getItem returns a blank Event for the footer position, so the call is safe for every
            // row, and the footer branch never reads it.
            int type = getItemViewType(i);
            Event event = getItem(i);

            switch (type) {
                case TYPE_WITH_IMG:
                    // The position is stored on the row, and the click handler checks it against
                    // the current list size before calling the subclass.
                    viewHolder.view.setTag(i);
                    viewHolder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (int) v.getTag();
                            if (listEvent.size() > position) {
                                onClickItemListEvent(listEvent.get(position).getId(), position);
                            }
                        }
                    });

                    // The calendar button's text, icon, tag and listener all follow the event's
                    // current calendar flag.
                    createButtonAddInCalendar(((ViewHolderEvent) viewHolder).textViewEventsAddInCalendar, event, i);

                    createEventsPicture(((ViewHolderEvent) viewHolder).imageViewEventsPicture, event);
                    createEventsTitle(((ViewHolderEvent) viewHolder).textViewEventsTitle, event);
                    ((ViewHolderEvent) viewHolder).textViewEventsData.setText(DateUtil.getDateEventTizer(event.getTimeFrom(), event.getTimeTo()));
                    ((ViewHolderEvent) viewHolder).textViewEventsAnnouncement.setText(event.getAnnouncement().length() > 200 ? event.getAnnouncement().substring(0, 200) : event.getAnnouncement());
                    ((ViewHolderEvent) viewHolder).textViewEventsType.setCompoundDrawablesWithIntrinsicBounds(Constants.getIcoTizerEventType(event.getEventType().getId()), 0, 0, 0);
                    // An empty type name falls back to a placeholder string; the icon is chosen
                    // from the type id either way.
                    if (!TextUtils.isEmpty(event.getEventType().getName())) {
                        ((ViewHolderEvent) viewHolder).textViewEventsType.setText(event.getEventType().getName());
                    } else {
                        ((ViewHolderEvent) viewHolder).textViewEventsType.setText(getString(R.string.type_event_null));
                    }

                    // The city name is shown only when a city with a positive id is set; otherwise
                    // a placeholder is shown.
                    if (event.getCity() != null && event.getCity().getId() > 0) {
                        ((ViewHolderEvent) viewHolder).textViewEventsAddress.setText(event.getCity().getName());
                    } else {
                        ((ViewHolderEvent) viewHolder).textViewEventsAddress.setText(getString(R.string.location_event_null));
                    }

                    ((ViewHolderEvent) viewHolder).linearLayoutDescription.setVisibility(LinearLayout.VISIBLE);

                    break;
                case TYPE_NULL:
                    ((ViewHolderNull) viewHolder).progressBarEndList.setVisibility(View.VISIBLE);
                    break;
            }
        }

        /**
         * Adds the footer row only while more pages may come and the list is not empty. 20 events
         * with END_LIST false give 21 items; an empty list gives 0, so no footer shows.
         */
        @Override
        public int getItemCount() {
            return !END_LIST && (listEvent.size() != 0) ? listEvent.size() + 1 : listEvent.size();
        }

        /**
         * Every position past the last event is the footer.
         */
        @Override
        public int getItemViewType(int position) {
            return listEvent.size() <= position ? TYPE_NULL : TYPE_WITH_IMG;
        }

        /**
         * Positions past the end get a new empty Event rather than an exception.
         */
        public Event getItem(int position) {
            return listEvent.size() > position ? listEvent.get(position) : new Event();
        }

        /**
         * Only a changed width takes effect. The height is the width divided by
         * COEFFICIENT_SIZE_IMAGE: if it were 1.5, width 464 would give height 309 after int
         * truncation. New params are built and all rows are rebound.
         */
        public void setItemWidth(int width) {
            if (width != mItemWidth) {
                mItemWidth = width;
                mItemHeight = (int) (width / Constants.COEFFICIENT_SIZE_IMAGE);
                mImageViewLayoutParams = new LinearLayout.LayoutParams(mItemWidth, mItemHeight);
                notifyDataSetChanged();
            }
        }
    }
}

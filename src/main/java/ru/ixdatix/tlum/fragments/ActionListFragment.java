/*
 * Lists action events on top of BaseEventListFragment, with the promo block and the event-type
 * filter hidden and the city button shown. loadList builds each request from the event filter in
 * DataModel and the city in SavePreferences. It sends the request through
 * EventsApi.getActionEventList, passing this fragment as the callback. Tapping a row opens the
 * details of that event from listEvent.
 */
package ru.ixdatix.tlum.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.joda.time.DateTime;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.models.api.EventsApi;
import ru.ixdatix.tlum.models.dataobjects.Event;
import ru.ixdatix.tlum.utils.Constants;
import ru.ixdatix.tlum.utils.ImageLoaderOptions;

public class ActionListFragment extends BaseEventListFragment {

    private static final String NAME_WINDOW = "Action Club";

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The base class builds the view, and this method only hides parts of it, so a null view
        // is passed through unchanged.
        View view = super.onCreateView(inflater, container,  savedInstanceState);
        if (view != null) {
            view.findViewById(R.id.layout_promoblock).setVisibility(View.GONE);
        }
        // The filter fragment sits in this layout and is told to hide its type filter. If it is
        // not found, nothing is hidden.
        FilterShowLineEventsFragment fragmentEventsFilter = (FilterShowLineEventsFragment)  getFragmentManager().findFragmentById(R.id.layout_events_line_filter);
        if (fragmentEventsFilter != null)
            fragmentEventsFilter.setVisibleTypeFilter(false);

        return view;
    }

    @Override
    protected boolean isShowTypeFilter() {
        return false;
    }

    @Override
    protected boolean isShowCityButton() {
        return true;
    }

    @Override
    protected String getNameWindow() {
        return NAME_WINDOW;
    }

    @Override
    protected boolean isSendOpenWindowAnalytics() {
        return true;
    }

    @Override
    protected void loadList(int lastId, int limit) {
        NOW_UPDATE = true;
        // A stored limit above the per-request constant is used once and then reset to 0, so later
        // pages use the limit passed in. For example, with this.limit at 60 and a constant of 20,
        // this request asks for 60 and this.limit becomes 0.
        if (this.limit > Constants.LIMIT_ITEM_REQUEST) {
            limit  =  this.limit;
            this.limit = 0;
        }
        // The buffer is emptied and showList runs before anything is copied. When lastId is 0 or
        // more, the buffer is then refilled with the events already listed.
        listEventBuffer.clear();
        showList();
        if (lastId >= 0){
            listEventBuffer.addAll(listEvent);
        }

        int dateFrom = DataModel.get(getActivity()).getEventsFilter().getDateFrom();
        int dateBy = DataModel.get(getActivity()).getEventsFilter().getDateBy();
        // The filter dates are in seconds. Casting to long before multiplying by 1000 keeps values
        // such as 1,500,000,000 from overflowing int.
        DateTime dtFrom = new DateTime((long)dateFrom *1000) ;
        DateTime dtBy = new DateTime((long)dateBy *1000);
        DateTime dtNow = DateTime.now();
        // A range of at most one day covering today or tomorrow is sent without an end date
        if (dtFrom.plusDays(1).getMillis()>=dtBy.getMillis()&&(
            (dtFrom.getMillis()<=dtNow.getMillis()&&dtBy.getMillis()>=dtNow.getMillis())||
            (dtFrom.getMillis()<=dtNow.plusDays(1).getMillis()&&dtBy.getMillis()>=dtNow.plusDays(1).getMillis())
        )){
            // Example: a range from today 00:00 to today 23:59 is at most one day long and
            // contains now, so it is sent without an end date. A three-day range keeps its end
            // date.
            dateBy = -1;
        }

        // When the list is empty, the request always starts from id 0, whatever lastId was passed.
        if (listEvent.size() > 0) {
            new EventsApi(getActivity()).getActionEventList(DataModel.get(getActivity()).getTagForApi(),
                DataModel.get(getActivity()).getEventsFilter().getEventType().getId(), SavePreferences.get(getActivity()).getCityId(),
                dateFrom, dateBy, lastId, limit, this);
        }  else  {
            new EventsApi(getActivity()).getActionEventList(DataModel.get(getActivity()).getTagForApi(),
                DataModel.get(getActivity()).getEventsFilter().getEventType().getId(), SavePreferences.get(getActivity()).getCityId(),
                dateFrom, dateBy, 0, limit, this);
        }
    }

    @Override
    protected void createEventsPicture(ImageView imageViewEventsPicture, Event event) {
        ImageLoader.getInstance().
            displayImage(event.getImage().getSrc(), imageViewEventsPicture, ImageLoaderOptions.getDefaultDisplayImageOptions());
    }

    @Override
    protected void createEventsTitle(TextView textViewEventsTitle, Event event) {
        textViewEventsTitle.setText(event.getName());
    }

    @Override
    protected void onClickItemListEvent(long id, int position) {
        // Details open only for ids above -1 and for positions still inside listEvent.
        if (id > -1 && listEvent.size() > position){
            goDetailEvent(listEvent.get(position));
        }
    }

    @Override
    protected void  setMessageEmptyList(TextView textView){
        textView.setText(getString(R.string.list_action_by_filter_empty));
    }
}

/*
 * Concrete event list screen: it supplies the window name, turns on open-window analytics, the
 * type filter and the city button, and fills each row with the event's image and name. Loading
 * reads the date range from the shared events filter. A single day that covers today or tomorrow
 * becomes an open-ended query, and the request goes through EventsApi with this fragment as the
 * callback. Taps on promo rows lead to the action screen, or to the login activity when not
 * authorized; other rows open the event's detail.
 */
package ru.ixdatix.tlum.fragments;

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

public class EventListFragment extends BaseEventListFragment {

    private static final String NAME_WINDOW = "Event List";

    @Override
    protected String getNameWindow() {
        return NAME_WINDOW;
    }

    @Override
    protected boolean isSendOpenWindowAnalytics() {
        return true;
    }

    @Override
    protected boolean isShowTypeFilter() {
        return true;
    }

    @Override
    protected void loadList(int lastId, int limit) {
        // Marks a load as in progress before anything else happens.
        NOW_UPDATE = true;

        // A stored limit larger than the standard page size is used once for this request and then
        // reset to 0, so later requests fall back to the passed limit.
        if (this.limit > Constants.LIMIT_ITEM_REQUEST) {
            limit = this.limit;
            this.limit = 0;
        }

        // The buffer is emptied and the list redrawn first. For a continuation (lastId 0 or more)
        // the buffer is then refilled with the rows already shown, so new results can be added
        // after them.
        listEventBuffer.clear();
        showList();

        if (lastId >= 0) {
            listEventBuffer.addAll(listEvent);
        }

        int dateFrom = DataModel.get(getActivity()).getEventsFilter().getDateFrom();
        int dateBy = DataModel.get(getActivity()).getEventsFilter().getDateBy();
        // Filter dates are Unix seconds, and the long cast comes before multiplying by 1000
        // because, for example, 1,700,000,000 * 1000 would overflow int.
        DateTime dtFrom = new DateTime((long)dateFrom*1000);
        DateTime dtBy = new DateTime((long)dateBy*1000);
        DateTime dtNow = DateTime.now();
        // A range of at most 24 hours counts as a single day; a two-day range fails this test and
        // keeps its end date.
        if (dtFrom.plusDays(1).getMillis() >= dtBy.getMillis()) {
            //выбран только один день
            //если это текущий или завтрашний день, то делаем запрос без dateBy
            if ((dtFrom.getMillis() <= dtNow.getMillis() && dtBy.getMillis() >= dtNow.getMillis()) ||
                    (dtFrom.getMillis() <= dtNow.plusDays(1).getMillis() && dtBy.getMillis() >= dtNow.plusDays(1).getMillis())) {
                // -1 is sent to the API in place of the end date.
                dateBy = -1;
            }
        }

        // With no rows loaded yet, paging restarts from id 0 whatever lastId was.
        if (listEvent.size() > 0) {
            new EventsApi(getActivity()).getEventList(DataModel.get(getActivity()).getTagForApi(), DataModel.get(getActivity()).getEventsFilter().getEventType().getId(), SavePreferences.get(getActivity()).getCityId(), dateFrom, dateBy, lastId, limit, this);
        } else {
            new EventsApi(getActivity()).getEventList(DataModel.get(getActivity()).getTagForApi(), DataModel.get(getActivity()).getEventsFilter().getEventType().getId(), SavePreferences.get(getActivity()).getCityId(), dateFrom, dateBy, 0, limit, this);
        }
    }

    @Override
    protected boolean isShowCityButton() {
        return true;
    }

    @Override
    protected void createEventsPicture(ImageView imageViewEventsPicture, Event event) {
        ImageLoader.getInstance().displayImage(event.getImage().getSrc(), imageViewEventsPicture, ImageLoaderOptions.getDefaultDisplayImageOptions());
    }

    @Override
    protected void createEventsTitle(TextView textViewEventsTitle, Event event) {
        textViewEventsTitle.setText(event.getName());
    }

    @Override
    protected void onClickItemListEvent(long id, int position) {
        // Ignores ids below 0 and positions past the end of listEvent; goAction is set true on
        // both promo paths before navigating.
        if (id > -1) {
            if (listEvent.size() > position) {
                if (listEvent.get(position).isPromo()) {
                    if (IS_AUTHORIZATION) {
                        goAction = true;
                        goActionFragmentClickAction();
                    } else {
                        goAction = true;
                        goAuthorisationActivity();
                    }
                } else {
                    goDetailEvent(listEvent.get(position));
                }
            }
        }
    }

    @Override
    protected void setMessageEmptyList(TextView textViewMessage) {
        textViewMessage.setText(getString(R.string.list_event_by_filter_empty));
    }
}

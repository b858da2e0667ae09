/*
 * Shows a one-line summary of the current events filter: the event type name and the date range,
 * both read from the shared DataModel through updateFilter on every onResume. When a tag is
 * selected, the date line shows the all-period text instead of the range. The type line's
 * visibility can be set at any time; the choice is kept in a field and applied once the views
 * exist.
 */
package ru.ixdatix.tlum.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.dataobjects.EventType;
import ru.ixdatix.tlum.models.dataobjects.EventsFilter;
import ru.ixdatix.tlum.utils.DateUtil;

public class FilterShowLineEventsFragment extends Fragment {

    private TextView mTypeFilter;
    private TextView mDateFilter;
    /**
     * Kept so setVisibleTypeFilter can be called before onCreateView; the type line is shown by
     * default.
     */
    private boolean isVisibleType = true;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_filter_show_line_events, container, false);

        mTypeFilter = (TextView) v.findViewById(R.id.textview_events_type_filter);
        mDateFilter = (TextView) v.findViewById(R.id.textview_events_date_filter);

        setVisibleTypeFilter(isVisibleType);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateFilter();
    }

    /**
     * Uses the views without a null check, so it may only be called after onCreateView.
     */
    public void updateFilter() {
        EventsFilter eventsFilter = DataModel.get(getActivity()).getEventsFilter();

        mTypeFilter.setText(getTypeFilterText(eventsFilter.getEventType()));
        if (DataModel.get(getActivity()).getTagName().length()>0) {
            mDateFilter.setText(getString(R.string.all_period));
        }
        else  mDateFilter.setText(DateUtil.getDateEventFilter(eventsFilter.getDateFrom(), eventsFilter.getDateBy()));
    }

    private String getTypeFilterText(EventType eventType) {
        // An empty type name means no type filter and is shown as the all-events text.
        if (eventType.getName().length()>0){
            return eventType.getName();
        }

        return getActivity().getResources().getString(R.string.string_all_events);
    }

    public void setVisibleTypeFilter(boolean isVisible) {
        isVisibleType = isVisible;
        if (mTypeFilter != null) {
            // INVISIBLE rather than GONE, so the type line keeps its layout space.
            mTypeFilter.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}

/*
 * Shows the name of the currently selected tag from the shared DataModel in a single text line,
 * refreshed on every onResume.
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

public class FilterShowLineTagFragment extends Fragment {

    private TextView mTagName;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_filter_show_line_tag, container, false);

        mTagName = (TextView) v.findViewById(R.id.textview_tag_name);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTag();
    }

    /**
     * Needs the view from onCreateView; an empty tag name leaves the line blank.
     */
    public void updateTag() {
        mTagName.setText(DataModel.get(getActivity()).getTagName());
    }


}

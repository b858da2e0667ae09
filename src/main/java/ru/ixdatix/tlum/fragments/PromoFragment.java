/*
 * Presents a promo screen with one join button that opens AuthorizationActivity, passing on the
 * host activity's "returnedActivityFromPromo" extra, and reports its opening to analytics under
 * the name "Promo".
 */
package ru.ixdatix.tlum.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.activities.AuthorizationActivity;

public class PromoFragment extends AnalyticsFragment implements View.OnClickListener {
	private static final String NAME_WINDOW = "Promo";

	private Context context;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promo, container, false);

        view.findViewById(R.id.buttonJoinClub).setOnClickListener(this);
        
		// The application context is stored for building the intent in onClick.
		context = getActivity().getApplicationContext();

        return view;
    }


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.buttonJoinClub:
            Intent intent = new Intent(context, AuthorizationActivity.class);
            // Forwards the value as is; if the host intent lacks the extra, null is passed on.
            intent.putExtra("returnedActivityFromPromo", getActivity().getIntent().getSerializableExtra("returnedActivityFromPromo"));
            startActivity(intent);
            break;
        }
		
	}

	
	@Override
	protected boolean isSendOpenWindowAnalytics() {
		// Returning true enables open-window analytics for this screen, named by getNameWindow.
		return true;
	}

	
	@Override
	protected String getNameWindow() {
		return NAME_WINDOW;
	}
	
}

/*
 * Shows one event's details, fetched by id, and lets the user add it to or remove it from their
 * calendar. The id comes from the newInstance arguments or from saved state. onResume requests the
 * event, and the response reaches onEventDetail, which fills the views through displayEvent, or
 * onError, which closes the activity. Calendar actions go through the host EventDetailActivity's
 * dialogs, which call back into dellEventFromCalendar, selectEventDateCalendar and
 * goMyCalendarFragment, and the Ok and Error callbacks then update the button. A tap made while
 * logged out stores the event in eventAddDeferred, which survives recreation, so onResume can
 * offer the add again after sign-in.
 */
package ru.ixdatix.tlum.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.activities.BaseActivity;
import ru.ixdatix.tlum.activities.EventDetailActivity;
import ru.ixdatix.tlum.adapters.VideoPagerAdapter;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventAddToCalendarCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventDetailCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiEventRemoveFromCalendarCallback;
import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.models.api.EventsApi;
import ru.ixdatix.tlum.models.dataobjects.Event;
import ru.ixdatix.tlum.models.dataobjects.Link;
import ru.ixdatix.tlum.models.network.HttpRequestManager;
import ru.ixdatix.tlum.utils.Constants;
import ru.ixdatix.tlum.utils.DataProcessingUtil;
import ru.ixdatix.tlum.utils.DateUtil;
import ru.ixdatix.tlum.utils.ImageLoaderOptions;

/**
 * The fragment is its own listener for the calendar button and for every API and dialog callback
 * interface, so each response and dialog choice lands back on this instance.
 */
public class EventDetailFragment
		extends ShareFragment
		implements
			View.OnClickListener,
			ApiEventDetailCallback,
			ApiEventAddToCalendarCallback,
			ApiEventRemoveFromCalendarCallback,
			DellEventFromCalendar,
			GoMyCalendarFragment,
			SelectEventDateCalendar
{
	public static final String	TAG		= "EventDetailFragment";
	/**
	 * Static, so every instance shares it; it is re-read from preferences in loadInstanceState and
	 * onResume, and onClick and addToCalendarId check it before any calendar request.
	 */
	private static boolean		IS_AUTHORIZATION	= false;

	/**
	 * The event id is stored under this key in both the arguments Bundle and the saved-state
	 * Bundle.
	 */
	private static final String	ID_EVENT			= "idNews";
	protected static final String	EVENT_ADD_DEFERRED	= "eventAddDeferred";
	private static final String	NAME_WINDOW			= "Event Details";

	private ProgressBar			progressBarLoadEvent;
	private RelativeLayout			relativeLayoutEventDetail;
	private RelativeLayout			linearLayoutLinks;
	private CoordinatorLayout		mCoordinatorLayout;

	private TextView			textViewAction;
	private TextView			textViewPremiere;
	private TextView			textViewAge;
	private RoundedImageView	mImageViewImg;
	private TextView			textViewTitleFullEvens;
	private TextView			textViewTypeEvent;
	private TextView			textViewPlaceEvent;
	private TextView			textViewDataEvent;
	private WebView			mWebViewContent;
	private TextView			textViewAuthor;

	private Button				buttonAddInCalendar;
	private ImageView			imageViewChevronRight;
	private RecyclerView		recyclerViewSponsorsEvent;

	private PagerAdapter mPagerAdapterVideo;
	private LinearLayout mVideoLayout;
	private ViewPager mViewPagerVideo;
	private CirclePageIndicator mIndicatorVideo;

	/**
	 * Holds -1 when neither the arguments nor the saved state supply an id.
	 */
	private int					idEvent;
	/**
	 * Starts as an empty Event created in onCreate, so clicks and share getters have an object
	 * before the first response arrives; each onEventDetail replaces it.
	 */
	private Event				currentEvent;
	/**
	 * Holds the event the user tried to add while logged out; it is saved as a Parcelable and used
	 * at most once by onResume.
	 */
	private Event				eventAddDeferred;

	public EventDetailFragment() {
	}

	/**
	 * The id travels in the arguments rather than a field, so it survives the framework recreating
	 * the fragment through the empty constructor.
	 */
	public static EventDetailFragment newInstance(int idEvent) {
		EventDetailFragment fragment = new EventDetailFragment();
		Bundle args = new Bundle();
		args.putInt(ID_EVENT, idEvent);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentEvent = new Event();

		// The adapter must exist before onCreateView, because setupViews calls iniPagerVideo,
		// which attaches it to the pager.
		iniAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_event_detail, container, false);
		setupViews(view);
		// This runs after setupViews because it ends with showProcessLoading, which needs the
		// views found there.
		loadInstanceState(savedInstanceState);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		IS_AUTHORIZATION = SavePreferences.get(getActivity()).isAuthorizeUser();
		// A user who pressed the calendar button while logged out left the event here. It is
		// offered again once they come back signed in, then cleared so the offer happens only
		// once.
		if (IS_AUTHORIZATION) {
			showDialogAddCalendar(eventAddDeferred);
		}
		eventAddDeferred = null;

		// The event is refetched on every resume, so the calendar flag and content are current
		// after returning from sign-in; the answer arrives at onEventDetail or onError.
		new EventsApi(getActivity()).getEvent(idEvent, this);
		mPagerAdapterVideo.notifyDataSetChanged();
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
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(ID_EVENT, idEvent);
		// putParcelable takes null, so when nothing is deferred a null is saved and restored.
		outState.putParcelable(EVENT_ADD_DEFERRED, eventAddDeferred);
		super.onSaveInstanceState(outState);
	}
	private void iniAdapter(){
		// The adapter gets the child fragment manager on API 17 and up, and the activity-level
		// manager below that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mPagerAdapterVideo = new VideoPagerAdapter(getChildFragmentManager());
		} else {
			mPagerAdapterVideo = new VideoPagerAdapter(getFragmentManager());
		}
	}
	private void iniPagerVideo(){
		mViewPagerVideo.setAdapter(mPagerAdapterVideo);
		// Two pages on each side of the current one are kept alive, instead of the default one.
		mViewPagerVideo.setOffscreenPageLimit(2);
		mViewPagerVideo.setPageMargin(getResources().getDimensionPixelSize(R.dimen.spacing_page_margin_viewpager));
		mIndicatorVideo.setViewPager(mViewPagerVideo);

		// Once laid out, the pager keeps its full width and gets height = (width minus left and
		// right padding) / COEFFICIENT_SIZE_IMAGE, matching the header image's proportions.
		mViewPagerVideo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Width is 0 until the first layout pass, so the listener waits for a real width
				// before sizing.
				if (mViewPagerVideo.getWidth() > 0) {
					int width = mViewPagerVideo.getWidth();
					int height = (int) ((width - mViewPagerVideo.getPaddingLeft() - mViewPagerVideo.getPaddingRight()) / Constants.COEFFICIENT_SIZE_IMAGE);
					mViewPagerVideo.setLayoutParams(new LinearLayout.LayoutParams(width, height));
					// Remove listener, because needs only for correct pager size
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						// Below API 17 the older, deprecated removal method is used instead.
						mViewPagerVideo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						mViewPagerVideo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			}
		});
	}
	private void setupViews(View view) {
		mCoordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinator_layout);
		textViewAction = (TextView) view.findViewById(R.id.textViewAction);
		textViewPremiere = (TextView) view.findViewById(R.id.textViewPremiere);
		textViewTitleFullEvens = (TextView) view.findViewById(R.id.textViewTitleFullEvens);
		textViewAge = (TextView) view.findViewById(R.id.textViewAge);
		mImageViewImg = (RoundedImageView) view.findViewById(R.id.imageView_img);
		textViewTypeEvent = (TextView) view.findViewById(R.id.textViewTypeEvent);
		textViewPlaceEvent = (TextView) view.findViewById(R.id.textViewPlaceEvent);
		textViewDataEvent = (TextView) view.findViewById(R.id.textViewDataEvent);
		mWebViewContent = (WebView) view.findViewById(R.id.webViewContent);
		textViewAuthor = (TextView) view.findViewById(R.id.textViewAuthor);

		buttonAddInCalendar = (Button) view.findViewById(R.id.buttonAddInCalendar);

		progressBarLoadEvent = (ProgressBar) view.findViewById(R.id.progressBarLoadEvent);
		relativeLayoutEventDetail = (RelativeLayout) view.findViewById(R.id.relativeLayoutEventDetail);
		linearLayoutLinks = (RelativeLayout) view.findViewById(R.id.linearLayoutLinks);
		recyclerViewSponsorsEvent = (RecyclerView) view.findViewById(R.id.recyclerViewSponsorsEvent);

		mVideoLayout = (LinearLayout) view.findViewById(R.id.layout_video);
		mViewPagerVideo = (ViewPager) view.findViewById(R.id.viewpager_video);
		mIndicatorVideo = (CirclePageIndicator) view.findViewById(R.id.circle_page_indicator_video);
		imageViewChevronRight = (ImageView)view.findViewById(R.id.imageViewChevronRight);
		
		// Only the calendar button is routed to onClick; the source label and the link images get
		// their own listeners in displayEvent and RVAdapter.
		buttonAddInCalendar.setOnClickListener(this);

		// This uses the same sizing rule as the video pager, so the image height follows its inner
		// width divided by COEFFICIENT_SIZE_IMAGE.
		mImageViewImg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (mImageViewImg.getWidth() > 0) {
					int width = mImageViewImg.getWidth();
					int height = (int) ((width - mImageViewImg.getPaddingLeft() - mImageViewImg.getPaddingRight()) / Constants.COEFFICIENT_SIZE_IMAGE);
					mImageViewImg.setLayoutParams(new LinearLayout.LayoutParams(width, height));
					// Remove listener, because needs only for correct image view size
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						mImageViewImg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						mImageViewImg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			}
		});
		// This needs mViewPagerVideo and mIndicatorVideo found above, and the adapter built in
		// onCreate.
		iniPagerVideo();
	}

	private void loadInstanceState(Bundle savedInstanceState) {
		IS_AUTHORIZATION = SavePreferences.get(getActivity()).isAuthorizeUser();

		// Saved state takes priority over the arguments, which keeps the deferred event across
		// rotation or process recreation.
		if (savedInstanceState != null) {
			idEvent = savedInstanceState.getInt(ID_EVENT);
			eventAddDeferred = savedInstanceState.getParcelable(EVENT_ADD_DEFERRED);
		} else {
			eventAddDeferred = null;
			idEvent = -1;

			if (getArguments() != null)
				idEvent = getArguments().getInt(ID_EVENT);
		}
		// The spinner stays up until onEventDetail or onError hides it.
		showProcessLoading(true);
	}

	private void displayEvent(Event event) {
		// A null event keeps the spinner showing instead of filling the views.
		if (event != null) {
			showProcessLoading(false);

			if (event.isPromo()) {
				textViewAction.setVisibility(View.VISIBLE);
			} else {
				textViewAction.setVisibility(View.GONE);
			}
			if (event.isPremiere()) {
				textViewPremiere.setVisibility(View.VISIBLE);
			} else {
				textViewPremiere.setVisibility(View.GONE);
			}

			textViewTitleFullEvens.setText(event.getName());

			int age = event.getAge();
			// A negative age hides the label and INVISIBLE keeps its space; an age of 0 shows
			// "0+", and 16 shows "16+".
			if (age < 0) {
				textViewAge.setVisibility(View.INVISIBLE);
			} else {
				textViewAge.setText(age + "+");
			}

			ImageLoader.getInstance().displayImage(event.getImage().getSrc(), mImageViewImg, ImageLoaderOptions.getDefaultDisplayImageOptions());

			// The video block appears with at least one video link, and the page dots only with
			// two or more.
			if (event.getVideoLinksInFullText().size() > 0) {
				mVideoLayout.setVisibility(View.VISIBLE);
			} else {
				mVideoLayout.setVisibility(View.GONE);
			}
			if (event.getVideoLinksInFullText().size() > 1) {
				mIndicatorVideo.setVisibility(View.VISIBLE);
			} else {
				mIndicatorVideo.setVisibility(View.GONE);
			}
			((VideoPagerAdapter)mPagerAdapterVideo).updateData(event.getVideoLinksInFullText());
			// Setting the adapter again after updateData makes the pager rebuild its pages from
			// the new list.
			mViewPagerVideo.setAdapter(mPagerAdapterVideo);

			// type of event and drawable icon
			textViewTypeEvent.setCompoundDrawablesWithIntrinsicBounds(Constants.getIcoEventType(event.getEventType().getId()), 0, 0, 0);
			if (!TextUtils.isEmpty(event.getEventType().getName())) {
				textViewTypeEvent.setText(event.getEventType().getName());
			} else {
				textViewTypeEvent.setText(getString(R.string.type_event_null));
			}

			// location of event
			String placeEvent = "";

			// The city and the address are joined with a comma when both exist: city A and address
			// B give "A, B", only B gives "B", and neither gives the location_event_null string.
			if (!TextUtils.isEmpty(event.getCity().getName())) {
				placeEvent += event.getCity().getName();
			}

			if (!TextUtils.isEmpty(event.getAddress())) {
				if (!TextUtils.isEmpty(placeEvent)) {
					placeEvent += ", ";
				}
				placeEvent += event.getAddress();
			}

			if (placeEvent.length() <= 0) {
				placeEvent = getString(R.string.location_event_null);
			}

			textViewPlaceEvent.setText(placeEvent);

			// time of event
			String dateText = DateUtil.getDateEventFull(event.getTimeFrom(),
					event.getTimeTo(), event.getDayTimeFrom(),
					event.getDayTimeTo(), getActivity().getApplicationContext());
			// DateUtil builds the text from the start and end times; an empty result shows the
			// date_event_null string instead.
			if (!TextUtils.isEmpty(dateText)) {
				textViewDataEvent.setText(dateText);
			} else {
				textViewDataEvent.setText(getString(R.string.date_event_null));
			}

			// The full text is preferred, and the short announcement is used only when the full
			// text is empty.
			if (!TextUtils.isEmpty(event.getFullText())) {
				setWebText(event.getFullText());
			} else {
				setWebText(event.getAnnouncement());
			}

			if (!TextUtils.isEmpty(event.getCopyright())) {
				// The label shows only the domain when one can be extracted and the whole URL
				// otherwise, while the tag always keeps the URL for the click handler.
				String stringURL = DataProcessingUtil.getCorrectUrl(event.getCopyright());
				String domain = DataProcessingUtil.getDomain(stringURL);
				
				if(!TextUtils.isEmpty(domain)){
					textViewAuthor.setText(getResources().getString(R.string.source) + " " + domain);
				}else{
					textViewAuthor.setText(getResources().getString(R.string.source) + " " + stringURL);
				}
				textViewAuthor.setTag(stringURL);
				textViewAuthor.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String website = (String) v.getTag();
						Intent openlink=new Intent(Intent.ACTION_VIEW, Uri.parse(website));
						startActivity(openlink);
					}
				});
			} else {
				textViewAuthor.setVisibility(View.GONE);
			}

			// The button text follows the event's calendar flag, offering removal when the event
			// is already added.
			if (event.isAddToCalendar()) {
				buttonAddInCalendar.setText(getString(R.string.dell_in_calendar));
			} else {
				buttonAddInCalendar.setText(getString(R.string.add_in_calendar_false));
			}
			
			ArrayList<Link> listLinks = new ArrayList<Link>();
			
			// Only links that carry an image go into the sponsor strip; for example, four links
			// with one lacking an image give three items.
			for (int i  = 0; i<currentEvent.getLinks().size(); i++){
				if(currentEvent.getLinks().get(i).getImage()!=null){
					listLinks.add(currentEvent.getLinks().get(i));
				}
			}

			if (listLinks.size() > 0) {
				linearLayoutLinks.setVisibility(View.VISIBLE);
				RVAdapter adapter = new RVAdapter(listLinks);
				
				recyclerViewSponsorsEvent.setHasFixedSize(true);
				recyclerViewSponsorsEvent.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
				recyclerViewSponsorsEvent.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				
				recyclerViewSponsorsEvent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
					      if(recyclerViewSponsorsEvent.getWidth() > 0){
					    	  int firstVisibleItemPosition = ((LinearLayoutManager)recyclerViewSponsorsEvent.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
					    	  int lastVisibleItemPosition = ((LinearLayoutManager)recyclerViewSponsorsEvent.getLayoutManager()).findLastCompletelyVisibleItemPosition();
												
					  		// The chevron hint shows when not every item fits: if items 0 to 2 are
					  		// fully visible and the list holds 5, then 3 < 5 and the chevron is
					  		// shown.
					  		if(((lastVisibleItemPosition - firstVisibleItemPosition) + 1) < listLinks.size()){
					  			imageViewChevronRight.setVisibility(View.VISIBLE);	
					  		}else{
								imageViewChevronRight.setVisibility(View.GONE);
							}
							// Remove listener, because the chevron check is needed only once after layout
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
								recyclerViewSponsorsEvent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							} else {
								recyclerViewSponsorsEvent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
					      }
					}
				});
				
			} else {
				linearLayoutLinks.setVisibility(View.GONE);
			}

		} else {
			showProcessLoading(true);
		}
	}

	private void setWebText(String htmlText) {
		WebSettings settings = mWebViewContent.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);

		mWebViewContent.setWebChromeClient(new WebChromeClient());
		String stringHttp = HttpRequestManager.getServerUrl(getActivity());
		String cssStyle = DataProcessingUtil.getCustomStyleHttpPage(getActivity());
		String headHtml = DataProcessingUtil.getHttpHeadTlum(getActivity());
		
		// The server URL is the base, so relative links and resources in the HTML resolve against
		// it; the head and the CSS are put before the event text.
		mWebViewContent.loadDataWithBaseURL(stringHttp, (headHtml + cssStyle + htmlText), "text/html", "UTF-8", null);
	}

	private void showProcessLoading(boolean isLoading) {
		if (isLoading) {
			// INVISIBLE hides the content but keeps its space in the layout, while the spinner
			// shows.
			relativeLayoutEventDetail.setVisibility(View.INVISIBLE);
			progressBarLoadEvent.setVisibility(View.VISIBLE);
		} else {
			relativeLayoutEventDetail.setVisibility(View.VISIBLE);
			progressBarLoadEvent.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonAddInCalendar:
			
			// A signed-in user either removes an event already in the calendar or adds it; a
			// logged-out tap defers the event and opens sign-in.
			if(IS_AUTHORIZATION){
				
				if (currentEvent.isAddToCalendar()) {
					// Removal is confirmed in the activity's dialog, which receives this
					// fragment's tag; a host other than EventDetailActivity shows no dialog.
					if (EventDetailActivity.class.isInstance(getActivity())) {
						((EventDetailActivity) getActivity()).showEventDellConfirmationDialog(getTag());
					}
				} else {
					showDialogAddCalendar(currentEvent);
				}
				
			}else{
				// onResume offers this event for adding once the user comes back signed in.
				this.eventAddDeferred = currentEvent;
				((EventDetailActivity) getActivity()).showAuthorizationActivity();	
			}

			break;
		default:
			break;
		}
	}

	private void showDialogAddCalendar(Event event) {
		if(event != null){
			// When timeFrom is greater than timeTo, the event is added at once at timeFrom,
			// multiplied by 1000 into milliseconds. The cast to long comes before the multiply,
			// since 1,500,000,000 × 1000 would overflow an int.
			if(event.getTimeFrom() > event.getTimeTo()){
				addToCalendarId(event.getId(), (long) event.getTimeFrom() * 1000);
			}else{
				// Otherwise the activity asks the user for a date, and the choice comes back
				// through selectEventDateCalendar.
				if (EventDetailActivity.class.isInstance(getActivity())) {
					((EventDetailActivity) getActivity()).showEventSelectDateCalendarDialog(getTag(), event);	
				}
			}
		}
	}

	@Override
	public void onEventDetail(Event event) {
		// getActivity() is null once the fragment is detached, so a late response is ignored
		// instead of touching views.
		if (getActivity() != null) {
			this.currentEvent = event;
			displayEvent(currentEvent);

			showProcessLoading(false);
			mPagerAdapterVideo.notifyDataSetChanged();
		}
	}

	@Override
	public void onError(ru.ixdatix.tlum.models.dataobjects.Error error) {
		if (getActivity() != null) {
			showProcessLoading(false);
			// Only the first error message is shown; the activity then closes because there is no
			// event to display.
			Toast.makeText(
					getActivity().getApplicationContext(),
					error.getErrors().get(0),
					Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
	}

	@Override
	public void onAddToCalendarOk() {
		if (getActivity() != null) {
			// The flag and the button are updated right away, so the screen is correct before the
			// refetch below returns.
			currentEvent.setIsAddToCalendar(true);
			buttonAddInCalendar.setText(getString(R.string.dell_in_calendar));
			new EventsApi(getActivity()).getEvent(idEvent, this);
			
			if (EventDetailActivity.class.isInstance(getActivity())) {
				((EventDetailActivity) getActivity()).showEventAddConfirmationDialog(getTag());
			}
			
			// An analytics event is recorded for each successful add.
			mTracker.send(new HitBuilders.EventBuilder()
		        .setCategory("Event").setAction("Event Add To Calendar").build());
		}
	}

	@Override
	public void onErrorAddToCalendar(ru.ixdatix.tlum.models.dataobjects.Error error) {
		// The add failed, so the user sees the error and not the confirmation dialog.
		if (getActivity() != null) {
			// A null or empty error list falls back to the generic error string.
			if ((error.getErrors() != null) && (error.getErrors().size() > 0)) {
				Toast.makeText(getActivity(), error.getErrors().get(0), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onRemoveFromCalendarOk() {
		if (getActivity() != null) {
			// The local flag and the button change without a refetch, and a snackbar confirms the
			// removal.
			currentEvent.setIsAddToCalendar(false);
			buttonAddInCalendar.setText(getString(R.string.add_in_calendar_false));
			((BaseActivity)getActivity()).showSnackBar(Snackbar.make(mCoordinatorLayout, getString(R.string.message_event_dell_in_calendar), Snackbar.LENGTH_LONG));
			
			mTracker.send(new HitBuilders.EventBuilder()
	        .setCategory("Event").setAction("Event Remove From Calendar success").build());
		}
	}

	/**
	 * Binds the image-bearing links to a horizontal strip; it keeps the list it is given and reads
	 * from it by position.
	 */
	public class RVAdapter extends RecyclerView.Adapter<RVAdapter.MyViewHolder> {
		private ArrayList<Link> listLinks;

		public RVAdapter(ArrayList<Link> listLinks) {
			this.listLinks = listLinks;
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_link_event, parent, false);
			return new MyViewHolder(v);
		}

		@Override
		public void onBindViewHolder(MyViewHolder holder, int position) {
			Link link = listLinks.get(position);
			// Holders are reused, so each branch sets the image visibility explicitly.
			if(link.getImage()!=null){
				holder.imageViewLink.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(link.getImage().getSrc(), holder.imageViewLink, ImageLoaderOptions.getLinkOptions());
				holder.imageViewLink.setTag(link);
				holder.imageViewLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Link link = (Link) v.getTag();
						// A malformed href makes the URL constructor throw before startActivity;
						// the error is only logged, so the tap does nothing.
						try {
							// validates the link before opening it
							new URL(link.getHref());
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getHref())));
							
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
				});
			}else{
				holder.imageViewLink.setVisibility(View.GONE);
			}
		}

		@Override
		public int getItemCount() {
			return listLinks.size();
		}

		public class MyViewHolder extends RecyclerView.ViewHolder {
			public ImageView imageViewLink;

			public MyViewHolder(View v) {
				super(v);
				imageViewLink = (ImageView) v.findViewById(R.id.imageViewLink);
			}
		}
	}

	private void addToCalendarId(int id, long date){
		// The add is sent only when the user is signed in and the id is non-negative; otherwise
		// nothing happens. The response reaches onAddToCalendarOk or onErrorAddToCalendar.
		if (IS_AUTHORIZATION && id>=0) {
			new EventsApi(getActivity()).addToCalendar(id, date, this);
		}
	}
	
	@Override
	public void dellEventFromCalendar() {
		// Sends the removal for the event now shown; success reaches onRemoveFromCalendarOk.
		new EventsApi(getActivity()).removeFromCalendar(currentEvent.getId(), this);
	}

	@Override
	public void goMyCalendarFragment() {
		// The static flag is set before the activity finishes, so it is already true when the
		// previous screen resumes.
		BaseEventListFragment.goMyCalendarFlag = true;
		getActivity().finish();
	}
	
	@Override
	protected String getShareTitle() {
		return currentEvent.getName();
	}

	@Override
	protected String getShareDescription() {
		// Html.fromHtml strips the announcement's markup, so the share text is plain.
		return Html.fromHtml(currentEvent.getAnnouncement()).toString();
	}

	@Override
	protected String getShareLink() {
		return currentEvent.getUrl();
	}
	
	@Override
	protected String getShareImage() {
		return currentEvent.getImage().getSrc();
	}

	@Override
	public void selectEventDateCalendar(int idEvent, long date) {
		// The date chosen in the activity's dialog goes through the same sign-in and id check as a
		// direct add.
		addToCalendarId(idEvent, date);
	}

}

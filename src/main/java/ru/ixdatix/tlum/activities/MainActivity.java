/*
 * Main screen of the app: a drawer layout whose left menu list picks which content fragment fills
 * the content frame, and whose right drawer stays locked shut until an event-list fragment asks to
 * open it. The chosen menu index, the news spinner index and a touch flag live in fields, survive
 * recreation through the saved bundle, and drive both displayView (fragment swap) and displayTitle
 * (toolbar mode). Calendar, action club and profile need a stored authorization, and show a promo
 * fragment without it. The user for the avatar row and the news tag groups for the toolbar spinner
 * arrive later through the two API callbacks.
 */
package ru.ixdatix.tlum.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiGroupsTagsForNewsCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiUserCallback;
import ru.ixdatix.tlum.fragments.AboutFragment;
import ru.ixdatix.tlum.fragments.ActionListFragment;
import ru.ixdatix.tlum.fragments.BaseEventListFragment;
import ru.ixdatix.tlum.fragments.EventListFragment;
import ru.ixdatix.tlum.fragments.MyCalendarListFragment;
import ru.ixdatix.tlum.fragments.NewsListFragment;
import ru.ixdatix.tlum.fragments.ProfileFragment;
import ru.ixdatix.tlum.fragments.PromoFragment;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.models.api.TagsApi;
import ru.ixdatix.tlum.models.api.UserApi;
import ru.ixdatix.tlum.models.dataobjects.NavMenuItem;
import ru.ixdatix.tlum.models.dataobjects.Tag;
import ru.ixdatix.tlum.models.dataobjects.TagGroup;
import ru.ixdatix.tlum.models.dataobjects.User;
import ru.ixdatix.tlum.utils.Constants;
import ru.ixdatix.tlum.utils.ImageLoaderOptions;

public class MainActivity extends BaseActivity implements View.OnClickListener, ApiUserCallback, ApiGroupsTagsForNewsCallback {

	/**
	 * Boolean intent extras read in onNewIntent; the two position flags only change the stored
	 * index, and the menu is redisplayed only when UPDATE_POSITION_MENU is also true.
	 */
	public static final String UPDATE_POSITION_MENU = "updatePositonMenu";
    public static final String UPDATE_POSITION_MENU_TO_EVENTS = "updatePositonMenuToEvents";
    public static final String UPDATE_POSITION_MENU_TO_CALENDAR = "updatePositonMenuToCalendar";

    /**
     * Drawer width caps in dp, turned into pixels in the layout listener in onCreate.
     */
    private static final int MAX_WIDTH_LEFT_SIDE_NAV_DPI = 320;
	private static final int MAX_WIDTH_RIGHT_SIDE_NAV_DPI = 360;

	/**
	 * Each position is an index into navMenuItems (built in array order from nav_drawer_items) and
	 * also a case in displayView's switch, so the two orders must agree.
	 */
	private static final int START_NAV_MENU_POSITION = 1;
	private static final int NAV_MENU_POSITION_MY_CALENDAR = 0;
	private static final int NAV_MENU_POSITION_EVENTS = 1;
	private static final int NAV_MENU_POSITION_ACTION_CLUB = 2;
	private static final int NAV_MENU_POSITION_NEWS = 3;
	private static final int NAV_MENU_POSITION_PROFILE = 4;
	private static final int NAV_MENU_POSITION_ABOUT = 5;

	/**
	 * Bundle keys for the three state fields written in onSaveInstanceState.
	 */
	private static final String CURRENT_MENU_POSITION = "CurrentMenuPosition";
	private static final String CURRENT_SPINNER_POSITION = "CurrentSpinnerPosition";
	private static final String STATE_CLICK_SPINNER = "StateClickSpinner";

	/**
	 * currentSpinnerPosition indexes tagsForNews; isClickSpinner is true only between a touch-up
	 * on the spinner and the next selection event, so programmatic setSelection calls are not
	 * taken as user picks.
	 */
	private int currentMenuPosition;
	private int currentSpinnerPosition;
	private boolean isClickSpinner;

    private ArrayList<NavMenuItem> navMenuItems;

    private DrawerLayout mDrawerLayout;
    private LinearLayout mLeftDrawerLayout;
    private FrameLayout mRightDrawerLayout;
    private TextView mServerNameView;
	private ListView mMenuListView;

	private ActionBarDrawerToggle mDrawerToggle;
    
    private NavMenuListAdapter navMenuListAdapter;

	private GroupsTagsSpinnerAdapter mSpinnerAdapter;

	/**
	 * Static, so it is shared by every instance of the activity; onResume and updatePositionMenu
	 * refresh it, and NavMenuListAdapter reads it to decide whether the profile row shows the
	 * avatar layout.
	 */
	protected static boolean IS_AUTHORIZATION = false;

    private User user;

	/**
	 * Index 0 is a placeholder group titled with the news title, added in displayTitle before the
	 * request; groups from the server are appended after it.
	 */
	private ArrayList<TagGroup> tagsForNews = new ArrayList<TagGroup>();

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(CURRENT_MENU_POSITION, currentMenuPosition);
		outState.putInt(CURRENT_SPINNER_POSITION, currentSpinnerPosition);
		outState.putBoolean(STATE_CLICK_SPINNER, isClickSpinner);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_main;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // With no saved state the screen opens on the events section (position 1) with the spinner
        // on its first entry.
        if(savedInstanceState != null){
        	currentMenuPosition = savedInstanceState.getInt(CURRENT_MENU_POSITION, START_NAV_MENU_POSITION);
		  	currentSpinnerPosition = savedInstanceState.getInt(CURRENT_SPINNER_POSITION, 0);
		  	isClickSpinner = savedInstanceState.getBoolean(STATE_CLICK_SPINNER, false);
        } else {
        	currentMenuPosition = START_NAV_MENU_POSITION;
		  	currentSpinnerPosition = 0;
		  	isClickSpinner = false;
        }

		if(mSpinnerGroupsTags != null)
			mSpinnerGroupsTags.setSelection(currentSpinnerPosition);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mLeftDrawerLayout = (LinearLayout) findViewById(R.id.left_drawer);
        mRightDrawerLayout = (FrameLayout) findViewById(R.id.right_drawer);
        mServerNameView = (TextView)findViewById(R.id.textview_server_name);
	    mMenuListView = (ListView) findViewById(R.id.listview_sidemenu);

	    findViewById(R.id.layout_about_nav_menu).setOnClickListener(this);
        findViewById(R.id.imgview_logo_menu).setOnClickListener(this);

	    mDrawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	        @Override
	        public void onGlobalLayout() {
	        	// Pixels = dp * densityDpi / 160, e.g. 320 dp at densityDpi 480 gives 320 * 3 =
	        	// 960 px; a drawer wider than that is narrowed to it.
	        	int MAX_WIDTH_LEFT_SIDE_NAV_PX = (int) (MAX_WIDTH_LEFT_SIDE_NAV_DPI * (getResources().getDisplayMetrics().densityDpi / 160f));
	        	if(mLeftDrawerLayout.getWidth() > MAX_WIDTH_LEFT_SIDE_NAV_PX) {
	        		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) mLeftDrawerLayout.getLayoutParams();
	        		params.width = MAX_WIDTH_LEFT_SIDE_NAV_PX;
	        		mLeftDrawerLayout.setLayoutParams(params);
	        	}
	        	if(mRightDrawerLayout != null) {
	        		int MAX_WIDTH_RIGHT_SIDE_NAV_PX = (int) (MAX_WIDTH_RIGHT_SIDE_NAV_DPI * (getResources().getDisplayMetrics().densityDpi / 160f));
	        		if(mRightDrawerLayout.getWidth() > MAX_WIDTH_RIGHT_SIDE_NAV_PX) {
	        			DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) mRightDrawerLayout.getLayoutParams();
	        			params.width = MAX_WIDTH_RIGHT_SIDE_NAV_PX;
	        			mRightDrawerLayout.setLayoutParams(params);
	        		}
	        	}
				// The listener removes itself so the caps are applied only on the first layout
				// pass; the method name changed at API 16, hence the two branches.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mDrawerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					mDrawerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
	        }
	    });

        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Clears the tag held in DataModel with an empty Tag before switching sections.
                DataModel.get(MainActivity.this).setTag(new Tag());

				currentMenuPosition = position;
				displayView(currentMenuPosition);
			}
		});

		mDrawerToggle = new ActionBarDrawerToggle(
				this,
				mDrawerLayout,
				mToolbar,
				R.string.drawer_open,
				R.string.drawer_close
		) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				// Hides the soft keyboard whenever either drawer finishes opening or closing.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mDrawerLayout.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);

				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mDrawerLayout.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

				// The right drawer is relocked closed after every close, so it can only be opened
				// through setOpenRightMenu; a resumed event-list fragment is then told the right
				// menu is gone.
				if(!mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
					Fragment fragmentCurrent = getFragmentManager().findFragmentById(R.id.content_frame);
					if(fragmentCurrent != null && fragmentCurrent instanceof BaseEventListFragment && fragmentCurrent.isResumed()) {
						((BaseEventListFragment)fragmentCurrent).updateAfterRightMenuClosed();
					}
				}
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// Starts locked so the right drawer cannot be swiped open before a fragment asks for it.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
        
        // Must run before the adapter is set and before displayTitle, both of which read
        // navMenuItems.
        initData();

	    navMenuListAdapter = new NavMenuListAdapter();
	    
	    mMenuListView.setAdapter(navMenuListAdapter);

	    if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		    getSupportActionBar().setHomeButtonEnabled(true);
	    }

	    // displayView skips displayTitle for news when no fragment is attached yet, so the
	    // explicit call here makes sure the first title is always set.
	    displayView(currentMenuPosition);
	    displayTitle();
        
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the flag so selections fired while resuming are not treated as user picks.
		isClickSpinner = false;
		setServerName();
		// The assignment both stores the stored authorization in the static flag and tests it;
		// when authorized, the user request answers later through onUser.
		if(IS_AUTHORIZATION = SavePreferences.get(this).isAuthorizeUser()) {
			new UserApi(getApplicationContext()).getUser(this);
			navMenuListAdapter.notifyDataSetChanged();
		}
		
		// From API 20 on, the event-list fragment in the content frame gets its onResume called
		// once more here.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
    		if(fragment != null && fragment instanceof BaseEventListFragment) {
    			fragment.onResume();
    		}
		}
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		isClickSpinner = false;
	}

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        if(intent.getBooleanExtra(UPDATE_POSITION_MENU_TO_EVENTS, false)) {
            currentMenuPosition = NAV_MENU_POSITION_EVENTS;
        }
		if(intent.getBooleanExtra(UPDATE_POSITION_MENU_TO_CALENDAR, false)) {
			// Checked after the events flag, so if both extras are true the calendar position
			// wins.
			currentMenuPosition = NAV_MENU_POSITION_MY_CALENDAR;
		}
        if(intent.getBooleanExtra(UPDATE_POSITION_MENU, false)) {
            updatePositionMenu();
        }
    }    

	/**
	 * Only the names "test" and "dev", ignoring case, produce a label, e.g. "dev" gives the server
	 * string, " DEV (", the dev label and ")"; any other name clears the view.
	 */
	private void setServerName(){
		String serverName = SavePreferences.get(this).getServerName();
		if(serverName.compareToIgnoreCase("test") == 0) {
			serverName = getResources().getString(R.string.string_server) + " " + serverName.toUpperCase() + " (" + getResources().getString(R.string.string_server_name_test) + ")";
		} else if(serverName.compareToIgnoreCase("dev") == 0) {
			serverName = getResources().getString(R.string.string_server) + " " + serverName.toUpperCase() + " (" + getResources().getString(R.string.string_server_name_dev) + ")";
		} else {
			serverName = "";
		}
		mServerNameView.setText(serverName);
	}

	/**
	 * The titles array holds string resource names, resolved to text through getIdentifier; icons
	 * come from the typed array at the same index, with -1 when an entry has no resource.
	 */
	private void initData(){
		
		navMenuItems = new ArrayList<NavMenuItem>();
        
        String[] navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
        TypedArray navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        
        for(int i = 0; i < navMenuTitles.length; i++){
			navMenuItems.add(new NavMenuItem(getResources().getString(getResources().getIdentifier(navMenuTitles[i], "string", getPackageName())), navMenuIcons.getResourceId(i, -1)));
        }

        // Releases the typed array once all icon ids are read.
        navMenuIcons.recycle();
	}

	private void displayView(int position) {
		FragmentManager fragmentManager = getFragmentManager();
		Fragment fragmentCurrent = fragmentManager.findFragmentById(R.id.content_frame);
		Fragment fragmentNew = null;
		// Positions 0, 2 and 4 need authorization; without it a PromoFragment is shown while the
		// title still follows currentMenuPosition. A position outside 0..5 leaves fragmentNew
		// null, so nothing changes and the drawer stays open.
		if((position != NAV_MENU_POSITION_PROFILE && position != NAV_MENU_POSITION_MY_CALENDAR && position != NAV_MENU_POSITION_ACTION_CLUB) || SavePreferences.get(this).isAuthorizeUser()) {
			switch (position) {
				case NAV_MENU_POSITION_MY_CALENDAR:
					fragmentNew = new MyCalendarListFragment();
					break;
				case NAV_MENU_POSITION_EVENTS:
					fragmentNew = new EventListFragment();
					break;
				case NAV_MENU_POSITION_ACTION_CLUB:
					fragmentNew = new ActionListFragment();
					break;
				case NAV_MENU_POSITION_NEWS:
					fragmentNew = new NewsListFragment();
					break;
				case NAV_MENU_POSITION_PROFILE:
					fragmentNew = new ProfileFragment();
					break;
				case NAV_MENU_POSITION_ABOUT:
					fragmentNew = new AboutFragment();
					break;
				default:
					break;
			}
		} else {
			fragmentNew = new PromoFragment();
		}

		if(fragmentNew != null) {
			// The fragment is replaced only when its class differs, so choosing the section
			// already shown keeps the existing fragment and its state; any replacement also resets
			// the spinner to its first entry.
			if(fragmentCurrent == null || !fragmentCurrent.getClass().equals(fragmentNew.getClass())) {
				// update the main content by replacing fragments
				fragmentManager.beginTransaction().replace(R.id.content_frame, fragmentNew, fragmentNew.getClass().getCanonicalName()).commit();
				currentSpinnerPosition = 0;
			}

			// For news the title is refreshed only when switching from another fragment class,
			// because displayTitle reassigns the spinner adapter and listeners; e.g. picking news
			// while news is shown skips it.
			if(position != NAV_MENU_POSITION_NEWS || (fragmentCurrent != null && !fragmentCurrent.getClass().equals(fragmentNew.getClass()))) {
				displayTitle();
			}

			// update selected item, then close the drawer
			mMenuListView.setItemChecked(position, true);
			mMenuListView.setSelection(position);
			mDrawerLayout.closeDrawer(mLeftDrawerLayout);
		}
	}

	/**
	 * Sets the title from the menu item at currentMenuPosition (about uses its own string, and
	 * action club on phones is overridden), then puts the toolbar in one of three modes: logo for
	 * events, tag spinner for news, plain title otherwise.
	 */
	private void displayTitle(){
        if(currentMenuPosition == NAV_MENU_POSITION_ABOUT) {
			setTitle(getString(R.string.title_about));
        } else {
            setTitle(navMenuItems.get(currentMenuPosition).getTitle());
        }

		if(currentMenuPosition == NAV_MENU_POSITION_ACTION_CLUB && !getResources().getBoolean(R.bool.is_tablet)) {
			setTitle(getResources().getString(R.string.title_action_club_for_phone));
		}
		if(currentMenuPosition == NAV_MENU_POSITION_EVENTS) {
			if(getSupportActionBar() != null)
				getSupportActionBar().setDisplayShowTitleEnabled(false);
			if(mLogoTitle != null)
				mLogoTitle.setVisibility(View.VISIBLE);
			if(mSpinnerGroupsTags != null){
				mSpinnerGroupsTags.setVisibility(View.GONE);
				mSpinnerGroupsTags.setAdapter(null);
			}
		} else if(currentMenuPosition == NAV_MENU_POSITION_NEWS) {
			if(getSupportActionBar() != null)
				getSupportActionBar().setDisplayShowTitleEnabled(false);
			if(mLogoTitle != null)
				mLogoTitle.setVisibility(View.GONE);
			if(mSpinnerGroupsTags != null) {
				mSpinnerGroupsTags.setVisibility(View.VISIBLE);

				// The adapter is built once per activity; on the first build the placeholder group
				// is added and the groups request is sent, and onGroupsTagsForNews ignores results
				// while the adapter is null.
				if(mSpinnerAdapter == null) {
					if(tagsForNews.size() <= 0) {
						tagsForNews.add(new TagGroup(getResources().getString(R.string.title_news)));
						new TagsApi(this).getGroupsTagsForNews(this);
					}
					mSpinnerAdapter = new GroupsTagsSpinnerAdapter(getSupportActionBar().getThemedContext(), R.layout.spinner_item_groups_tags, R.id.textview_item);
					mSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_groups_tags);
				}
				mSpinnerGroupsTags.setAdapter(mSpinnerAdapter);
				// Returning false leaves normal spinner touch handling in place; the listener only
				// marks that the user touched it.
				mSpinnerGroupsTags.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_UP) {
							isClickSpinner = true;
						}
						return false;
					}
				});
				mSpinnerGroupsTags.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Only a user pick of a different index reaches NewsListFragment, with the
						// id of the chosen group; the flag is cleared after every selection event
						// either way.
						if(isClickSpinner && currentSpinnerPosition != position) {
							currentSpinnerPosition = position;
							NewsListFragment fragment = ((NewsListFragment)getFragmentManager().findFragmentById(R.id.content_frame));
							if(fragment != null) {
								fragment.updateGroupsTagId(tagsForNews.get(position).getId());
							}
						}
						isClickSpinner = false;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
			}
		} else {
			if(getSupportActionBar() != null)
				getSupportActionBar().setDisplayShowTitleEnabled(true);
			if(mLogoTitle != null)
				mLogoTitle.setVisibility(View.GONE);
			if(mSpinnerGroupsTags != null) {
				mSpinnerGroupsTags.setVisibility(View.GONE);
				mSpinnerGroupsTags.setAdapter(null);
			}
		}
	}

    /**
     * The menu is notified only when authorization changed, since that changes the profile row's
     * view type; the current position is always redisplayed, which may swap a promo fragment for
     * the real one or back.
     */
    public void updatePositionMenu(){
    	if(IS_AUTHORIZATION != SavePreferences.get(this).isAuthorizeUser()) {
    		IS_AUTHORIZATION = SavePreferences.get(this).isAuthorizeUser();
    		navMenuListAdapter.notifyDataSetChanged();
    	}
		displayView(currentMenuPosition);
    }

	public void goToActionPositionMenu() {
		currentMenuPosition = NAV_MENU_POSITION_ACTION_CLUB;
		displayView(currentMenuPosition);
	}

	public void goToMyCalendarPositionMenu() {
		currentMenuPosition = NAV_MENU_POSITION_MY_CALENDAR;
		displayView(currentMenuPosition);
	}

	public void goToEventsPositionMenu() {
		currentMenuPosition = NAV_MENU_POSITION_EVENTS;
		displayView(currentMenuPosition);
	}
	
	public void updateNameUserMenu(User user){
		this.user = user;		
		navMenuListAdapter.notifyDataSetChanged();
	}

	/**
	 * The right drawer must be unlocked before it opens because it is kept locked closed; closing
	 * it relies on the drawer listener to lock it again. Nothing happens when the layout has no
	 * right drawer.
	 */
	public void setOpenRightMenu(boolean isOpen){
		if(mRightDrawerLayout != null) {
			if(isOpen) {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
				mDrawerLayout.openDrawer(mRightDrawerLayout);
			} else
				mDrawerLayout.closeDrawer(mRightDrawerLayout);
		}
	}

	/**
	 * Returns the spinner to index 0, the placeholder group.
	 */
	public void setDefaultSpinnerPosition(){
		currentSpinnerPosition = 0;
		mSpinnerGroupsTags.setSelection(currentSpinnerPosition);
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgview_logo_menu:
            	currentMenuPosition = NAV_MENU_POSITION_EVENTS ;
        		// Clears the list's selection before showing the section.
        		mMenuListView.setSelection(ListView.INVALID_POSITION);
                displayView(currentMenuPosition);
                break;
			case R.id.layout_about_nav_menu:
				currentMenuPosition = NAV_MENU_POSITION_ABOUT ;
				mMenuListView.setSelection(ListView.INVALID_POSITION);
				displayView(currentMenuPosition);
				break;
            default:
                break;
        }
    }
    
    /**
     * The title must be a String, because it is cast before being upper-cased; super is not
     * called, so only the support action bar title changes.
     */
    @Override
	public void setTitle(CharSequence title) {
    	if(getSupportActionBar() != null)
    		getSupportActionBar().setTitle(((String) title).toUpperCase());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// syncState is posted so the toggle's indicator reads the drawer state after the layout
		// has restored it.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// Back closes any open drawer first and leaves the activity only when both are closed.
		if(mDrawerLayout.isDrawerOpen(GravityCompat.START) || mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
			mDrawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

    @Override
    public void onUser(User user) {
        this.user = user;
        navMenuListAdapter.notifyDataSetChanged();
    }

	@Override
	public void onGroupsTagsForNews(ArrayList<TagGroup> tags) {
		if(mSpinnerAdapter != null) {
			mSpinnerAdapter.notifyDataSetInvalidated();
			tagsForNews.addAll(tags);
			mSpinnerAdapter.notifyDataSetChanged();
			mSpinnerGroupsTags.postDelayed(new Runnable() {
				@Override
				public void run() {
					mSpinnerGroupsTags.setSelection(currentSpinnerPosition);
				}
			}, 500);
		}
	}

	/**
	 * Reads tagsForNews directly instead of ArrayAdapter's own list, hence the overridden getCount
	 * and getItem; dropdown rows come from ArrayAdapter's default code, which takes their text
	 * from getItem.
	 */
	private class GroupsTagsSpinnerAdapter extends ArrayAdapter {

		private LayoutInflater inflater;
		private int resource;
		private int textViewResourceId;

		public GroupsTagsSpinnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);

			inflater = LayoutInflater.from(context);
			this.resource = resource;
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public int getCount() {
			return tagsForNews.size();
		}

		@Override
		public String getItem(int position) {
			return tagsForNews.get(position).getName();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			if (convertView == null) {
				convertView = inflater.inflate(resource, parent, false);

				viewHolder = new ViewHolder(convertView);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

		  	viewHolder.text.setText(tagsForNews.get(position).getName());

			return convertView;
		}

		private class ViewHolder {

			private TextView text;

			public ViewHolder(View view) {
				text = (TextView) view.findViewById(textViewResourceId);
			}
		}
	}
    
    /**
     * Two row layouts: the avatar layout only for the profile position while IS_AUTHORIZATION is
     * true, the plain layout for every other row; the view type count lets ListView recycle each
     * layout separately.
     */
    private class NavMenuListAdapter extends BaseAdapter {
    	
    	private static final int TYPE_ITEM = 0;
    	private static final int TYPE_AVATAR = 1;
    	private static final int TYPE_MAX_COUNT = TYPE_AVATAR + 1;

    	private LayoutInflater inflater;

    	public NavMenuListAdapter() {
    		this.inflater = LayoutInflater.from(MainActivity.this);
		}

    	@Override
    	public int getCount() {
    		return navMenuItems.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		return navMenuItems.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

    	@Override
    	public int getViewTypeCount() {
    		return TYPE_MAX_COUNT;
    	}

    	@Override
    	public int getItemViewType(int position) {
    		return (position == NAV_MENU_POSITION_PROFILE && IS_AUTHORIZATION) ? TYPE_AVATAR : TYPE_ITEM;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		int type = getItemViewType(position);
    		switch (type) {
    		case TYPE_ITEM:
    			ViewHolder viewHolder;

    			if (convertView == null) {			
    				convertView = inflater.inflate(R.layout.row_nav_menu, parent, false);
    				viewHolder = new ViewHolder(convertView);
    				convertView.setTag(viewHolder);
    			} else {
    				viewHolder = (ViewHolder) convertView.getTag();
    			}
    			viewHolder.icoItem.setImageResource(navMenuItems.get(position).getIcon());

    		    viewHolder.nameItem.setText(navMenuItems.get(position).getTitle());

    			break;
    		case TYPE_AVATAR:
    			ViewHolderAuth viewHolderAuth;

    		    if (convertView == null) {      
    		        convertView = inflater.inflate(R.layout.row_nav_menu_avatar, parent, false);
    		        viewHolderAuth = new ViewHolderAuth(convertView);
    		        convertView.setTag(viewHolderAuth);
    		    } else {
    		        viewHolderAuth = (ViewHolderAuth) convertView.getTag();
    		    }
    		    // Until onUser delivers a user, the avatar row shows a placeholder image and the
    		    // menu title.
    		    if(user == null){
					viewHolderAuth.icoItem.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.profile_placeholder));
    		    	
    		    	viewHolderAuth.nameItem.setText(navMenuItems.get(position).getTitle());
    			} else {
					// The avatar is loaded only when it has both a non-empty id and a non-empty
					// URL; otherwise the placeholder is shown.
					if(user.getAvatar() != null && !TextUtils.isEmpty(user.getAvatar().getId()) && !TextUtils.isEmpty(user.getAvatar().getUrl())) {
						ImageLoader.getInstance().displayImage(user.getAvatar().getUrl(), viewHolderAuth.icoItem, ImageLoaderOptions.getDefaultDisplayAvatarOptions());
				    } else {
						viewHolderAuth.icoItem.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.profile_placeholder));
					}

                    // A first name alone gives e.g. "Ann " with a trailing space; with both names
                    // empty the row falls back to the menu title.
                    String fullName = "";
                    if(!TextUtils.isEmpty(user.getFirstName()))
                        fullName += user.getFirstName() + " ";
                    if(!TextUtils.isEmpty(user.getLastName()))
                        fullName += user.getLastName();
					if(fullName.length() > 0)
						viewHolderAuth.nameItem.setText(fullName);
    		        else
                        viewHolderAuth.nameItem.setText(navMenuItems.get(position).getTitle());
    		    }
    		    
    		    viewHolderAuth.badgeSocialNetwork.setImageResource(getBadgeSocialNetwork());
    		    break;
    		}
    		return convertView;
    	}
    	
    	/**
    	 * Maps the stored sign-in method to a badge drawable; any other value gives a transparent
    	 * color, so no badge is visible.
    	 */
    	private int getBadgeSocialNetwork(){
    		int badgeSocialNetwork;
    		switch (SavePreferences.get(MainActivity.this).getAuthViaMethod()) {
			case Constants.AUTH_VIA_VK :
				badgeSocialNetwork = R.drawable.ic_profile_vk;
				break;
			case Constants.AUTH_VIA_FACEBOOK :
				badgeSocialNetwork = R.drawable.ic_profile_fb;
				break;
			case Constants.AUTH_VIA_ODNOKLASSNIKI :
				badgeSocialNetwork = R.drawable.ic_profile_ok;
				break;
			default :
				badgeSocialNetwork = android.R.color.transparent;
				break;
			}
			return badgeSocialNetwork;
    	}
    	
    	private class ViewHolder {

    	    protected ImageView icoItem;
    	    protected TextView nameItem;

    	    public ViewHolder(View view) {
    	    	icoItem = (ImageView) view.findViewById(R.id.imgview_icon_nav_menu);
    	    	nameItem = (TextView) view.findViewById(R.id.textview_title_nav_menu);
    	    }
    	}

    	/**
    	 * Reuses the icon and name lookups of the plain row and adds the social network badge.
    	 */
    	private class ViewHolderAuth extends ViewHolder {

    	    private ImageView badgeSocialNetwork;

    	    public ViewHolderAuth(View view) {
    	    	super(view);
    	    	badgeSocialNetwork = (ImageView) view.findViewById(R.id.imgview_bage);
    	    }
    	}
    }
}

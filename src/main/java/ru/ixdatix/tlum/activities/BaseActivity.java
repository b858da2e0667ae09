/*
 * Shared base for the app's screens: onCreate inflates the layout a subclass gives through
 * getLayoutResource, binds the toolbar and coordinator layout, and builds the offline snackbar.
 * Receivers are registered and unregistered in pairs, the GPS one across onStart/onStop and the
 * offline and notification ones across onResume/onPause, and each resume runs the welcome,
 * no-network, push-token and pending-push checks. A GPS fix goes from GpsService through the
 * receiver to CityApi, back into onCityNear, then to MyCityDialogFragment and
 * onConfirmAutoDetectionCity. Dialog helpers replace any earlier dialog with the same tag, and
 * their listeners route results to the fragment found by a tag.
 */
package ru.ixdatix.tlum.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.broadcast.NotificationsBroadcastSender;
import ru.ixdatix.tlum.broadcast.OfflineStatusBroadcastSender;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiCityNearCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiUserEmailConfirm;
import ru.ixdatix.tlum.dialogs.AddDateEventDialog;
import ru.ixdatix.tlum.dialogs.ConfirmAddEventDialogFragment;
import ru.ixdatix.tlum.dialogs.ConfirmDellEventDialogFragment;
import ru.ixdatix.tlum.dialogs.ConfirmEmailDialogFragment;
import ru.ixdatix.tlum.dialogs.MyCityDialogFragment;
import ru.ixdatix.tlum.dialogs.NoNetworkDialogFragment;
import ru.ixdatix.tlum.dialogs.PushDialogFragment;
import ru.ixdatix.tlum.dialogs.WelcomeDialogFragment;
import ru.ixdatix.tlum.fragments.BaseEventListFragment;
import ru.ixdatix.tlum.fragments.DellEventFromCalendar;
import ru.ixdatix.tlum.fragments.GoMyCalendarFragment;
import ru.ixdatix.tlum.fragments.SelectEventDateCalendar;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.models.api.CityApi;
import ru.ixdatix.tlum.models.api.UserApi;
import ru.ixdatix.tlum.models.dataobjects.City;
import ru.ixdatix.tlum.models.dataobjects.Event;
import ru.ixdatix.tlum.models.dataobjects.Push;
import ru.ixdatix.tlum.services.GpsService;
import ru.ixdatix.tlum.services.RegistrationIntentService;
import ru.ixdatix.tlum.utils.BitmapUtil;
import ru.ixdatix.tlum.utils.Constants;
import ru.ixdatix.tlum.utils.DateUtil;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as the listener for the city, email-confirmation, and calendar add, delete and date
 * dialogs, and for the CityApi and UserApi replies, so subclasses get all of these callbacks
 * without wiring them up themselves.
 */
public abstract class BaseActivity extends AppCompatActivity implements ApiCityNearCallback,
        MyCityDialogFragment.OnConfirmAutoDetectionCityListener, ConfirmEmailDialogFragment.OnSendEmailAgainListener,
        ApiUserEmailConfirm, ConfirmDellEventDialogFragment.OnDellEventFromCalendarListener,
        ConfirmAddEventDialogFragment.OnGoMyCalendarFragmentListener,
        AddDateEventDialog.OnAddEventWithDate{

    /**
     * Fragment tags used to find an already shown dialog of the same kind and remove it in the
     * same transaction that shows the new one, so at most one dialog per tag is on screen.
     */
    private static final String NO_NETWORK_DIALOG = "NoNetworkDialog";
    private static final String MY_CITY_DIALOG = "MyCityDialog";
    private static final String WELCOME_DIALOG = "WelcomeDialog";
    private static final String PUSH_DIALOG = "pushDialog";
    /**
     * Protected so subclasses can look up the calendar dialogs by the same tags.
     */
    protected static final String CONFIRM_ADD_IN_CALENDAR = "confirmAddInCalendar";
    protected static final String CONFIRM_DELL_FROM_CALENDAR = "confirmDellFromCalendar";
    protected static final String SELECT_DATE_CALENDAR = "selectDateCalendar";


    private static final String CONFIRM_EMAIL_DIALOG = "ConfirmEmailDialog";
    /**
     * Request code given to the Play Services error dialog; its result returns to onActivityResult
     * under this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Request code for the location permission request made from the GPS receiver, matched in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION_LOCATION = 1;

    protected Toolbar mToolbar;
    protected ImageView mLogoTitle;
    protected Spinner mSpinnerGroupsTags;
    protected CoordinatorLayout mCoordinatorLayout;
    /**
     * Layout inflated in onCreate; views it lacks (toolbar, logo, spinner, coordinator layout)
     * leave the matching fields null.
     */
    protected abstract int getLayoutResource();
    protected Snackbar mOfflineSnackBar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The is_tablet resource boolean chooses orientation: phones are locked to portrait,
        // tablets follow the sensor.
        if(!getResources().getBoolean(R.bool.is_tablet)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        // The content view must be set before the findViewById calls below, or all of them return
        // null.
        setContentView(getLayoutResource());
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mLogoTitle = (ImageView) findViewById(R.id.imgview_logo_title);
        mSpinnerGroupsTags = (Spinner) findViewById(R.id.spinner_groups_tags);
        mCoordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinator_layout);
        // The toolbar is optional; layouts without one keep the default action bar state.
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
        // Runs after mCoordinatorLayout is bound because the snackbar is attached to it; without a
        // coordinator layout the snackbar stays null and offline notices fall back to nothing.
        initOfflineSnackBar();

    }

    //регистрируем слушателей !!!!
    @Override
    protected void onStart() {
        // The receiver is registered before the service starts so a location or permission
        // broadcast from this start has a listener; it stays registered until onStop.
        super.onStart();
        registerReceiver(mGpsLocationReceiver, new IntentFilter(GpsService.BROADCAST_GPS_LOCATION));
        startService(new Intent(this, GpsService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These two receivers only run while the activity is in the foreground, since they show
        // dialogs and snackbars; onPause unregisters them.
        registerReceiver(mOfflineStatusReceiver, new IntentFilter(OfflineStatusBroadcastSender.BROADCAST_OFFLINE_STATUS));
        registerReceiver(mNotificationsReceiver, new IntentFilter(NotificationsBroadcastSender.BROADCAST_NOTIFICATIONS));
        // The flag is cleared before showing, so the welcome dialog appears on one resume only.
        if (SavePreferences.get(this).getShowWelcomeDialogNeed()) {
            SavePreferences.get(this).setShowWelcomeDialogNeed(false);
            showWelcomeDialog();
        }
        showNoNetwork();
        checkSentPushToken();
        checkPushNeedShowDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must mirror the two registrations in onResume.
        unregisterReceiver(mOfflineStatusReceiver);
        unregisterReceiver(mNotificationsReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart.
        unregisterReceiver(mGpsLocationReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Play Services resolution result is handled here: on RESULT_OK the availability
        // is checked again before registering the push token, otherwise a toast explains that push
        // needs a current Play Services.
        switch (requestCode) {
            case PLAY_SERVICES_RESOLUTION_REQUEST:
                if (resultCode == Activity.RESULT_OK && checkPlayServices()) {
                    registrationPushToken();
                } else {
                    Toast.makeText(this, getString(R.string.string_notification_to_use_push_need_install_latest_version_google_play_services),  Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_LOCATION:
                // Only the first grant result is checked; when granted the GPS service is started
                // again so it can retry getting a location.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startService(new Intent(this, GpsService.class));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /*********************************************************************************************
     *                                   CALLBACKS
     *********************************************************************************************/

    @Override
    public void onCityNear(City city) {
        // Cities with id 0 or below are ignored and nothing is stored. The stored GPS city is
        // overwritten after the dialog check, so the check compares against the previous fix:
        // stored 5, new 7 shows the dialog and stores 7; a following fix of 7 shows nothing.
        if (city.getId() > 0) {
            if (isVisibilityCityDialog(city.getId())) {
                // Create and show the dialog.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment prevDialog = getSupportFragmentManager().findFragmentByTag(MY_CITY_DIALOG);
                if (prevDialog != null) {
                    ft.remove(prevDialog);
                }
                MyCityDialogFragment.newInstance(city).show(ft, MY_CITY_DIALOG);
            }
            SavePreferences.get(this).setCityIdGps(city.getId());
            SavePreferences.get(this).setCityNameGps(city.getName());
        }
    }

    /**
     * On confirmation the last GPS city id and name become the selected city, the options menu is
     * rebuilt, and the event list in content_frame is refreshed. That fragment is looked up in the
     * framework FragmentManager, not the support one used for dialogs.
     */
    @Override
    public void onConfirmAutoDetectionCity(boolean isConfirm) {
        if (isConfirm) {
            SavePreferences.get(this).setCityId(SavePreferences.get(this).getCityIdGps());
            SavePreferences.get(this).setCityName(SavePreferences.get(this).getCityNameGps());
            invalidateOptionsMenu();
            android.app.Fragment fragmentCurrent = getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragmentCurrent != null && (fragmentCurrent instanceof BaseEventListFragment)) {
                ((BaseEventListFragment)fragmentCurrent).updateAfterChangeGps();
            }
        }
    }

    @Override
    public void onSendEmailAgain(boolean isSendEmail) {
        // A negative answer does nothing; the request result comes back through
        // onEmailConfirmRequestOk or onError.
        if (isSendEmail) {
            UserApi api = new UserApi(this);
            api.emailConfirm(this);
        }
    }

    @Override
    public void onEmailConfirmRequestOk() {
        Toast.makeText(this, getResources().getString(R.string.string_success_sent_request_confirmation_email), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(ru.ixdatix.tlum.models.dataobjects.Error error) {
        // Only the first message of the error list is shown; a null or empty list shows nothing.
        if (error.getErrors() != null && error.getErrors().size() > 0) {
            Toast.makeText(this, error.getErrors().get(0), Toast.LENGTH_SHORT).show();
        }
    }

    /*********************************************************************************************
     *                                   BROADCAST RECEIVERS
     *********************************************************************************************/

    private BroadcastReceiver mGpsLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The task extra picks the action: a location is sent to CityApi, whose answer arrives
            // in onCityNear; a permission error requests the missing location permissions.
            String task = intent.getStringExtra(GpsService.PARAM_TASK);
            switch (task) {
                case GpsService.TASK_LOCATION:
                    CityApi cityApi = new CityApi(BaseActivity.this);
                    // Missing coordinate extras default to 0.
                    cityApi.getNearCity(intent.getDoubleExtra(GpsService.PARAM_LATITUDE, 0), intent
                            .getDoubleExtra(GpsService.PARAM_LONGITUDE, 0), BaseActivity.this);
                    break;
                case GpsService.TASK_ERROR_PERMISSION: {
                    int hasFineLocationPermission = ContextCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_FINE_LOCATION);
                    int hasCoarseLocationPermission = ContextCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_COARSE_LOCATION);
                    // Only permissions not yet granted are requested, and no request is made when
                    // both are already granted.
                    List<String> permissions = new ArrayList<>();
                    if (hasFineLocationPermission != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                    if (hasCoarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                    if (!permissions.isEmpty()) {
                        ActivityCompat.requestPermissions(BaseActivity.this, permissions.toArray(new String[permissions.size()]),
                                REQUEST_PERMISSION_LOCATION);
                    }

                }
                break;
            }
        }
    };

    private BroadcastReceiver mOfflineStatusReceiver = new BroadcastReceiver() {

        // Time of the last handled broadcast, kept per receiver instance. It starts at 0, so the
        // first broadcast always passes; later ones are dropped until
        // Constants.RANGE_DATE_30_MINUTES milliseconds have passed. onResume calls showNoNetwork
        // directly and is not throttled by this.
        long lastTime = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((System.currentTimeMillis() - lastTime) > Constants.RANGE_DATE_30_MINUTES) {
                lastTime = System.currentTimeMillis();
                showNoNetwork();
            }
        }
    };

    private BroadcastReceiver mNotificationsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Email confirmation goes to the once-a-day dialog; a manual-auth notice opens
            // AuthorizationActivity with this activity's class to return to and
            // AUTHORIZATION_DATA_CHANGED set to true.
            String task = intent.getStringExtra(NotificationsBroadcastSender.PARAM_TASK);
            switch (task) {
                case NotificationsBroadcastSender.TASK_CONFIRM_EMAIL_NEEDED:
                    showEmailConfirmationDialog();
                    break;
                case NotificationsBroadcastSender.TASK_MANUAL_AUTH_NEEDED:
                    Intent myIntent = new Intent(BaseActivity.this, AuthorizationActivity.class);
                    myIntent.putExtra(Constants.RETURNED_ACTIVITY_FROM_AUTHORIZATION,
                            BaseActivity.this.getClass());
                    myIntent.putExtra(Constants.AUTHORIZATION_DATA_CHANGED, true);
                    startActivity(myIntent);
                    break;
            }
        }
    };

    /**
     * Создание снекбара с сообщением о том, что нет сети
     */

    private void initOfflineSnackBar() {
        // The snackbar is indefinite, so it stays until closed. Its close action sets the
        // DataModel offline-show flag to false, which keeps showOfflineSnackBar from showing it
        // again, then dismisses it. The rest stretches it across the bottom, gives it a
        // semi-transparent black background, centers the white text and puts the action button at
        // the end.
        if (mCoordinatorLayout != null) {
            mOfflineSnackBar = Snackbar.make(mCoordinatorLayout, getResources()
                    .getString(R.string.string_notification_no_network),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(getResources().getString(R.string.string_close),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mOfflineSnackBar != null) {
                                        DataModel.get(BaseActivity.this).setIsShowOffline(false);
                                        mOfflineSnackBar.dismiss();
                                    }
                                }
                            });
            View view = mOfflineSnackBar.getView();
            CoordinatorLayout.LayoutParams params= new CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT,
                    CoordinatorLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.FILL_HORIZONTAL| Gravity.BOTTOM;
            view.setLayoutParams(params);
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.color_black_alpha_70));
            TextView tv = (TextView)view.findViewById(R.id.snackbar_text);
            tv.setTextColor(ContextCompat.getColor(this, R.color.color_white));
            tv.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);

            Button btn = (Button) view.findViewById(R.id.snackbar_action);
            btn.setGravity(Gravity.END);
        }
    }

    /**
     * True only when a GPS city was stored before and differs from the new one, so the first
     * detection (stored id 0 or below) never shows the dialog here.
     */
    protected boolean isVisibilityCityDialog(int cityId) {
        return SavePreferences.get(this).getCityIdGps() > 0 && SavePreferences.get(this).getCityIdGps() != cityId;

    }

    /**
     * The token is sent only for an authorized user, when it is not marked as sent and more than
     * Constants.RANGE_DATE_LAST_PUSH_TOKEN_SENT milliseconds have passed since the last attempt.
     * The attempt time is saved before the Play Services check, so a failed check is also held
     * back until the interval passes again.
     */
    private void checkSentPushToken() {
        if (SavePreferences.get(this).isAuthorizeUser() && !SavePreferences.get(this).isSentPushTokenToServer()
                && ((System.currentTimeMillis() -  SavePreferences.get(this).getLastDateSentPushToken()) > Constants.RANGE_DATE_LAST_PUSH_TOKEN_SENT)) {
            SavePreferences.get(this).setLastDateSentPushToken(System.currentTimeMillis());
            if (checkPlayServices()) {
                registrationPushToken();
            }
        }
    }

    /**
     * A push id above 0 marks a pending push. Its large icon is loaded at the system app icon
     * size, and every outcome shows the dialog: failure and cancel with no icon, success with the
     * bitmap square-cropped to that size.
     */
    private void checkPushNeedShowDialog() {
        int pushId = SavePreferences.get(this).getPushIdNeedShowDialog();
        if (pushId > 0) {
            final Push push = SavePreferences.get(this).getPush(pushId);
            ImageLoader.getInstance().loadImage(push.getLargeIcon(), new ImageSize(getResources()
                    .getDimensionPixelSize(android.R.dimen.app_icon_size), getResources().getDimensionPixelSize(android.R.dimen.app_icon_size)),
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            showPushDialog(push.getText(), null);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            super.onLoadingCancelled(imageUri, view);
                            showPushDialog(push.getText(), null);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            showPushDialog(push.getText(), BitmapUtil.squareCenterCropResize(loadedImage, getResources()
                                    .getDimensionPixelSize(android.R.dimen.app_icon_size)));
                        }
                    });
        }
    }

    private void showPushDialog(String message, Bitmap icon) {
        // Resetting the pending id to -1 keeps checkPushNeedShowDialog from showing the same push
        // again on the next resume.
        SavePreferences.get(this).setPushIdNeedShowDialog(-1);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prevDialog = getSupportFragmentManager().findFragmentByTag(PUSH_DIALOG);
        if (prevDialog != null) {
            ft.remove(prevDialog);
        }
        PushDialogFragment.newInstance(message, icon).show(ft, PUSH_DIALOG);

    }

    /**
     * Returns true only on SUCCESS. A user-resolvable problem shows the Play Services dialog,
     * whose result comes back to onActivityResult; any other problem shows its error text in a
     * toast.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                String errorString = GoogleApiAvailability.getInstance().getErrorString(resultCode);
                Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    private void registrationPushToken() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

    /**
     * Passes this activity's class so the authorization screen knows where to return.
     */
    public void showAuthorizationActivity() {
        Intent intent = new Intent(this, AuthorizationActivity.class);
        intent.putExtra(Constants.RETURNED_ACTIVITY_FROM_AUTHORIZATION, getClass());
        startActivity(intent);
    }

    /**
     * Colors the text white before showing any snackbar a subclass builds.
     */
    public void showSnackBar(Snackbar snackbar) {
        TextView tv = (TextView)snackbar.getView()
                .findViewById(R.id
                        .snackbar_text);
        tv.setTextColor(ContextCompat
                .getColor(this, R
                        .color.color_white));
        snackbar.show();
    }

    /**
     * показ нотификации отсутствия подключения к сети
     */

    private void showOfflineSnackBar() {
        // Shows or hides the snackbar to match the DataModel offline-show flag; the isShown checks
        // avoid showing or dismissing it twice.
        if (mOfflineSnackBar != null) {
            if (DataModel.get(this).isShowOffline()) {
                if (!mOfflineSnackBar.isShown()) {
                    mOfflineSnackBar.show();
                }
            } else {
                if (mOfflineSnackBar.isShown()) {
                    mOfflineSnackBar.dismiss();
                }
            }
        }
    }

    /**
     * Acts only while DataModel reports offline: the full dialog when isShowNoNetworkFirstTime is
     * set, otherwise the snackbar.
     */
    protected void showNoNetwork() {
        if (DataModel.get(this).isOffline()) {
            if (SavePreferences.get(this).isShowNoNetworkFirstTime()) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment prevDialog = getSupportFragmentManager().findFragmentByTag(NO_NETWORK_DIALOG);
                if (prevDialog != null) {
                    ft.remove(prevDialog);
                }
                // Create and show the dialog.
                NoNetworkDialogFragment noNetworkDialogFragment = new NoNetworkDialogFragment();
                noNetworkDialogFragment.show(ft, NO_NETWORK_DIALOG);
            } else {
                showOfflineSnackBar();
            }
        }
    }

    /**
     * Shown at most once per DateUtil.ONE_DAY_DATE milliseconds; the time is saved before the
     * dialog is shown, so a reminder counts even if it is dismissed at once.
     */
    protected void showEmailConfirmationDialog() {
        // show dialog for confirm email if needed
        if ((System.currentTimeMillis() - SavePreferences.get(this).getLastDateReminderEmailConfirmation()) > DateUtil.ONE_DAY_DATE) {
            SavePreferences.get(this).setLastDateReminderEmailConfirmation(System.currentTimeMillis());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prevDialog = getSupportFragmentManager().findFragmentByTag(CONFIRM_EMAIL_DIALOG);
            if (prevDialog != null) {
                ft.remove(prevDialog);
            }
            // Create and show the dialog.
            ConfirmEmailDialogFragment confirmEmailDialog = new ConfirmEmailDialogFragment();
            confirmEmailDialog.show(ft, CONFIRM_EMAIL_DIALOG);
        }

    }

    /**
     * Also called from onResume when the welcome flag is set.
     */
    public void showWelcomeDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prevDialog = getSupportFragmentManager().findFragmentByTag(WELCOME_DIALOG);
        if (prevDialog != null) {
            ft.remove(prevDialog);
        }
        WelcomeDialogFragment welcomeDialogFragment = new WelcomeDialogFragment();
        welcomeDialogFragment.show(ft, WELCOME_DIALOG);
    }

    //диалог галочки 'идти в календарь' при добавлени в календарь

    public void showEventAddConfirmationDialog(String tag) {
        // The tag names the fragment that asked; the dialog hands it back to
        // onGoMyCalendarFragment.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prevDialog = getSupportFragmentManager().findFragmentByTag(CONFIRM_ADD_IN_CALENDAR);
        if (prevDialog != null) {
            ft.remove(prevDialog);
        }
        ConfirmAddEventDialogFragment.newInstance(tag)
                .show(ft, CONFIRM_ADD_IN_CALENDAR);
    }

    //слушалка диалога галочки 'идти в календарь' при добавлени в календарь

    @Override
    public void onGoMyCalendarFragment(String tag) {
        // The fragment is looked up by tag in the framework FragmentManager, and only one
        // implementing GoMyCalendarFragment is told to open the calendar.
        android.app.Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment instanceof GoMyCalendarFragment) {
            ((GoMyCalendarFragment)fragment).goMyCalendarFragment();
        }

    }

    //диалог подтверждения удаления события из календаря

    public void showEventDellConfirmationDialog(String tag) {
        // As with the add dialog, the tag is passed through so onDellEventFromCalendar can find
        // the requesting fragment.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prevDialog = getSupportFragmentManager().findFragmentByTag(CONFIRM_DELL_FROM_CALENDAR);
        if (prevDialog != null) {
            ft.remove(prevDialog);
        }
        ConfirmDellEventDialogFragment.newInstance(tag)
                .show(ft, CONFIRM_DELL_FROM_CALENDAR);
    }

    //слушалка диалога подтверждения удаления события из календаря
    @Override
    public void onDellEventFromCalendar(boolean dellEvent, String tag) {
        // A negative answer is ignored; otherwise only a fragment implementing
        // DellEventFromCalendar is called.
        if (dellEvent) {
            android.app.Fragment fragment = getFragmentManager().findFragmentByTag(tag);
            if (fragment != null && fragment instanceof DellEventFromCalendar) {
                ((DellEventFromCalendar)fragment).dellEventFromCalendar();
            }
        }
    }

    //диалог выбора даты добавления события в календарь

    public void showEventSelectDateCalendarDialog(String tag, Event event) {
        // The event goes to the date dialog, which reports the chosen date and event id to
        // onAddEventWithDate.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prevDialog = getSupportFragmentManager().findFragmentByTag(SELECT_DATE_CALENDAR);
        if (prevDialog != null) {
            ft.remove(prevDialog);
        }
        AddDateEventDialog.newInstance(tag, event)
                .show(ft, SELECT_DATE_CALENDAR);
    }

    //слушалка диалога выбора даты добавления события в календарь

    @Override
    public void onAddEventWithDate(String tag, int idEvent, long selectDate) {
        // A date of 0 or below means no date was chosen and nothing happens.
        if (selectDate > 0) {
            android.app.Fragment fragment = getFragmentManager().findFragmentByTag(tag);
            if (fragment != null && fragment instanceof SelectEventDateCalendar) {
                ((SelectEventDateCalendar)fragment).selectEventDateCalendar(idEvent, selectDate);
            }
        }
    }
}

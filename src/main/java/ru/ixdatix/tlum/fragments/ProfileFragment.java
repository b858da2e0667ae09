/*
 * Shows and edits the user's profile: photo, names, gender, birthday, city, email, phone and three
 * subscription switches. On a first start the fragment requests the user through UserApi, and
 * onUser fills the form from the working copy `user`, while `userOriginal` keeps the loaded values
 * for Cancel. Text watchers, the spinner and switch listeners, the birthday dialog, the city
 * picker and photo results raise dataIsEdit or subscriptionIsEdit, and raising either one shows
 * the accept/cancel menu through setHasOptionsMenu. Accept validates the form, copies it into
 * `user` and calls updateUser; onUserUpdateOk then reloads the user so the form shows what the
 * server stored. Both user copies, the flags and the photo paths are saved in the instance state,
 * so a recreated fragment resumes where it was.
 */
package ru.ixdatix.tlum.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.activities.ChangePasswordActivity;
import ru.ixdatix.tlum.activities.CitySelectActivity;
import ru.ixdatix.tlum.activities.MainActivity;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiUserCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiUserUpdateCallback;
import ru.ixdatix.tlum.dialogs.BirthdayDialogFragment;
import ru.ixdatix.tlum.dialogs.SelectNewAvatarDialogFragment;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.models.api.UserApi;
import ru.ixdatix.tlum.models.dataobjects.City;
import ru.ixdatix.tlum.models.dataobjects.User;
import ru.ixdatix.tlum.utils.ConstantCity;
import ru.ixdatix.tlum.utils.Constants;
import ru.ixdatix.tlum.utils.DataProcessingUtil;
import ru.ixdatix.tlum.utils.DateUtil;
import ru.ixdatix.tlum.utils.ImageLoaderOptions;
import ru.ixdatix.tlum.utils.PhoneNumberTextWatcher;
import ru.ixdatix.tlum.utils.VerificationInputData;

public class ProfileFragment extends AnalyticsFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, BirthdayDialogFragment.OnConfirmSelectedBirthdayListener,
        ApiUserCallback, ApiUserUpdateCallback,
        SelectNewAvatarDialogFragment.OnGoCameraFragmentListener, SelectNewAvatarDialogFragment.OnGoGalleryFragmentListener{

    /**
     * Returned by getNameWindow to the AnalyticsFragment base class.
     */
    private static final String NAME_WINDOW = "Profile";

    public final static String MY_BIRTHDAY_DIALOG = "myBirthdayDialog";

    /**
     * Bundle keys written by onSaveInstanceState and read back by loadInstanceState; each field is
     * restored under the same key it was saved with.
     */
    private static final String USER = "user";
    private static final String USER_ORIGINAL = "userOriginal";
    private static final String IS_NULL_EMAIL = "isNullEmail";

    private static final String DATA_IS_EDIT = "dataIsEdit";
    private static final String SUBSCRIPTION_IS_EDIT = "subscriptionIsEdit";

    private static final String LOADING = "loading";
    private static final String PATH_LOCAL_PHOTO = "pathLocalPhotoProfile";

    private static final String DIRECTORY_PHOTO_CAMERA = "directoryPhotoCamera";

    /**
     * Birthday format as stored in User and sent with it; setTextButtonBirthday parses with this
     * one and prints with DATE_FORMAT_SHOW, which is used only for the button text.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATE_FORMAT_SHOW = "dd.MM.yyyy";

    /**
     * Request codes told apart in onActivityResult; a result is used only when it comes back with
     * RESULT_OK, so a cancelled picker or camera leaves the form unchanged.
     */
    public static final int CITY_SELECTED_ACTIVITY = 1;

    public static final int SELECT_PHOTO = 2;
    public static final int REQUEST_CODE_PHOTO = 3;


    /**
     * Shared by the name, surname and email fields. Once dataIsEdit is true the comparison is
     * skipped, so the flag stays set even if the original text is typed back; only onUser or
     * onUserUpdateOk clears it.
     */
    TextWatcher myTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Before the first load, loadInstanceState has set dataIsEdit to true, so keystrokes
            // cannot mark the form edited before a user is known.
            if (!dataIsEdit && checkEditInfoProfile())
                setDataIsEdit();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Phone field watcher: each override calls the PhoneNumberTextWatcher method first, so its own
     * handling runs before the edit check. checkEditInfoProfile compares the phone after
     * trimPhoneNumber, so only differences that survive trimming count as an edit.
     */
    TextWatcher myTextWatcherPhone = new PhoneNumberTextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            super.beforeTextChanged(charSequence,i,i1,i2);
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            super.onTextChanged(charSequence,i,i1,i2);
            if (!dataIsEdit && checkEditInfoProfile())
                setDataIsEdit();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            super.afterTextChanged(editable);
        }
    };


    private ImageView imageViewPhotoProfile;
    private ImageView imageViewLabelProfile;

    private EditText editTextProfileName;
    private EditText editTextProfileSurname;
    private Spinner spinnerGender;

    private Button buttonDateBirth;
    private Button buttonProfileCity;

    private SwitchCompat switchEmailDelivery;
    private SwitchCompat switchPushDelivery;
    private SwitchCompat switchNotificationCalendar;

    private EditText editTextProfileEmail;
    private EditText editTextProfilePhone;


    private Button buttonExit;

    /**
     * Working copy that the form edits and saveDataProfile sends; setCity and the birthday
     * callback write into it directly, before Accept.
     */
    private User user;

    /**
     * Last user received from the server, never edited by the form; Cancel passes it to onUser to
     * restore every field. It stays null until a load succeeds.
     */
    private User userOriginal;

    /**
     * dataIsEdit covers the profile fields and the photo, subscriptionIsEdit covers the three
     * switches. Either one allows saveDataProfile to send. Both start true before the first load,
     * so nothing can be marked edited early.
     */
    private boolean dataIsEdit;
    private boolean subscriptionIsEdit;
    /**
     * True while a getUser or updateUser request is pending. saveDataProfile refuses to send while
     * it is set, and loadInstanceState shows the progress bar from it.
     */
    private boolean loading;
    /**
     * True when the loaded user has no email. The email field is then empty and editable;
     * otherwise it shows the stored address and is disabled.
     */
    private boolean isNullEmail;

    /**
     * Absolute path of a newly chosen photo that is not yet saved; empty means the server avatar
     * is shown. It is sent with updateUser and cleared by onUser.
     */
    private String pathLocalPhotoProfile;

    /**
     * File the camera was told to write to. It is kept in the instance state because the activity
     * can be recreated while the camera app is open, and onActivityResult reads it back for
     * REQUEST_CODE_PHOTO.
     */
    private String directoryPhotoCamera;

    private ProgressBar progressBarLoadingUser;
    private LinearLayout linearLayoutInfoProfile;


    public ProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A blank User gives displayInfoProfile an object before anything is loaded;
        // loadInstanceState replaces it when saved state exists.
        user = new User();
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        setupView(view);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // State is restored before the form is filled, and the watchers are attached only after
        // displayInfoProfile, so the initial setText calls here do not run the edit checks.
        loadInstanceState(savedInstanceState);
        displayInfoProfile();
        spinnerGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Compares the stored gender with the one mapped from the spinner position. For
                // example, a stored "male" with position 2 maps to "female", which differs and
                // marks the form edited.
                if (!dataIsEdit && (user.getGender().compareTo(getGenderSpinnerText()) != 0)) {
                    setDataIsEdit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The phone field gets its own watcher so that the PhoneNumberTextWatcher handling runs as
        // well.
        editTextProfileName.addTextChangedListener(myTextWatcher);
        editTextProfileSurname.addTextChangedListener(myTextWatcher);
        editTextProfileEmail.addTextChangedListener(myTextWatcher);
        editTextProfilePhone.addTextChangedListener(myTextWatcherPhone);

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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the cancel and accept actions; the framework calls this only while
        // showButtonSaveInfoProfile has set setHasOptionsMenu(true).
        inflater.inflate(R.menu.menu_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_cancel:
                // Cancel replays the last loaded user through onUser. That rebuilds both copies,
                // drops any local photo path, clears both flags and hides the menu. With no user
                // loaded yet (the load failed) there is nothing to go back to.
                if (userOriginal != null)
                    onUser(userOriginal);
                // Closes the soft keyboard using the window token of the name field.
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editTextProfileName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                result = true;
                break;
            case R.id.action_accept:
                // Returns true even when saveDataProfile sends nothing (still loading, nothing
                // edited, or invalid input), so the click always counts as handled.
                saveDataProfile();
                result = true;
                break;
        }
        return result;
    }

    /**
     * Looks up every view once and registers this fragment as the click and checked-change
     * listener. The text watchers and the spinner listener are added later in onActivityCreated,
     * after the form has been filled.
     */
    private void setupView(View view) {
        // region Изображения
        imageViewPhotoProfile = (ImageView) view.findViewById(R.id.imageViewPhotoProfile);
        imageViewLabelProfile = (ImageView) view.findViewById(R.id.imageViewLabelProfile);
        // endregion

        // region Поля ввода для ФИО + спинер выбора пола
        editTextProfileName = (EditText) view.findViewById(R.id.editTextProfileName);
        editTextProfileSurname = (EditText) view.findViewById(R.id.editTextProfileSurname);

        spinnerGender = (Spinner) view.findViewById(R.id.spinnerGender);
        // endregion

        // region Дата рождения + родной город
        buttonDateBirth = (Button) view.findViewById(R.id.buttonDateBirth);
        buttonProfileCity = (Button) view.findViewById(R.id.buttonProfileCity);
        // endregion

        // region Email и Телефон
        editTextProfileEmail = (EditText) view.findViewById(R.id.editTextProfileEmail);
        editTextProfilePhone = (EditText) view.findViewById(R.id.editTextProfilePhone);
        // endregion

        // region Свичи -- Рассылки
        switchEmailDelivery = (SwitchCompat) view.findViewById(R.id.switchEmailDelivery);
        switchPushDelivery = (SwitchCompat) view.findViewById(R.id.switchPushDelivery);
        // endregion

        // region Свичи -- Напоминания
        switchNotificationCalendar = (SwitchCompat) view.findViewById(R.id.switchNotificationCalendar);
        // endregion

        progressBarLoadingUser = (ProgressBar) view.findViewById(R.id.progressBarLoadingUser);
        linearLayoutInfoProfile = (LinearLayout) view.findViewById(R.id.linearLayoutInfoProfile);

        // region обработчики событий
        imageViewPhotoProfile.setOnClickListener(this);
        switchEmailDelivery.setOnCheckedChangeListener(this);
        switchPushDelivery.setOnCheckedChangeListener(this);
        switchNotificationCalendar.setOnCheckedChangeListener(this);
        buttonDateBirth.setOnClickListener(this);
        buttonProfileCity.setOnClickListener(this);
        view.findViewById(R.id.buttonChangePassword).setOnClickListener(this);
        buttonExit = (Button) view.findViewById(R.id.buttonExit);
        buttonExit.setOnClickListener(this);
        // endregion
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both user copies are stored as Parcelables, so User has to stay Parcelable. `loading` is
        // saved too, so a restored fragment knows a request was still outstanding.
        outState.putParcelable(USER, user);
        outState.putParcelable(USER_ORIGINAL, userOriginal);
        outState.putBoolean(DATA_IS_EDIT, dataIsEdit);
        outState.putBoolean(SUBSCRIPTION_IS_EDIT, subscriptionIsEdit);
        outState.putBoolean(LOADING, loading);
        outState.putBoolean(IS_NULL_EMAIL, isNullEmail);
        outState.putString(PATH_LOCAL_PHOTO, pathLocalPhotoProfile);
        outState.putString(DIRECTORY_PHOTO_CAMERA, directoryPhotoCamera);
        super.onSaveInstanceState(outState);
    }

    private void loadInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            user = savedInstanceState.getParcelable(USER);
            userOriginal = savedInstanceState.getParcelable(USER_ORIGINAL);
            dataIsEdit = savedInstanceState.getBoolean(DATA_IS_EDIT);
            subscriptionIsEdit = savedInstanceState.getBoolean(SUBSCRIPTION_IS_EDIT);
            loading = savedInstanceState.getBoolean(LOADING);
            isNullEmail = savedInstanceState.getBoolean(IS_NULL_EMAIL);
            pathLocalPhotoProfile = savedInstanceState.getString(PATH_LOCAL_PHOTO);
            directoryPhotoCamera = savedInstanceState.getString(DIRECTORY_PHOTO_CAMERA);
            // Brings back the accept/cancel menu if either kind of edit was pending before
            // recreation. On a first start the menu stays hidden, because only this branch calls
            // showButtonSaveInfoProfile.
            showButtonSaveInfoProfile(dataIsEdit || subscriptionIsEdit);
            // A request still pending answers the fragment that sent it, so this one asks for the
            // user again; the reply clears `loading`.
            if (loading)
                loadUser();
        } else {
            // Starts true, so the email field stays empty and editable until onUser decides from
            // the loaded email.
            isNullEmail = true;
            loadUser();
            loading = true;
            dataIsEdit = true; // Не известно что за пользователь
            subscriptionIsEdit = true; // пока не загрузили данные будет блокировать изменения вкладок
            // An empty local path makes displayInfoProfile show the server avatar.
            pathLocalPhotoProfile = "";
            directoryPhotoCamera = "";
        }
        // Hides the form behind the progress bar while a request is pending, and shows it
        // otherwise.
        showLoadingUser(loading);
    }

    /**
     * Maps the stored sign-in method to a badge drawable. Any other value, such as the 0 written
     * by exitProfile, leaves the badge transparent.
     */
    private int getLabelProfile() {
        int labelProfile = android.R.color.transparent;
        // способ авторизации: 1 - VK, 2 - Facebook, 3 - Одноклассники
        switch (SavePreferences.get(getActivity()).getAuthViaMethod()) {
            case Constants.AUTH_VIA_VK:
                labelProfile = R.drawable.ic_profile_vk;
                break;
            case Constants.AUTH_VIA_FACEBOOK:
                labelProfile = R.drawable.ic_profile_fb;
                break;
            case Constants.AUTH_VIA_ODNOKLASSNIKI:
                labelProfile = R.drawable.ic_profile_ok;
                break;
        }
        return labelProfile;
    }

    /**
     * Pushes `user` into every widget. A pending local photo takes precedence over the server
     * avatar, so a chosen but unsaved photo survives recreation.
     */
    private void displayInfoProfile() {
        if (TextUtils.isEmpty(pathLocalPhotoProfile))
            showPhotoProfile(user);
        else
            showPhotoProfile(pathLocalPhotoProfile);

        imageViewLabelProfile.setImageResource(getLabelProfile());

        editTextProfileName.setText(user.getFirstName());
        editTextProfileSurname.setText(user.getLastName());
        setGenderSpinner(user.getGender());
        setTextButtonBirthday(user);
        setTextButtonCity(user.getCity());

        // edit email
        if (!isNullEmail) {
            editTextProfileEmail.setText(user.getEmail());
            editTextProfileEmail.setEnabled(false);
        } else {
            editTextProfileEmail.setText("");
            editTextProfileEmail.setEnabled(true);
        }
        //end edit email

        editTextProfilePhone.setText(user.getPhone());
        // setChecked fires onCheckedChanged, which compares against these same subscription
        // values, so a switch set to its stored value never counts as a change.
        switchEmailDelivery.setChecked(user.getSubscription().isEmail());
        switchPushDelivery.setChecked(user.getSubscription().isPush());
        switchNotificationCalendar.setChecked(user.getSubscription().isCalendar());
    }

    /**
     * INVISIBLE keeps both views in the layout, so swapping between them does not shift other
     * views.
     */
    private void showLoadingUser(boolean showLoading) {
        if (showLoading) {
            linearLayoutInfoProfile.setVisibility(View.INVISIBLE);
            progressBarLoadingUser.setVisibility(View.VISIBLE);
        } else {
            linearLayoutInfoProfile.setVisibility(View.VISIBLE);
            progressBarLoadingUser.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The city picker returns the chosen City as a Parcelable extra under "returnCityResult".
        if (requestCode == CITY_SELECTED_ACTIVITY && resultCode == Activity.RESULT_OK)
            setCity(data.getParcelableExtra("returnCityResult"));

        // The gallery returns a content URI; getRealPathFromUri turns it into a file path, and
        // setNewPhoto checks that path before using it.
        if (requestCode == SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
            setNewPhoto(getRealPathFromUri(getActivity(), data.getDataString()));
        }

        if (requestCode == REQUEST_CODE_PHOTO && resultCode == Activity.RESULT_OK) {
            // Asks the media scanner to index the new file, then makes the file the camera wrote
            // the pending photo.
            Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            File f = new File(directoryPhotoCamera);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            getActivity().sendBroadcast(mediaScanIntent);
            pathLocalPhotoProfile = directoryPhotoCamera;
            setNewPhoto(pathLocalPhotoProfile);
        }

    }

    /**
     * The dialog reports milliseconds. They are stored in `user` as yyyy-MM-dd text, the same
     * format setTextButtonBirthday parses back to show as dd.MM.yyyy.
     */
    @Override
    public void onConfirmSelectedBirthdayListener(long millisDate, String tag) {

        user.setBirthday(DateUtil.translateToStringDate(millisDate, DATE_FORMAT, false));
        setTextButtonBirthday(user);

        if (!dataIsEdit) {
            setDataIsEdit();
        }
    }

    /**
     * Each switch marks subscriptions edited only when its new state differs from the loaded
     * subscription, so setChecked calls that restore stored values are ignored. As with the text
     * fields, flipping a switch back does not clear the flag.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            case R.id.switchEmailDelivery:
                if (
                        !subscriptionIsEdit
                                &&
                        (switchEmailDelivery.isChecked() != user.getSubscription().isEmail()))
                    setSubscriptionIsEdit();
                break;
            case R.id.switchPushDelivery:
                if (
                        !subscriptionIsEdit
                                &&
                        (switchPushDelivery.isChecked() != user.getSubscription().isPush()))
                    setSubscriptionIsEdit();
                break;
            case R.id.switchNotificationCalendar:
                if (
                        !subscriptionIsEdit
                                &&
                        (switchNotificationCalendar.isChecked() != user.getSubscription().isCalendar()))
                    setSubscriptionIsEdit();
                break;
        }
    }

    /**
     * One listener for all the clickable views, dispatched by view id. The spinnerGender case runs
     * the same check as the item listener added in onActivityCreated.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonExit:
                exitProfile();
                break;
            case R.id.buttonChangePassword:
                changePassword();
                break;
            case R.id.imageViewPhotoProfile:
                selectNewPhoto();
                break;
            case R.id.spinnerGender:
                if (!dataIsEdit && (user.getGender().compareTo(getGenderSpinnerText()) != 0)) {
                    setDataIsEdit();
                }
                break;
            case R.id.buttonDateBirth:
                selectDateBirth();
                break;
            case R.id.buttonProfileCity:
                selectProfileCity();
                break;
        }
    }

    @Override
    public void onUser(User user) {
        // The order matters here: the form is filled while both edit flags still hold their old
        // values (true on first load), so the watchers and switch listeners firing on setText and
        // setChecked do not mark the form as edited. The flags are cleared only afterwards, and
        // finishSaveData(false) then hides the menu and updates the menu name without a toast.
        // A reply that comes after the fragment has left its activity is ignored.
        if (getActivity() != null) {
            loading = false;
            // Decides whether the email is locked from this reply, before displayInfoProfile reads
            // the flag.
            isNullEmail = TextUtils.isEmpty(user.getEmail());
            // The two fields each get their own User built from the reply, so edits to `user` do
            // not go through `userOriginal`.
            this.user = new User(user);
            userOriginal = new User(user);
            pathLocalPhotoProfile = "";
            displayInfoProfile();
            showLoadingUser(false);
            dataIsEdit = false;
            subscriptionIsEdit = false;
            finishSaveData(false);
        }
    }

    /**
     * Both flags are cleared before finishSaveData so the success toast is shown. The user is then
     * reloaded from the server, and onUser resets both copies to what was actually stored. After
     * the fragment has left its activity there is no toast and no reload.
     */
    @Override
    public void onUserUpdateOk() {
        loading = false;
        dataIsEdit = false;
        subscriptionIsEdit = false;
        if (getActivity() != null) {
            finishSaveData(true);
            loadUser();
        }
    }


    /**
     * Handles failures of both getUser and updateUser. It clears `loading` so another save can be
     * tried, shows the form, and toasts the first server message or a generic error. The edit
     * flags are left as they are, so after a failed save the menu and the edits remain.
     */
    @Override
    public void onError(ru.ixdatix.tlum.models.dataobjects.Error error) {
        loading = false;
        showLoadingUser(false);
        if (getActivity() != null) {
            if (error.getErrors() != null && error.getErrors().size() > 0)
                Toast.makeText(getActivity(), error.getErrors().get(0), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }

    }

    // "Фотографировать на фотокамеру"
    @Override
    public void onGoCameraFragment() {
        openCamera();
    }

    // "Выбрать из галереи"
    @Override
    public void onGoGalleryFragment() {
        openGallery();
    }


    /**
     * Sets `loading` before sending; the reply arrives at onUser or onError. The request is made
     * with the application context.
     */
    private void loadUser() {
        loading = true;
        new UserApi(getActivity().getApplicationContext()).getUser(this);
    }

    /**
     * @param resetData - показывать ли сообщение об успешном изменении данных профиля
     */
    private void finishSaveData(boolean resetData) {
        // Does nothing while either edit flag is still set. Otherwise it hides the menu, has
        // MainActivity refresh the user name it shows from `user`, and toasts the success message
        // when resetData is true.
        if (!dataIsEdit && !subscriptionIsEdit) {
            showButtonSaveInfoProfile(false);
            if (MainActivity.class.isInstance(getActivity())) {
                ((MainActivity) getActivity()).updateNameUserMenu(user);
            }
            if (resetData) {
                Toast.makeText(getActivity(), getResources().getString(R.string.string_success_profile_data_changed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the avatar source dialog. Any dialog already shown under MY_BIRTHDAY_DIALOG is removed
     * first, and that tag is also used by selectDateBirth. addToBackStack lets Back dismiss the
     * dialog by popping the transaction. The choice returns through onGoCameraFragment or
     * onGoGalleryFragment.
     */
    private void selectNewPhoto() {
        android.app.FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        Fragment prevDialog = fragmentManager.findFragmentByTag(MY_BIRTHDAY_DIALOG);
        if (prevDialog != null) {
            ft.remove(prevDialog);
        }
        ft.addToBackStack(null);
        DialogFragment dialog =
                SelectNewAvatarDialogFragment.newInstance(getTag());
        dialog.show(ft, MY_BIRTHDAY_DIALOG);

    }

    /**
     * ACTION_PICK with an image type lets the user choose a picture; the result returns under
     * SELECT_PHOTO.
     */
    private void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    /**
     * Creates the public DCIM/Camera directory if it is missing and names the file after the
     * current time in milliseconds, so each shot gets a new file. The path is stored before the
     * camera starts because a capture with EXTRA_OUTPUT does not report the path back.
     */
    private void openCamera() {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + File.separator + "Camera");
        if(!path.exists()) {
            path.mkdirs();
        }
        File photoFile = new File(path,  "TlumPhoto_" + System.currentTimeMillis() + ".jpg");
        directoryPhotoCamera = photoFile.getAbsolutePath();
        Intent intentPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        startActivityForResult(intentPhoto, REQUEST_CODE_PHOTO);
    }


    /**
     * Returns the DATA column of the first row for a content URI. If the string is empty, or the
     * query yields no cursor, no DATA column, no row or no path, the input is returned unchanged
     * (setNewPhoto then reports that the photo cannot be used). The cursor is closed in finally,
     * even on the early return.
     */
    public static String getRealPathFromUri(Context context, String contentUri)
    {
        Cursor cursor = null;
        if(!TextUtils.isEmpty(contentUri)){
            try {
                Uri uri = Uri.parse(contentUri);
                String[] proj = { MediaStore.Images.Media.DATA };
                cursor = context.getContentResolver().query(uri, proj, null, null, null);
                int column_index = 0;
                if (cursor != null) {
                    column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (column_index >= 0 && cursor.moveToFirst() && !cursor.isNull(column_index)) {
                        return cursor.getString(column_index);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return contentUri;
    }




    /**
     * Проверяем и сохраняем новые данные о профиле
     */
    private void saveDataProfile() {
        // Sends only when no request is pending, something was edited and isCorrectData passes.
        // The form values are copied into `user` here; birthday and city were already written by
        // their callbacks and go along as they are.
        if (!loading && (dataIsEdit || subscriptionIsEdit) && isCorrectData()) {
            user.setFirstName(editTextProfileName.getText().toString());
            user.setLastName(editTextProfileSurname.getText().toString());
            // пользователь не может изменять email если он уже введен
            user.setEmail(editTextProfileEmail.getText().toString());

            user.setPhone(DataProcessingUtil.trimPhoneNumber(editTextProfilePhone.getText().toString()));
            user.setGender(getGenderSpinnerText());
            user.getSubscription().setEmail(switchEmailDelivery.isChecked());
            user.getSubscription().setPush(switchPushDelivery.isChecked());
            user.getSubscription().setCalendar(switchNotificationCalendar.isChecked());

            // The first argument is true only when the loaded user had no email and one has now
            // been typed. The pending photo path, empty when the photo was not changed, goes along
            // with the user. The reply comes to onUserUpdateOk or onError.
            new UserApi(getActivity()).updateUser((
                    isNullEmail && !TextUtils.isEmpty(user.getEmail())),
                    user, pathLocalPhotoProfile, this);

            // Set after the call, so a second Accept before the reply fails the `!loading` check
            // above.
            loading = true;
        }
    }

    /**
     * Compares the four text fields with `user`, treating a null stored value as empty. With a
     * null first name, an empty field counts as unchanged and "A" counts as a change. The phone is
     * compared after trimPhoneNumber, the same form saveDataProfile stores. Gender, birthday,
     * city, photo and switches are checked by their own handlers.
     */
    private boolean checkEditInfoProfile() {

        boolean checkInfo = false;

        String profileName = editTextProfileName.getText().toString();
        String profileSurname = editTextProfileSurname.getText().toString();
        String profileEmail = editTextProfileEmail.getText().toString();
        String profileNumberClear = DataProcessingUtil.trimPhoneNumber(editTextProfilePhone.getText().toString());

        if (user.getFirstName() == null) {
            if (profileName.length() > 0)
                checkInfo = true;
        } else if (user.getFirstName().compareTo(profileName) != 0)
            checkInfo = true;

        if (user.getLastName() == null) {
            if (profileSurname.length() > 0)
                checkInfo = true;
        } else if (user.getLastName().compareTo(profileSurname) != 0)
            checkInfo = true;

        if (user.getEmail() == null) {
            if (profileEmail.length() > 0)
                checkInfo = true;
        } else if (user.getEmail().compareTo(profileEmail) != 0)
            checkInfo = true;

        if (user.getPhone() == null) {
            if (profileNumberClear.length() > 0)
                checkInfo = true;
        } else if (user.getPhone().compareTo(profileNumberClear) != 0)
            checkInfo = true;

        return checkInfo;
    }

    /**
     * Both setters only raise their flag and show the menu; the flags are lowered only in onUser
     * and onUserUpdateOk.
     */
    private void setDataIsEdit() {
        dataIsEdit = true;
        showButtonSaveInfoProfile(true);
    }

    private void setSubscriptionIsEdit() {
        subscriptionIsEdit = true;
        showButtonSaveInfoProfile(true);
    }

    /**
     * setHasOptionsMenu decides whether onCreateOptionsMenu adds the accept/cancel actions.
     */
    private void showButtonSaveInfoProfile(boolean show) {
        setHasOptionsMenu(show);
    }


    private void showPhotoProfile(String path) {
        if (!TextUtils.isEmpty(path)) {
            ImageLoader.getInstance().displayImage("file://" + path, imageViewPhotoProfile,
                    ImageLoaderOptions.getDefaultDisplayAvatarOptions());
        } else {
            imageViewPhotoProfile.setImageResource(R.drawable.profile_placeholder);
        }
    }

    /**
     * The server avatar is shown only when it has both an id and a URL; otherwise the placeholder
     * is shown.
     */
    private void showPhotoProfile(User user) {
        if (user.getAvatar() != null && !TextUtils.isEmpty(user.getAvatar().getId()) && !TextUtils.isEmpty(user.getAvatar().getUrl())) {
            ImageLoader.getInstance().displayImage(user.getAvatar().getUrl(), imageViewPhotoProfile,
                    ImageLoaderOptions.getDefaultDisplayAvatarOptions());
        } else {
            imageViewPhotoProfile.setImageResource(R.drawable.profile_placeholder);
        }
    }

    /**
     * Clears old errors, then checks phone, email, surname and name in that order. Each failure
     * sets an error and becomes the focus target, so the last failing check wins. For example, an
     * invalid phone together with an empty name shows both errors, and focus lands on the name.
     * Phone and email are checked only when non-empty; the name is required.
     */
    private boolean isCorrectData() {
        boolean cancel = false;
        View focusView = null;

        editTextProfileName.setError(null);
        editTextProfileSurname.setError(null);
        editTextProfileEmail.setError(null);
        editTextProfilePhone.setError(null);

        // Names are trimmed only for validation; saveDataProfile stores the untrimmed field text.
        String name = editTextProfileName.getText().toString().trim();
        String surname = editTextProfileSurname.getText().toString().trim();
        String email = editTextProfileEmail.getText().toString();
        String phone = DataProcessingUtil.trimPhoneNumber(editTextProfilePhone.getText().toString());


        if (!TextUtils.isEmpty(phone) && !VerificationInputData.isPhoneValid(phone)) {
            editTextProfilePhone.setError(getString(R.string.error_invalid_phone));
            focusView = editTextProfilePhone;
            cancel = true;

        }

        if (!TextUtils.isEmpty(email) && !VerificationInputData.isEmailValid(email)) {
            editTextProfileEmail.setError(getString(R.string.error_invalid_email));
            focusView = editTextProfileEmail;
            cancel = true;
        }

        if (!VerificationInputData.isNameValid(surname)) {
            editTextProfileSurname.setError(getString(R.string.error_invalid_surname));
            focusView = editTextProfileSurname;
            cancel = true;

        }

        if (TextUtils.isEmpty(name)) {
            editTextProfileName.setError(getString(R.string.error_field_required));
            focusView = editTextProfileName;
            cancel = true;
        } else if (!VerificationInputData.isNameValid(name)) {
            editTextProfileName.setError(getString(R.string.error_invalid_name));
            focusView = editTextProfileName;
            cancel = true;
        }

        if (cancel && focusView != null) {
            // There was an error; focus the first
            // form field with an error.
            focusView.requestFocus();
        }

        return !cancel;
    }

    /**
     * Writes the city into `user` only, so Cancel still restores the original city from
     * `userOriginal`.
     */
    public void setCity(City city) {
        user.setCity(city);
        setTextButtonCity(city);
        if (!dataIsEdit) {
            setDataIsEdit();
        }
    }

    /**
     * Accepts the path only if File.getTotalSpace is positive, which it is not for a path naming
     * no existing file. The photo then becomes pending, and dataIsEdit is set directly with the
     * menu shown. Otherwise a long toast reports the error.
     */
    public void setNewPhoto(String path) {
        if (new File(path).getTotalSpace() > 0) {
            dataIsEdit = true;
            showButtonSaveInfoProfile(true);
            pathLocalPhotoProfile = path;
            showPhotoProfile(pathLocalPhotoProfile);
        }else{
            Toast.makeText(getActivity(), getResources().getString(R.string.error_local_photo_error_avatar), Toast.LENGTH_LONG).show();
        }
    }


    private void changePassword() {
        Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
        startActivity(intent);
    }

    // region методы Город, Дата рождения, пол

    private void selectProfileCity() {
        // The ConstantCity extra sets which result action the picker uses; the chosen city returns
        // to onActivityResult under CITY_SELECTED_ACTIVITY.
        Intent intent = new Intent(getActivity().getApplicationContext(), CitySelectActivity.class);

        intent.putExtra(ConstantCity.NAME_ACTION_RESULT, ConstantCity.ACTION_RETURN_VALUES);
        startActivityForResult(intent, CITY_SELECTED_ACTIVITY);
    }

    private void setTextButtonCity(City city) {
        // A city counts as set only when it has a positive id. A null city or an id of 0 shows the
        // unknown-city text in gray.
        if (city != null && city.getId() > 0) {
            buttonProfileCity.setText(city.getName());
            buttonProfileCity.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.color_anthracite));
        } else {
            buttonProfileCity.setText(getResources().getString(R.string.city_unknown));
            buttonProfileCity.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.color_gray_neutral));
        }
    }


    /**
     * Opens the birthday dialog preset to the current birthday converted to milliseconds. As in
     * selectNewPhoto, any dialog under the shared tag is replaced. The confirmed date returns
     * through onConfirmSelectedBirthdayListener.
     */
    private void selectDateBirth() {

        android.app.FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        Fragment prevDialog = fragmentManager.findFragmentByTag(MY_BIRTHDAY_DIALOG);
        if (prevDialog != null) {
            ft.remove(prevDialog);
        }
        ft.addToBackStack(null);
        DialogFragment dialog =
                BirthdayDialogFragment.newInstance(DateUtil.translateToLongDate(user.getBirthday(), DATE_FORMAT), getTag());
        dialog.show(ft, MY_BIRTHDAY_DIALOG);
    }

    /**
     * Signs out locally: it empties the API key, resets the sign-in method to 0 and clears
     * DataModel's cache, then MainActivity refreshes its menu items. No request is sent from here.
     */
    private void exitProfile() {
        SavePreferences.get(getActivity()).setApiKey("");
        SavePreferences.get(getActivity()).setAuthViaMethod(0);

        DataModel.get(getActivity()).clearAllCache();

        // закрываем клавиатуру, если открыта
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(buttonExit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // обновляем позиции в меню
        if (MainActivity.class.isInstance(getActivity())) {
            ((MainActivity) getActivity()).updatePositionMenu();
        }
    }

    private void setTextButtonBirthday(User user) {
        // A stored birthday is converted from yyyy-MM-dd to dd.MM.yyyy and shown in the dark
        // color; without one, the button shows the placeholder text in gray.
        if (!TextUtils.isEmpty(user.getBirthday())) {
            String date_string;
            long longDate = DateUtil.translateToLongDate(user.getBirthday(), DATE_FORMAT);
            date_string = DateUtil.translateToStringDate(longDate, DATE_FORMAT_SHOW, false);

            buttonDateBirth.setText(date_string);
            buttonDateBirth.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.color_anthracite));
        } else {
            buttonDateBirth.setText(getString(R.string.date_birth));
            buttonDateBirth.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.color_gray_neutral));
        }
    }


    /**
     * Spinner positions: 1 for "male", 2 for "female", compared ignoring case; any other stored
     * value selects position 0.
     */
    private void setGenderSpinner(String gender) {
        if (gender.compareToIgnoreCase("male") == 0) {
            spinnerGender.setSelection(1);
        } else if (gender.compareToIgnoreCase("female") == 0) {
            spinnerGender.setSelection(2);
        } else {
            spinnerGender.setSelection(0);
        }
    }

    /**
     * Reverse of setGenderSpinner: position 0, or any position other than 1 or 2, gives an empty
     * string, so an unknown gender is saved as "".
     */
    private String getGenderSpinnerText() {
        String text = "";
        switch (spinnerGender.getSelectedItemPosition()) {
            case 1:
                text = "male";
                break;
            case 2:
                text = "female";
                break;
        }
        return text;
    }
    // endregion

}

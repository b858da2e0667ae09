/*
 * Drives the sign-in screen, by email and password or through a social-network OAuth exchange,
 * then opens the next activity once a session is set up. Button clicks lead to login(), which
 * checks the fields and calls AuthApi, or to one of the loginIn* methods, which record the chosen
 * provider and ask OAuthApi for a redirect URL. The OAuth path takes three callbacks:
 * onRedirectUrl opens OAuthRedirectActivity, onActivityResult swaps the returned code for an
 * access token, and onAccessToken swaps that for an API key. The isLogin, error_data and
 * error_format_* flags outlive rotation through the Bundle, and onResume uses them to rebuild the
 * visible state.
 */
package ru.ixdatix.tlum.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.activities.AuthorizationActivity;
import ru.ixdatix.tlum.activities.MainActivity;
import ru.ixdatix.tlum.activities.OAuthRedirectActivity;
import ru.ixdatix.tlum.activities.RegistrationActivity;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiAuthCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiOAuthAccessTokenCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiOAuthApiKeyCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiOAuthRedirectUrlCallback;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.models.api.AuthApi;
import ru.ixdatix.tlum.models.api.OAuthApi;
import ru.ixdatix.tlum.models.api.UserApi;
import ru.ixdatix.tlum.models.network.HttpRequestManager;
import ru.ixdatix.tlum.utils.ConstantNetwork;
import ru.ixdatix.tlum.utils.Constants;
import ru.ixdatix.tlum.utils.DateUtil;
import ru.ixdatix.tlum.utils.VerificationInputData;

/**
 * Acts as its own click listener and as the callback for every auth request it starts, so each
 * request passes `this` and gets its result back here.
 */
public class AuthorizationFragment extends AnalyticsFragment
		implements View.OnClickListener, ApiAuthCallback, ApiOAuthRedirectUrlCallback, ApiOAuthAccessTokenCallback,
		ApiOAuthApiKeyCallback {
	private ScrollView scrollViewAuthorization;
	private EditText editTextEmail, editTextPassword;
	private TextView textViewError, textViewRememberPassword;
	private ProgressBar progressBar;
	private Button buttonEnter, buttonRegistration;
	private ImageButton imageButtonOK, imageButtonVK, imageButtonFB;
	/**
	 * email and password hold the values last read by isCorrectData, not the live field text, and
	 * are the values sent and saved on success.
	 */
	private String email, password, textError;
	/**
	 * isLogin is true while a request is in flight, error_data marks a server-side error whose
	 * text is in textError, and the error_format_* flags mark local validation failures.
	 */
	private boolean isLogin, error_data, error_format_email, error_format_pass;

	private static final String NAME_WINDOW = "Authorization";
	/**
	 * Bundle keys used in both onSaveInstanceState and defineInstanceState, so they must match in
	 * both.
	 */
	private static final String TEXT_EMAIL = "TextEmail";
	private static final String TEXT_PASSWORD = "TextPassword";
	private static final String TEXT_ERROR = "textError";
	private static final String IS_LOGIN = "isLogin";
	private static final String ERROR_DATA = "dataIsError";
	private static final String ERROR_FORMAT_EMAIL = "EFormatIsError";
	private static final String ERROR_FORMAT_PASS = "PFormatIsError";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Восстанавливаем состояние экрана
		defineInstanceState(savedInstanceState);

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_authorization, container, false);

		setupViews(view);

		// Runs on any edit that changes the text length; typing one character gives before 0 and
		// count 1. A same-length replacement keeps before equal to count and is skipped.
		editTextEmail.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Проверяем текст
				if (before != count) {
					// The error line stays visible only if the password still fails its format
					// check, so editing the email does not hide a message that the other field
					// still needs.
					watchError(error_format_pass, getString(R.string.error_login_auth));
					// Сбрасываем красный фон поля email
					watchErrorEditText(editTextEmail, false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		editTextPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Проверяем текст
				if (before != count) {
					// Mirror of the email watcher: the error stays only while the email format
					// flag is still set.
					watchError(error_format_email, getString(R.string.error_login_auth));
					// Сбрасываем красный фон поля пароля
					watchErrorEditText(editTextPassword, false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Fills in the saved login only on first creation, so that text restored after rotation is
		// not overwritten.
		if (savedInstanceState == null) {
			editTextEmail.setText(SavePreferences.get(getActivity()).getUserLogin());
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Handles the return from OAuthRedirectActivity, which was started with this request code
		// in onRedirectUrl.
		if (requestCode == Constants.OAUTH_CODE_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				String code = data.getStringExtra("oAuthCodeData");
				if (code != null && code.length() > 0) {
					// Second OAuth step: the code becomes an access token, and the result arrives
					// in onAccessToken or onOAuthError.
					new OAuthApi(getActivity()).getAccessToken(getOAuthProviderId(), code, this);
				}
			} else {
				// Код авторизации не получен, возвращаем экран в исходное состояние
				isLogin = false;
				error_data = false;
				isEnabledScreen(true);
				textError = "";
			}
		}
	}

	/**
	 * With no Bundle every flag starts false and every string empty, so onResume falls through to
	 * enabling the screen.
	 */
	private void defineInstanceState(Bundle savedInstanceState) {
		// Проверяем состояние экрана
		if (savedInstanceState != null) {
			// После поворота экрана вытаскиваем данные с Bundle

			error_format_email = savedInstanceState.getBoolean(ERROR_FORMAT_EMAIL);
			error_format_pass = savedInstanceState.getBoolean(ERROR_FORMAT_PASS);

			error_data = savedInstanceState.getBoolean(ERROR_DATA);

			email = savedInstanceState.getString(TEXT_EMAIL);
			password = savedInstanceState.getString(TEXT_PASSWORD);

			isLogin = savedInstanceState.getBoolean(IS_LOGIN);

			textError = savedInstanceState.getString(TEXT_ERROR);

		} else {

			error_format_email = false;
			error_format_pass = false;
			error_data = false;

			email = "";
			password = "";

			isLogin = false;

			textError = "";

		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(ERROR_DATA, error_data);

		outState.putBoolean(ERROR_FORMAT_EMAIL, error_format_email);
		outState.putBoolean(ERROR_FORMAT_PASS, error_format_pass);

		outState.putString(TEXT_EMAIL, email);
		outState.putString(TEXT_PASSWORD, password);

		outState.putBoolean(IS_LOGIN, isLogin);

		outState.putString(TEXT_ERROR, textError);

		// All fields are written before the call to super, under the same keys defineInstanceState
		// reads.
		super.onSaveInstanceState(outState);
	}

	private void setupViews(View view) {
		editTextEmail = (EditText) view.findViewById(R.id.editTextE_Mail);
		editTextPassword = (EditText) view.findViewById(R.id.editTextPassword);
		textViewError = (TextView) view.findViewById(R.id.textViewError);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		buttonEnter = (Button) view.findViewById(R.id.buttonEnter);
		textViewRememberPassword = (TextView) view.findViewById(R.id.textViewRememberPassword);
		buttonRegistration = (Button) view.findViewById(R.id.buttonRegistration);
		imageButtonOK = (ImageButton) view.findViewById(R.id.imageButtonOK);
		imageButtonVK = (ImageButton) view.findViewById(R.id.imageButtonVK);
		imageButtonFB = (ImageButton) view.findViewById(R.id.imageButtonFB);
		scrollViewAuthorization = (ScrollView) view.findViewById(R.id.scrollViewAuthorization);

		imageButtonOK.setOnClickListener(this);
		imageButtonVK.setOnClickListener(this);
		imageButtonFB.setOnClickListener(this);
		buttonRegistration.setOnClickListener(this);
		buttonEnter.setOnClickListener(this);

		// Ссылка "Напомнить пароль" открывается в браузере
		String rememberPasswordLink = HttpRequestManager.getServerUrl(getActivity()) +
				getString(R.string.remember_password_link);
		// The URL travels in the view tag, and the click listener reads it back from there.
		textViewRememberPassword.setTag(rememberPasswordLink);
		textViewRememberPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String website = (String) v.getTag();
				Intent openlink = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
				startActivity(openlink);

			}
		});

		setListenerToRootView();

	}

	/**
	 * Each call adds a new global layout listener; the listener fires on every layout pass of the
	 * activity content view.
	 */
	public void setListenerToRootView() {
		final View activityRootView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Compares the window root height with the content view height; with a root of
				// 1920 and content of 1000 the difference is 920, which is above 100, so a scroll
				// is posted.
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				if (heightDiff > 100) {
					scrollViewAuthorization.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Scrolls by a fixed 1920 pixels after a 3 ms delay; ScrollView clamps
							// the scroll at its bottom edge.
							scrollViewAuthorization.smoothScrollBy(0, 1920);
						}
					}, 3);
				}
			}
		});
	}

	/**
	 * INVISIBLE keeps the space the error line takes in the layout, so hiding it does not shift
	 * the other views. Empty text falls back to the generic error string.
	 */
	private void watchError(boolean isVisible, String textError) {
		// показываем и скрываем ошибку
		if (isVisible) {
			textViewError.setVisibility(View.VISIBLE);

			if (!TextUtils.isEmpty(textError))
				textViewError.setText(textError);
			else
				textViewError.setText(getString(R.string.error));
		} else {
			textViewError.setVisibility(View.INVISIBLE);
		}
	}

	private void watchErrorEditText(EditText editText, boolean isVisible) {
		// изменяем фон edittext
		if (isVisible) {
			editText.setBackgroundResource(R.drawable.edittext_frame_error_selector);
		} else {
			editText.setBackgroundResource(R.drawable.edittext_frame_selector);
		}
	}

	/**
	 * Turns every input off while a request runs and shows the progress bar; true reverses both.
	 */
	private void isEnabledScreen(boolean isEnabled) {
		editTextEmail.setEnabled(isEnabled);
		editTextPassword.setEnabled(isEnabled);

		buttonEnter.setEnabled(isEnabled);

		textViewRememberPassword.setEnabled(isEnabled);

		buttonRegistration.setEnabled(isEnabled);
		imageButtonOK.setEnabled(isEnabled);
		imageButtonVK.setEnabled(isEnabled);
		imageButtonFB.setEnabled(isEnabled);

		if (isEnabled)
			progressBar.setVisibility(View.INVISIBLE);
		else
			progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Only one branch runs, in priority order: format errors are checked again against the current
	 * fields, then a server error text is shown again, otherwise the screen's enabled state
	 * follows isLogin.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Неверный формат email или пароля - повторяем проверку
		if (error_format_pass || error_format_email)
			isCorrectData();

		// Сервер вернул ошибку авторизации - показываем её текст
		else if (error_data)
			watchError(true, textError);

		// Пока идёт авторизация, экран неактивен
		else
			isEnabledScreen(!isLogin);

	}

	@Override
	protected String getNameWindow() {
		return NAME_WINDOW;
	}

	@Override
	protected boolean isSendOpenWindowAnalytics() {
		return true;
	}

	/**
	 * Sends each button to its handler; the remember-password link has its own listener.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.buttonEnter:
				login();
				break;

			case R.id.buttonRegistration:
				registration();
				break;

			case R.id.imageButtonOK:
				loginInOK();
				break;

			case R.id.imageButtonVK:
				loginInVK();
				break;

			case R.id.imageButtonFB:
				loginInFB();
				break;
		}
	}

	@Override
	public void onAuthOk() {
		// The email path passes true so that the credentials get saved; the OAuth path in
		// onApiKeyOk does not.
		authSuccessful(true);
	}

	@Override
	public void onApiKeyOk() {
		authSuccessful(false);
	}

	@Override
	public void onRedirectUrl(String redirectUrl) {
		// The callback can come after the fragment has left its activity, so nothing runs without
		// one.
		if (getActivity() != null) {

			// Keeps isLogin set while the external redirect activity is open, so the screen stays
			// disabled if onResume runs before the result comes back.
			isLogin = true;

			// открываем Активити для авторизации через соцсеть
			try {
				Intent intent = new Intent(getActivity(), OAuthRedirectActivity.class);
				intent.putExtra("oAuthRedirectUrl", redirectUrl);
				startActivityForResult(intent, Constants.OAUTH_CODE_REQUEST);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onAccessToken(String accessToken) {
		// Third OAuth step; the provider id is read again from preferences, where loginIn* stored
		// it.
		new OAuthApi(getActivity()).getApiKey(getOAuthProviderId(), accessToken, this);
	}

	@Override
	public void onOAuthError(ru.ixdatix.tlum.models.dataobjects.Error error) {
		// OAuth errors appear as a toast and not in the error line, so error_data stays false and
		// nothing is shown again after rotation.
		isLogin = false;
		error_data = false;
		isEnabledScreen(true);

		if (error.getCode() == ConstantNetwork.ERROR_CODE_OFFLINE) {
			// The offline dialog appears only when the host is AuthorizationActivity; under any
			// other host an offline error shows nothing.
			if (AuthorizationActivity.class.isInstance(getActivity())) {
				// Диалог ошибки для Активити
				((AuthorizationActivity) getActivity()).showErrorNetworkDialog();
			}

		} else if ((error.getErrors() != null && error.getErrors().size() > 0) &&
				!TextUtils.isEmpty(error.getErrors().get(0)))
			Toast.makeText(getActivity(), error.getErrors().get(0), Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onError(ru.ixdatix.tlum.models.dataobjects.Error error) {
		isLogin = false;
		// error_data is set here so that onResume can show textError again after recreation.
		error_data = true;
		isEnabledScreen(true);

		if (error.getCode() == ConstantNetwork.ERROR_CODE_OFFLINE) {
			if (AuthorizationActivity.class.isInstance(getActivity())) {
				// Диалог ошибки для Активити
				((AuthorizationActivity) getActivity()).showErrorNetworkDialog();
			}

			// Offline errors leave no inline text, because the dialog reports them.
			textError = "";
			watchError(false, textError);
		} else {
			// The first non-empty server message is used; a null or empty list, or an empty first
			// item, gives the generic error text.
			if ((error.getErrors() != null && error.getErrors().size() > 0) &&
					!TextUtils.isEmpty(error.getErrors().get(0)))
				textError = error.getErrors().get(0);
			else
				textError = getString(R.string.error);

			watchError(true, textError);
		}
	}

	/**
	 * Shared success path: clears the in-flight and error state, saves the credentials only for
	 * email login, and resets the push-token flags so the token counts as unsent.
	 */
	private void authSuccessful(boolean isAuthEmail) {
		isLogin = false;
		error_data = false;
		isEnabledScreen(true);
		textError = "";

		if (getActivity() != null) {

			if (isAuthEmail) {
				// Сохраняем данные пользователя в сохраненные настройки
				SavePreferences.get(getActivity()).setUserLogin(email);
				SavePreferences.get(getActivity()).setUserPassword(password);
			}

			SavePreferences.get(getActivity()).setSentPushTokenToServer(false);
			SavePreferences.get(getActivity()).setLastDateSentPushToken(0);

			// Starts loading the user profile with no callback, and clears filters, before the
			// next activity opens.
			new UserApi(getActivity()).getUser(null);

			DataModel.get(getActivity()).clearFilters();

			// The target activity comes from the host's intent extra; when it is absent,
			// MainActivity is opened.
			Class returnedActivity = (Class) getActivity().getIntent().
					getSerializableExtra("returnedActivityFromAuthorization");

			if (returnedActivity == null) {
				returnedActivity = MainActivity.class;
			}

			Intent intent = new Intent(getActivity(), returnedActivity);
			intent.putExtra("updatePositonMenu", true);
			startActivity(intent);

		}

		// The analytics event is sent even when the fragment has no activity.
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("User")
				.setAction("Authorization success")
				.build());
	}

	/**
	 * Turns the saved auth method back into the provider string that loginIn* sent; any other
	 * method, such as email, gives an empty string.
	 */
	private String getOAuthProviderId() {
		String providerId = "";
		switch (SavePreferences.get(getActivity()).getAuthViaMethod()) {
			case Constants.AUTH_VIA_VK:
				providerId = "vk";
				break;
			case Constants.AUTH_VIA_FACEBOOK:
				providerId = "facebook";
				break;
			case Constants.AUTH_VIA_ODNOKLASSNIKI:
				providerId = "odnoklassniki";
				break;
		}
		return providerId;
	}

	private void loginInOK() {
		// The method must be stored before the request, because the later OAuth callbacks read the
		// provider back from preferences.
		SavePreferences.get(getActivity()).setAuthViaMethod(Constants.AUTH_VIA_ODNOKLASSNIKI);
		isEnabledScreen(false);
		new OAuthApi(getActivity()).getRedirectUrl("odnoklassniki", this);
	}

	private void loginInVK() {
		SavePreferences.get(getActivity()).setAuthViaMethod(Constants.AUTH_VIA_VK);
		isEnabledScreen(false);
		new OAuthApi(getActivity()).getRedirectUrl("vk", this);
	}

	private void loginInFB() {
		SavePreferences.get(getActivity()).setAuthViaMethod(Constants.AUTH_VIA_FACEBOOK);
		isEnabledScreen(false);
		new OAuthApi(getActivity()).getRedirectUrl("facebook", this);
	}

	/**
	 * Reads both fields into email and password, sets each format flag and red background, and
	 * shows the login error text when either check fails.
	 */
	private boolean isCorrectData() {
		boolean isValid = true;

		email = editTextEmail.getText().toString();
		password = editTextPassword.getText().toString();

		error_format_pass = TextUtils.isEmpty(password) || !VerificationInputData.isPasswordValid(password) ||
				!VerificationInputData.isPasswordValidMask(password);
		error_format_email = TextUtils.isEmpty(email) || !VerificationInputData.isEmailValid(email);

		watchErrorEditText(editTextPassword, error_format_pass);
		watchErrorEditText(editTextEmail, error_format_email);

		// textError changes only on failure; on success the old text stays, but watchError hides
		// the line.
		if (error_format_email || error_format_pass)
			textError = getString(R.string.error_login_auth);

		watchError(error_format_email || error_format_pass, textError);

		if (error_format_email || error_format_pass)
			isValid = false;

		return isValid;
	}

	private void login() {
		SavePreferences.get(getActivity()).setAuthViaMethod(Constants.AUTH_VIA_EMAIL);
		SavePreferences.get(getActivity()).setLastDateReminderEmailConfirmation(DateUtil.MIN_DATE);

		// The login "server" with a password of test, dev or prod (any case) saves that lowercase
		// name as the server name and returns before any validation or request.
		if (editTextEmail.getText().toString().compareToIgnoreCase("server") == 0) {
			// change server name
			String pass = editTextPassword.getText().toString();
			if (pass.compareToIgnoreCase("test") == 0 ||
					pass.compareToIgnoreCase("dev") == 0 ||
					pass.compareToIgnoreCase("prod") == 0) {
				watchError(false, getString(R.string.error_login_auth));
				watchErrorEditText(editTextEmail, false);
				watchErrorEditText(editTextPassword, false);

				SavePreferences.get(getActivity()).setServerName(pass.toLowerCase());

				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.string_server_changed_to) + " " + pass.toUpperCase(), Toast.LENGTH_LONG).show();
				return;
			}
		}

		if (isCorrectData()) {
			error_data = false;
			textError = "";

			// The screen is disabled and isLogin set before the request, so a rotation during the
			// call restores the disabled state.
			isEnabledScreen(false);

			isLogin = true;

			// The password is stored before authorize is called; the login is saved only in
			// authSuccessful.
			SavePreferences.get(getActivity()).setUserPassword(password);
			new AuthApi(getActivity()).authorize(email, password, this);

		}
	}

	private void registration() {
		SavePreferences.get(getActivity()).setAuthViaMethod(Constants.AUTH_VIA_EMAIL);

		Intent intent = new Intent(getActivity().getApplicationContext(), RegistrationActivity.class);
		// Passes the host's returnedActivityFromPromo extra on to RegistrationActivity as it is; a
		// missing extra is passed on as null.
		intent.putExtra("returnedActivityFromPromo", getActivity().getIntent().
				getSerializableExtra("returnedActivityFromPromo"));
		startActivity(intent);
	}

}

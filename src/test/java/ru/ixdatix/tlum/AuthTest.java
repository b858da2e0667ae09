/*
 * Drives the app's sign-in jobs through their real screens under Robolectric and checks the
 * outcome in stored preferences, started intents, toasts and the records kept by the server from
 * AppTestCase. Each test launches a screen, fills fields and clicks by view id through type and
 * click, then lets background replies land with waitUntil or settle before asserting. nextStarted
 * is the shared way to wait for and consume the next activity a screen starts. Tests that need a
 * signed-in user first call signIn and chooseCity from the base class, and several then change the
 * stored key or password to steer the flow.
 */
package ru.ixdatix.tlum;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.ixdatix.tlum.activities.AuthorizationActivity;
import ru.ixdatix.tlum.activities.MainActivity;
import ru.ixdatix.tlum.activities.OAuthRedirectActivity;
import ru.ixdatix.tlum.activities.RegistrationActivity;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiOAuthAccessTokenCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiOAuthProvidersCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiUserCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiUserEmailConfirm;
import ru.ixdatix.tlum.fragments.AuthorizationFragment;
import ru.ixdatix.tlum.fragments.PromoFragment;
import ru.ixdatix.tlum.models.api.OAuthApi;
import ru.ixdatix.tlum.models.api.UserApi;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.EventsFilter;
import ru.ixdatix.tlum.models.network.HttpRequestManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The sign-in jobs (15-19, 22-24), each driven from its screen against the stand-in server. */
public class AuthTest extends AppTestCase {

    /**
     * Looks the view up on the activity's current layout and casts it, so an id naming something
     * other than an EditText fails with ClassCastException.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // performClick runs the view's click listener at once; an id missing from the layout gives
        // a NullPointerException here.
        a.findViewById(id).performClick();
    }

    /**
     * Waits until the activity has recorded a start, then takes that intent off the queue, so a
     * second call looks at the start after it; the target is compared by fully qualified class
     * name.
     */
    private Intent nextStarted(Activity a, Class<? extends Activity> type) {
        ShadowActivity shadow = Shadows.shadowOf(a);
        // peek leaves the intent queued, so the take below receives the same one the wait saw.
        waitUntil(type.getSimpleName() + " started", () -> shadow.peekNextStartedActivity() != null);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Job 15: field checks stop a bad e-mail or a short password; a good pair signs in. */
    @Test
    public void signInWithEmail() {
        AuthorizationActivity a = launch(AuthorizationActivity.class);
        TextView error = a.findViewById(R.id.textViewError);
        // One pair has an e-mail without a dotted domain and the other a five-character password;
        // both must be refused by the form's own checks.
        String[][] bad = {{"user@example", PASSWORD}, {EMAIL, "12345"}};
        for (String[] pair : bad) {
            type(a, R.id.editTextE_Mail, pair[0]);
            type(a, R.id.editTextPassword, pair[1]);
            click(a, R.id.buttonEnter);
            // settle gives any wrongly sent request time to answer, so a server refusal would have
            // replaced the error text before it is read.
            settle();
            assertEquals(View.VISIBLE, error.getVisibility());
            // the app's own text: the server's refusal would have replaced it
            assertEquals(a.getString(R.string.error_login_auth), error.getText().toString());
            // An empty key shows no sign-in happened for this pair.
            assertEquals("", prefs().getApiKey());
            // peek is used so nothing is consumed; any start here means a bad pair got through.
            assertNull(Shadows.shadowOf(a).peekNextStartedActivity());
        }
        type(a, R.id.editTextE_Mail, EMAIL);
        type(a, R.id.editTextPassword, PASSWORD);
        click(a, R.id.buttonEnter);
        Intent main = nextStarted(a, MainActivity.class);
        // The default false makes a missing extra fail the check.
        assertTrue(main.getBooleanExtra(MainActivity.UPDATE_POSITION_MENU, false));
        assertTrue(prefs().isAuthorizeUser());
        assertEquals(EMAIL, prefs().getUserLogin());
        // The login and password are kept after sign-in; refusedKeySignsInAgain depends on them
        // being there.
        assertEquals(PASSWORD, prefs().getUserPassword());
    }

    /** Job 16: VK button → provider page → code → token → key. */
    @Test
    public void signInThroughProvider() throws Exception {
        AuthorizationActivity a = launch(AuthorizationActivity.class);
        // The provider button starts OAuthRedirectActivity with the provider page address in the
        // "oAuthRedirectUrl" extra.
        click(a, R.id.imageButtonVK);
        Intent redirect = nextStarted(a, OAuthRedirectActivity.class);
        String page = redirect.getStringExtra("oAuthRedirectUrl");
        // The page must live on the test server under the VK provider path; the address is the
        // failure message.
        assertTrue(page, page.startsWith(server.url() + "/oauth2/vk/"));

        // the browser's part: the provider page sends it on to the callback carrying the code
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed so the provider page's Location header, which carries the
        // code, can be read; getHeaderField sends the request.
        c.setInstanceFollowRedirects(false);
        String callback = c.getHeaderField("Location");
        c.disconnect();

        // Robolectric does not start the activity itself, so one is built from the same intent the
        // login screen sent.
        OAuthRedirectActivity web = Robolectric.buildActivity(OAuthRedirectActivity.class, redirect).setup().get();
        // The WebView is read as the first child of the content root, the view the activity set as
        // its content.
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // Handing the callback address to the WebView client stands in for the page navigating
        // there; true means the client took the load over and must finish the activity with
        // RESULT_OK.
        assertTrue(Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
        assertTrue(web.isFinishing());
        ShadowActivity shadowWeb = Shadows.shadowOf(web);
        assertEquals(Activity.RESULT_OK, shadowWeb.getResultCode());

        // The same intent is passed back so Robolectric matches it to the request code the login
        // screen used, as onActivityResult would receive it.
        Shadows.shadowOf(a).receiveResult(redirect, shadowWeb.getResultCode(), shadowWeb.getResultIntent());
        Intent main = nextStarted(a, MainActivity.class);
        assertTrue(main.getBooleanExtra(MainActivity.UPDATE_POSITION_MENU, false));
        assertTrue(prefs().isAuthorizeUser());
        // getAuthViaMethod records which path signed the user in; the provider path must leave 1.
        assertEquals(1, prefs().getAuthViaMethod());
    }

    /** Job 16: a provider's refusal that carries no message shows the general error and frees the screen. */
    @Test
    public void providerRefusalWithoutMessage() {
        AuthorizationActivity a = launch(AuthorizationActivity.class);
        // The fragment sits in the platform fragment manager under its class name as tag.
        AuthorizationFragment login = (AuthorizationFragment) a.getFragmentManager()
                .findFragmentByTag(AuthorizationFragment.class.getName());
        // A null list and an empty list both count as a refusal with no message.
        for (ArrayList<String> none : Arrays.asList(null, new ArrayList<String>())) {
            // Resetting makes the latest toast the one this round produced.
            ShadowToast.reset();
            login.onOAuthError(new Error(500, none));
            assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        }
        // The error path must enable the enter button again, or the user could not retry.
        assertTrue(a.findViewById(R.id.buttonEnter).isEnabled());
    }

    /** Job 17: the form creates the user on the server, signs in and asks for the welcome. */
    @Test
    public void register() {
        RegistrationActivity a = launch(RegistrationActivity.class);
        type(a, R.id.editTextRegistrationEmail, "new@example.com");
        type(a, R.id.editTextRegistrationPassword, "newpass1");
        // Non-Latin names check that the request carries them intact to the server record.
        type(a, R.id.editTextRegistrationFirstName, "Анна");
        type(a, R.id.editTextRegistrationLastName, "Ли");
        click(a, R.id.buttonRegistrationSend);
        Intent main = nextStarted(a, MainActivity.class);
        assertTrue(main.getBooleanExtra(MainActivity.UPDATE_POSITION_MENU, false));
        // server.user reads what the server stored, so this checks the request's contents rather
        // than the app's own state.
        assertEquals("Анна", server.user("new@example.com").get("first_name").getAsString());
        assertEquals("Ли", server.user("new@example.com").get("last_name").getAsString());
        assertTrue(prefs().isAuthorizeUser());
        assertEquals("new@example.com", prefs().getUserLogin());
        // Registration, unlike plain sign-in, asks for the welcome dialog.
        assertTrue(prefs().getShowWelcomeDialogNeed());
    }

    /** Job 22: the profile's exit button drops the key and the kept state; the promo takes its place. */
    @Test
    public void signOutFromProfile() {
        signIn();
        chooseCity(2097, "Москва");
        MainActivity a = launch(MainActivity.class);
        ListView menu = a.findViewById(R.id.listview_sidemenu);
        // Side menu row 4 opens the profile; the row view is built from the adapter because
        // performItemClick needs one.
        menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, 4);
        waitUntil("profile", () -> a.findViewById(R.id.buttonExit) != null);
        // A fresh filter in the shared DataModel lets the test tell by identity whether sign-out
        // replaced it.
        EventsFilter filter = new EventsFilter();
        DataModel.get(context).setEventsFilter(filter);

        click(a, R.id.buttonExit);
        settle();
        assertEquals("", prefs().getApiKey());
        // A different object shows sign-out dropped the kept filter.
        assertNotSame(filter, DataModel.get(context).getEventsFilter());
        assertTrue(a.getFragmentManager().findFragmentById(R.id.content_frame) instanceof PromoFragment);
    }

    /** Job 23: an unconfirmed e-mail brings the reminder; "send again" reaches the server. */
    @Test
    public void confirmEmailReminderAndResend() {
        signIn();
        chooseCity(2097, "Москва");
        MainActivity a = launch(MainActivity.class);
        // MainActivity shows the reminder by itself after launch; it sits in the support fragment
        // manager under the tag "ConfirmEmailDialog".
        waitUntil("reminder", () -> a.getSupportFragmentManager().findFragmentByTag("ConfirmEmailDialog") != null);
        AppCompatDialogFragment dialog =
                (AppCompatDialogFragment) a.getSupportFragmentManager().findFragmentByTag("ConfirmEmailDialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server counts confirm requests per e-mail; exactly one means the click sent one and
        // nothing else did.
        waitUntil("request", () -> server.emailConfirmRequests(EMAIL) == 1);
        waitUntil("toast", () -> a.getString(R.string.string_success_sent_request_confirmation_email)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Job 24: a refused key is replaced by signing in again with the kept login; the user arrives. */
    @Test
    public void refusedKeySignsInAgain() {
        signIn();
        chooseCity(2097, "Москва");
        // A key the server refuses, which must send the app into signing in again with the kept
        // login.
        prefs().setApiKey("kstale");
        MainActivity a = launch(MainActivity.class);
        ListView menu = a.findViewById(R.id.listview_sidemenu);
        // The user's name only reaches side menu row 4 once the user is fetched with a working
        // key.
        waitUntil("user in the side menu",
                () -> texts(menu.getAdapter().getView(4, null, menu)).contains("Иван Петров"));
        assertTrue(prefs().isAuthorizeUser());
        assertNotEquals("kstale", prefs().getApiKey());
    }

    /** Job 24: when signing in again fails too, the login screen asks for it by hand. */
    @Test
    public void refusedKeyAndPasswordAskForManualSignIn() {
        signIn();
        chooseCity(2097, "Москва");
        prefs().setApiKey("kstale");
        // The kept password no longer matches, so signing in again is refused too.
        prefs().setUserPassword("changed");
        MainActivity a = launch(MainActivity.class);
        // MainActivity gives up and starts the login screen, flagging the changed data and naming
        // itself as the screen to return to.
        Intent auth = nextStarted(a, AuthorizationActivity.class);
        assertTrue(auth.getBooleanExtra("authorizationDataChanged", false));
        assertEquals(MainActivity.class, auth.getSerializableExtra("returnedActivityFromAuthorization"));

        // Launching with that intent delivers both extras to the login screen.
        AuthorizationActivity login = launch(AuthorizationActivity.class, auth);
        Fragment dialog = login.getSupportFragmentManager().findFragmentByTag("ManualAuthDialog");
        assertNotNull(dialog);
        assertTrue(((AppCompatDialogFragment) dialog).getDialog().isShowing());
        // The refused key is cleared rather than kept.
        assertEquals("", prefs().getApiKey());
    }

    /** With no network the provider list, a provider's token, the user and the e-mail reminder each report it. */
    @Test
    public void providerUserAndConfirmCallsReportNoNetwork() {
        signIn();
        // With the server stopped every request fails at the connection.
        server.stop();
        List<String> heard = new ArrayList<>();
        // Each callback call is recorded in heard as a string in the form the expected list below
        // shows.
        new OAuthApi(context).getProviders(recorder(ApiOAuthProvidersCallback.class, heard));
        new OAuthApi(context).getAccessToken("vk", "c1", recorder(ApiOAuthAccessTokenCallback.class, heard));
        new UserApi(context).getUser(recorder(ApiUserCallback.class, heard));
        new UserApi(context).emailConfirm(recorder(ApiUserEmailConfirm.class, heard));
        // The four replies come back in any order, hence the sort before comparing.
        waitUntil("four failures", () -> heard.size() == 4);
        Collections.sort(heard);
        // Provider calls report through onOAuthError and user calls through onError, both with
        // code 1 and the same no-network message.
        assertEquals(Arrays.asList("onError 1 [Нет сети]", "onError 1 [Нет сети]",
                "onOAuthError 1 [Нет сети]", "onOAuthError 1 [Нет сети]"), heard);
    }

    /** Job 18: the link opens the server's password page in the browser. */
    @Test
    public void forgotPasswordOpensServerPage() {
        AuthorizationActivity a = launch(AuthorizationActivity.class);
        click(a, R.id.textViewRememberPassword);
        // Taken without waiting, so the click must start the view intent at once.
        Intent view = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The address is the server base followed by the path kept in the string resource.
        assertEquals(server.url() + a.getString(R.string.remember_password_link), view.getDataString());
    }

    /** Job 19: the "server" login (any letter case) switches the server and says so, signing nobody in. */
    @Test
    public void serverLoginSwitchesServer() {
        AuthorizationActivity a = launch(AuthorizationActivity.class);
        // Clearing the override property lets getServerUrl return the app's own pick, before and
        // after the switch.
        System.clearProperty("tlum.server.url"); // only to read which host the app would pick
        String before = HttpRequestManager.getServerUrl(a);
        // Mixed case checks the match ignores letter case; the password names the server, which
        // the toast reports in capitals.
        type(a, R.id.editTextE_Mail, "Server");
        type(a, R.id.editTextPassword, "Test");
        click(a, R.id.buttonEnter);
        settle();
        assertNotEquals(before, HttpRequestManager.getServerUrl(a));
        assertEquals(a.getString(R.string.string_server_changed_to) + " TEST", ShadowToast.getTextOfLatestToast());
        // The switch signs nobody in and starts no screen.
        assertFalse(prefs().isAuthorizeUser());
        assertNull(Shadows.shadowOf(a).peekNextStartedActivity());
    }
}

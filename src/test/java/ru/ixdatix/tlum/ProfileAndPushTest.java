/*
 * Exercises the profile screen, the password change screen, and push registration and delivery
 * under Robolectric, with the test server holding the account. Profile tests sign in, open the
 * side menu's profile row and wait for the server's user to fill the form. They then type one
 * character at a time, so the phone watcher runs as on a keyboard, and save through the toolbar's
 * accept item. Results are checked on screen as errors and toasts, and on the server, which is
 * read back over plain HTTP with the stored API key. Tests on late replies hold the server's lock
 * while they rebuild or leave a screen, and they put the old fragment or callback in keep so it
 * stays reachable until the reply comes.
 */
package ru.ixdatix.tlum;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Selection;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import ru.ixdatix.tlum.activities.ChangePasswordActivity;
import ru.ixdatix.tlum.activities.CitySelectActivity;
import ru.ixdatix.tlum.activities.MainActivity;
import ru.ixdatix.tlum.activities.PushAfterTouchActivity;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiAuthCallback;
import ru.ixdatix.tlum.dialogs.SelectNewAvatarDialogFragment;
import ru.ixdatix.tlum.fragments.ProfileFragment;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.api.AuthApi;
import ru.ixdatix.tlum.services.RegistrationIntentService;
import ru.ixdatix.tlum.services.TlumGcmListenerService;
import ru.ixdatix.tlum.utils.Constants;
import ru.ixdatix.tlum.utils.PhoneNumberTextWatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 20, 21, 27 and 28 (profile, password change, push registration, push received). */
public class ProfileAndPushTest extends AppTestCase {

    /** GoogleApiAvailability as on a device with Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // SUCCESS makes the app see Play services as present. Only the push token test
            // installs this through @Config.
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the real decode of the avatar, as the README's start runs it
    public void profileEditedAndSaved() throws Exception {
        signIn();
        MainActivity main = openProfile("Иван");
        ShadowActivity shadow = shadowOf(main);
        // Each field is cleared and typed anew, so the values replace what the server's user
        // filled in.
        type(main, R.id.editTextProfileName, "Пётр");
        type(main, R.id.editTextProfileSurname, "Сидоров");
        ((Spinner) main.findViewById(R.id.spinnerGender)).setSelection(2);
        type(main, R.id.editTextProfilePhone, "79161234567");
        // The watcher groups 11 digits as +7 916 123 45 67, while the server stores the bare
        // digits.
        assertEquals("+7 916 123 45 67", text(main, R.id.editTextProfilePhone));
        // Each switch is toggled once from its loaded state. The server later shows e-mail off and
        // calendar on, with push on.
        main.findViewById(R.id.switchEmailDelivery).performClick();
        main.findViewById(R.id.switchNotificationCalendar).performClick();

        // The city button starts CitySelectActivity for a result, with nameActionResult 3. The
        // picker runs as its own activity, and its result goes back through receiveResult, as the
        // framework would deliver it.
        main.findViewById(R.id.buttonProfileCity).performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CitySelectActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(3, pick.getIntExtra("nameActionResult", 0));
        CitySelectActivity picker = launch(CitySelectActivity.class, pick);
        clickCity(picker, "Самара");
        assertTrue(picker.isFinishing());
        shadow.receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Самара", text(main, R.id.buttonProfileCity));

        main.findViewById(R.id.buttonDateBirth).performClick();
        settle();
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) main.getFragmentManager()
                .findFragmentByTag("myBirthdayDialog")).getDialog();
        // updateDate takes a zero-based month, so 2 is March. That gives .03 on the button and
        // -03- on the server.
        date.updateDate(1985, 2, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("15.03.1985", text(main, R.id.buttonDateBirth));

        // The avatar dialog is looked up under the same tag, myBirthdayDialog, as the date picker.
        // Its gallery row starts ACTION_PICK.
        main.findViewById(R.id.imageViewPhotoProfile).performClick();
        settle();
        ((DialogFragment) main.getFragmentManager().findFragmentByTag("myBirthdayDialog")).getDialog()
                .findViewById(R.id.textViewOpenGallery).performClick();
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A real 40 by 40 JPEG is written, and the resolver answers the picked URI with a cursor
        // whose DATA column holds its path, so the app gets a file it can decode.
        File photo = new File(context.getExternalFilesDir(null), "photo.jpg");
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Uri picked = Uri.parse("content://gallery.example/images/7");
        shadowOf(main.getContentResolver()).setCursor(picked, new GalleryCursor(MediaStore.Images.Media.DATA, photo.getPath()));
        // The constant was fixed when the class loaded, in a storage folder an earlier test may have had.
        new File(Constants.AVATAR_PROFILE_TEMP_FILE_PATH).getParentFile().mkdirs();
        // RESULT_OK with the URI as data, the form a gallery pick comes back in.
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

        save(main);
        // The toast comes when the save is answered, so its text tells success from refusal.
        waitUntil("save answered", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.string_success_profile_data_changed), ShadowToast.getTextOfLatestToast());
        // The stored user is read from the server to confirm each field. Gender position 2 is
        // saved as female.
        JsonObject u = server.user(EMAIL);
        assertEquals("Пётр", u.get("first_name").getAsString());
        assertEquals("Сидоров", u.get("last_name").getAsString());
        assertEquals("female", u.get("gender").getAsString());
        assertEquals("79161234567", u.get("phone").getAsString());
        assertEquals("1985-03-15", u.get("birthday").getAsString());
        assertEquals(1006, u.getAsJsonObject("city").get("id").getAsInt());
        assertEquals("Самара", u.getAsJsonObject("city").get("name").getAsString());
        JsonObject sub = u.getAsJsonObject("subscription");
        assertFalse(sub.get("email").getAsBoolean());
        assertTrue(sub.get("push").getAsBoolean());
        assertTrue(sub.get("calendar").getAsBoolean());
        // A non-empty avatar URL shows that the picked photo was uploaded with the save.
        assertFalse(u.getAsJsonObject("avatar").get("url").getAsString().isEmpty());
    }

    @Test
    public void changePassword() {
        signIn();
        MainActivity main = openProfile("Иван");
        main.findViewById(R.id.buttonChangePassword).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), intent.getComponent().getClassName());
        ChangePasswordActivity screen = launch(ChangePasswordActivity.class, intent);
        type(screen, R.id.editTextPasswordOld, PASSWORD);
        type(screen, R.id.editTextPasswordNew, "newpass7");
        type(screen, R.id.editTextPasswordNewRepeat, "newpass7");
        screen.findViewById(R.id.buttonChangePassword).performClick();
        waitUntil("password changed", screen::isFinishing);
        assertEquals(screen.getString(R.string.string_success_password_changed), ShadowToast.getTextOfLatestToast());
        // The new password is stored locally. The server accepts it, null meaning accepted, and
        // refuses the old one with its message.
        assertEquals("newpass7", prefs().getUserPassword());
        assertNull(authorize(EMAIL, "newpass7"));
        assertEquals("Неверный e-mail или пароль", authorize(EMAIL, PASSWORD));
    }

    @Test
    @Config(shadows = ShadowPlayServicesPresent.class)
    public void pushTokenSentOnceSignedIn() throws Exception {
        chooseCity(2097, "Москва");
        signIn();
        launch(MainActivity.class);
        Intent service;
        // Started services are recorded in order. The loop skips the others until
        // RegistrationIntentService.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!RegistrationIntentService.class.getName().equals(service.getComponent().getClassName()));
        // The recorded intent is run by hand: create, then startCommand, which hands the intent to
        // the service.
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().startCommand(0, 1);
        waitUntil("token sent", () -> prefs().isSentPushTokenToServer());
        // The token on the server must equal what InstanceID gives for sender 0 and scope GCM.
        assertEquals(InstanceID.getInstance(context).getToken("0", "GCM", null), server.deviceToken(EMAIL));
    }

    @Test
    public void pushReceivedTappedShowsDialog() throws Exception {
        chooseCity(2097, "Москва");
        signIn();
        // The bundle has the shape GCM delivers: a title, a largeIcon URL on the test server, and
        // a JSON data string that links news 201.
        Bundle data = new Bundle();
        data.putString("title", "Сегодня в клубе вход свободный");
        data.putString("largeIcon", server.url() + "/img/push.png");
        data.putString("data", "{\"message_type\":\"news\",\"linked_item\":{\"id\":201,\"type\":\"news\"}}");
        // onMessageReceived is called directly, with sender 0.
        Robolectric.buildService(TlumGcmListenerService.class).create().get().onMessageReceived("0", data);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is awaited rather than checked at once, because it can be posted after
        // this call returns.
        waitUntil("notification", () -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Сегодня в клубе вход свободный", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent records an activity start. The loop skips the others until
        // PushAfterTouchActivity.
        n.contentIntent.send();
        Intent tap;
        do {
            tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!PushAfterTouchActivity.class.getName().equals(tap.getComponent().getClassName()));
        // PUSH_ID in the tap intent finds the push stored in preferences, which keeps the same
        // title.
        assertEquals("Сегодня в клубе вход свободный", prefs().getPush(tap.getIntExtra(Constants.PUSH_ID, -1)).getText());
        // PushAfterTouchActivity forwards to MainActivity, which shows the push text in a dialog
        // tagged pushDialog.
        PushAfterTouchActivity touch = launch(PushAfterTouchActivity.class, tap);
        Intent next = shadowOf(touch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = launch(MainActivity.class, next);
        waitUntil("push dialog", () -> main.getSupportFragmentManager().findFragmentByTag("pushDialog") != null);
        settle();
        AppCompatDialogFragment dialog = (AppCompatDialogFragment) main.getSupportFragmentManager().findFragmentByTag("pushDialog");
        assertEquals("Сегодня в клубе вход свободный",
                ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void phoneWatcher_formatsAsTyped() {
        EditText phone = new EditText(context);
        phone.addTextChangedListener(new PhoneNumberTextWatcher());
        // Eleven digits give 16 characters, with the cursor at the end.
        typeInto(phone, "79161234567");
        assertEquals("+7 916 123 45 67", phone.getText().toString());
        assertEquals(16, phone.getSelectionEnd());
        // Input past 11 digits, and non-digits, leave the text unchanged.
        typeInto(phone, "8x");
        assertEquals("+7 916 123 45 67", phone.getText().toString());
        // Backspace just after a separator takes the digit before it.
        phone.setSelection(7);
        // The cursor at 7 is just after the space at index 6. Deleting that space also takes the 6
        // before it, the later digits shift left, and the cursor lands at 5, after 91.
        phone.getText().delete(6, 7);
        assertEquals("+7 911 234 56 7", phone.getText().toString());
        assertEquals(5, phone.getSelectionEnd());
        // A digit typed in the middle lands at the cursor and the cursor stays after it.
        phone.setSelection(3);
        // From 3, just before the 9, typing 5 gives the digits 7 5 9 1 1 2 3 4 5 6 7, reformatted
        // with the cursor at 4, right after the 5.
        typeInto(phone, "5");
        assertEquals("+7 591 123 45 67", phone.getText().toString());
        assertEquals(4, phone.getSelectionEnd());
    }

    @Test
    public void profileChecks_invalidFieldsShowErrorsAndSendNothing() throws Exception {
        // The provider's user has no e-mail, so the e-mail field starts empty.
        socialSignIn();
        MainActivity main = openProfile("Пользователь");
        // Empty name, a surname with a digit, an address with a one-word host, and a four-digit
        // phone each get their own error in one save.
        type(main, R.id.editTextProfileName, "");
        type(main, R.id.editTextProfileSurname, "Vk2");
        type(main, R.id.editTextProfileEmail, "me@host");
        type(main, R.id.editTextProfilePhone, "7916");
        save(main);
        assertEquals(main.getString(R.string.error_field_required), error(main, R.id.editTextProfileName));
        assertEquals(main.getString(R.string.error_invalid_surname), error(main, R.id.editTextProfileSurname));
        assertEquals(main.getString(R.string.error_invalid_email), error(main, R.id.editTextProfileEmail));
        assertEquals(main.getString(R.string.error_invalid_phone), error(main, R.id.editTextProfilePhone));
        // In the second round a name with a digit gets the invalid-name error, and the surname Vk
        // now passes.
        type(main, R.id.editTextProfileName, "Ivan1");
        type(main, R.id.editTextProfileSurname, "Vk");
        type(main, R.id.editTextProfileEmail, "");
        type(main, R.id.editTextProfilePhone, "");
        save(main);
        assertEquals(main.getString(R.string.error_invalid_name), error(main, R.id.editTextProfileName));
        assertNull(error(main, R.id.editTextProfileSurname));
        settle();
        // Neither save reached the server: the first name is still the original.
        assertEquals("Пользователь", serverProfile().get("first_name").getAsString());
    }

    @Test
    public void profileSave_refusedOrOffline_toastSaysWhyAndSaveStaysPossible() throws Exception {
        socialSignIn();
        MainActivity main = openProfile("Пользователь");
        // The account's own e-mail field gets the e-mail of another user, so the server refuses
        // the save.
        type(main, R.id.editTextProfileEmail, EMAIL);
        save(main);
        waitUntil("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Пользователь с таким e-mail уже зарегистрирован", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // With the server stopped, the same save gives the no-network toast. The save item still
        // responds after the refusal.
        server.stop();
        save(main);
        waitUntil("failure", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Нет сети", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordChecks() {
        signIn();
        ChangePasswordActivity screen = launch(ChangePasswordActivity.class);
        // Empty fields flag the old and new password. Three-letter ones flag both as too short.
        changePassword(screen, "", "", "");
        assertEquals(screen.getString(R.string.error_password_old_empty), error(screen, R.id.editTextPasswordOld));
        assertEquals(screen.getString(R.string.error_password_new_empty), error(screen, R.id.editTextPasswordNew));
        changePassword(screen, "abc", "abc", "abc");
        assertEquals(screen.getString(R.string.error_password_too_short), error(screen, R.id.editTextPasswordOld));
        assertEquals(screen.getString(R.string.error_password_too_short), error(screen, R.id.editTextPasswordNew));
        // A repeat that differs flags the repeat field. A new password equal to the old one flags
        // the old field.
        changePassword(screen, PASSWORD, "newpass7", "newpass8");
        assertEquals(screen.getString(R.string.error_passwords_mismatch), error(screen, R.id.editTextPasswordNewRepeat));
        changePassword(screen, PASSWORD, PASSWORD, PASSWORD);
        assertEquals(screen.getString(R.string.error_password_is_match), error(screen, R.id.editTextPasswordOld));
        settle();
        // No toast means none of the rounds above reached the server.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Past the checks, a wrong current password is the server's to refuse.
        changePassword(screen, "wrong12", "newpass7", "newpass7");
        waitUntil("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Неверный текущий пароль", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.buttonChangePassword).isEnabled());
        assertEquals(PASSWORD, prefs().getUserPassword());
        assertNull(authorize(EMAIL, PASSWORD));
    }

    /** Replies that come after the profile was rebuilt or left: the rebuilt screen asks again, the left one stays quiet. */
    @Test
    public void profileRepliesAfterRecreationOrLeaving() {
        signIn();
        chooseCity(2097, "Москва");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        synchronized (server) {
            // Row 4 opens the profile, and the screen is rebuilt inside the server's lock, so the
            // user request is answered only after the rebuild. The old fragment is kept so its
            // late reply still comes.
            menu(controller.get(), 4);
            keep.add(content(controller.get()));
            controller.recreate();
        }
        MainActivity main = controller.get();
        waitUntil("profile loaded", () -> main.findViewById(R.id.editTextProfileName) != null
                && "Иван".equals(text(main, R.id.editTextProfileName)));
        // The rebuilt screen asked again: the name is filled and the info block is visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayoutInfoProfile).getVisibility());
        type(main, R.id.editTextProfileName, "Пётр");
        synchronized (server) {
            // Save, then leave for row 1, inside the lock, so the save's reply reaches a screen
            // already left.
            save(main);
            keep.add(content(main));
            menu(main, 1);
        }
        // The server stored the name, and the settle lets the late reply run on the left fragment.
        waitUntil("saved", () -> "Пётр".equals(server.user(EMAIL).get("first_name").getAsString()));
        settle();
    }

    /** The avatar dialog with no fragment to answer only closes; a gallery answer with no file path is refused with a message. */
    @Test
    public void avatarChoiceWithoutListenerOrPath() {
        signIn();
        MainActivity main = openProfile("Иван");
        // An empty argument, with no fragment set to answer: tapping the camera row only closes
        // the dialog.
        SelectNewAvatarDialogFragment dialog = SelectNewAvatarDialogFragment.newInstance("");
        dialog.show(main.getFragmentManager(), "avatar");
        settle();
        dialog.getDialog().findViewById(R.id.textViewOpenCamera).performClick();
        settle();
        assertNull(main.getFragmentManager().findFragmentByTag("avatar"));

        // One URI answers with a cursor without a DATA column, the other with DATA null, so
        // moveToFirst fails.
        shadowOf(main.getContentResolver()).setCursor(Uri.parse("content://gallery.example/images/8"), new GalleryCursor("_id", "8"));
        shadowOf(main.getContentResolver()).setCursor(Uri.parse("content://gallery.example/images/9"),
                new GalleryCursor(MediaStore.Images.Media.DATA, null));
        for (String uri : new String[]{"content://gallery.example/images/8", "content://gallery.example/images/9"}) {
            ShadowToast.reset();
            // onActivityResult is called on the fragment directly with SELECT_PHOTO. Both answers
            // must end in the same error toast.
            content(main).onActivityResult(ProfileFragment.SELECT_PHOTO, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
            assertEquals(main.getString(R.string.error_local_photo_error_avatar), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Answers to a password change that reach a screen rebuilt meanwhile: no crash, the new screen usable, the new password kept. */
    @Test
    public void changePasswordAnsweredAfterRecreation() {
        signIn();
        ActivityController<ChangePasswordActivity> controller = Robolectric.buildActivity(ChangePasswordActivity.class).setup();
        // Two rounds, with the wrong and then the right current password. Each is answered after a
        // rebuild, and the new screen's button must stay enabled.
        for (String old : new String[]{"wrong12", PASSWORD}) {
            synchronized (server) {
                changePassword(controller.get(), old, "newpass7", "newpass7");
                keep.add(content(controller.get()));
                controller.recreate();
            }
            settle();
            assertTrue(controller.get().findViewById(R.id.buttonChangePassword).isEnabled());
        }
        // The second round's answer reaches only the old screen, yet the new password is stored.
        waitUntil("new password kept", () -> "newpass7".equals(prefs().getUserPassword()));
        settle();
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the side menu's profile position of the main screen and waits for GET /user to fill it. */
    private MainActivity openProfile(String firstName) {
        chooseCity(2097, "Москва");
        MainActivity main = launch(MainActivity.class);
        ListView menu = main.findViewById(R.id.listview_sidemenu);
        // Row 4 is the profile. The view, position and id are passed as a tap would give them.
        menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, 4);
        waitUntil("profile loaded", () -> main.findViewById(R.id.editTextProfileName) != null
                && firstName.equals(text(main, R.id.editTextProfileName)));
        // The settle after the wait lets the fill finish before the test types.
        settle();
        return main;
    }

    private static void menu(MainActivity main, int row) {
        ListView menu = main.findViewById(R.id.listview_sidemenu);
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        settle();
    }

    private static android.app.Fragment content(Activity a) {
        // Uses the framework FragmentManager, where the content frame's fragment lives.
        return a.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Signs in as the server's VK user, who has no e-mail, going the provider's steps over plain HTTP. */
    private void socialSignIn() throws Exception {
        // Follows the provider's steps: the redirect address, then the code from its Location
        // header, then a token for the code, then an API key for the token. AUTH_VIA_VK is stored
        // as the sign-in method.
        String redirect = api("/oauth2/vk/redirect").get("redirect").getAsString();
        HttpURLConnection login = (HttpURLConnection) new URL(redirect).openConnection();
        // Redirects are not followed, so the Location header that carries the code can be read.
        login.setInstanceFollowRedirects(false);
        String code = Uri.parse(login.getHeaderField("Location")).getQueryParameter("code");
        String token = api("/oauth2/vk/token?code=" + code).get("access_token").getAsString();
        prefs().setApiKey(api("/oauth2/vk/apikey?access_token=" + token).get("apikey").getAsString());
        prefs().setAuthViaMethod(Constants.AUTH_VIA_VK);
    }

    /** The signed-in user's profile as the server holds it (GET /user). */
    private JsonObject serverProfile() throws Exception {
        return api("/user").getAsJsonObject("user");
    }

    private JsonObject api(String path) throws Exception {
        // Paths go under /api/v1 with the stored key in X-Apikey. The body is read as UTF-8 and
        // must be a JSON object.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/v1" + path).openConnection();
        c.setRequestProperty("X-Apikey", prefs().getApiKey());
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static void changePassword(Activity screen, String old, String password, String repeat) {
        type(screen, R.id.editTextPasswordOld, old);
        type(screen, R.id.editTextPasswordNew, password);
        type(screen, R.id.editTextPasswordNewRepeat, repeat);
        screen.findViewById(R.id.buttonChangePassword).performClick();
    }

    private static String error(Activity a, int id) {
        // Null when the field shows no error.
        CharSequence error = ((EditText) a.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static void save(Activity main) {
        // The accept item exists only once the toolbar menu is built, hence the wait.
        waitUntil("save menu", () -> main.findViewById(R.id.action_accept) != null);
        main.findViewById(R.id.action_accept).performClick();
    }

    private static void clickCity(Activity picker, String name) {
        ListView list = picker.findViewById(android.R.id.list);
        waitUntil("cities", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Each row is made from the adapter and matched on its city name. The click uses the
        // adapter's id for that row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView city = row.findViewById(R.id.tvNameCity);
            if (city != null && name.contentEquals(city.getText())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Reached only when no row has the name.
        throw new AssertionError("no city " + name);
    }

    /** The gallery's answer for one picked image: one column of one row (no row for a null value). */
    private static class GalleryCursor extends BaseCursor {
        private final String column;
        private final String value;

        GalleryCursor(String column, String value) {
            this.column = column;
            this.value = value;
        }

        @Override
        public int getColumnIndex(String name) {
            // The only column is at index 0. Any other name gives -1.
            return column.equals(name) ? 0 : -1;
        }

        @Override
        public int getColumnIndexOrThrow(String name) {
            if (getColumnIndex(name) < 0) {
                // Same message form the framework uses for an unknown column.
                throw new IllegalArgumentException("column '" + name + "' does not exist");
            }
            return 0;
        }

        @Override
        public boolean moveToFirst() {
            // A null value counts as no row, so moveToFirst fails.
            return value != null;
        }

        @Override
        public boolean isNull(int index) {
            return value == null;
        }

        @Override
        public String getString(int index) {
            return value;
        }

        @Override
        public void close() {
        }
    }

    /** Types the text at the cursor, one character at a time, as a keyboard does. */
    private static void type(Activity a, int id, String s) {
        // Focus, then clearing, so the watcher formats from empty with the cursor at 0.
        EditText e = a.findViewById(id);
        e.requestFocus();
        e.setText("");
        typeInto(e, s);
    }

    private static void typeInto(EditText e, String s) {
        for (char c : s.toCharArray()) {
            // Each character goes at the current selection end, so where a watcher leaves the
            // cursor decides where the next character lands.
            e.getText().insert(Selection.getSelectionEnd(e.getText()), String.valueOf(c));
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Signs in through AuthApi; null when accepted, else the server's message. */
    private String authorize(String login, String password) {
        // result[0] marks that an answer came, and result[1] holds the error message. It stays
        // null on success, which is what the method returns.
        final String[] result = new String[2];
        ApiAuthCallback callback = new ApiAuthCallback() {
            @Override
            public void onAuthOk() {
                result[0] = "ok";
            }

            @Override
            public void onError(Error error) {
                result[0] = "error";
                // Only the first message of the error is kept.
                result[1] = error.getErrors().get(0);
            }
        };
        // The callback is held in keep until the test ends, so it stays reachable while the
        // request runs.
        keep.add(callback);
        new AuthApi(context).authorize(login, password, callback);
        waitUntil("sign-in answer", () -> result[0] != null);
        return result[1];
    }
}

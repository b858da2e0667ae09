/*
 * Before every test it clears the DataModel and SavePreferences singletons and starts a new
 * StubServer; after it, it stops the server. Helpers wait for network replies by pumping the
 * Robolectric main looper, sign in through AuthApi, record Api callbacks with a dynamic proxy,
 * start activities and read the text on screen. Callbacks made by the helpers go into keep so they
 * survive until the test ends.
 */
package ru.ixdatix.tlum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import ru.ixdatix.tlum.callbacks.apicallbacks.ApiAuthCallback;
import ru.ixdatix.tlum.models.DataModel;
import ru.ixdatix.tlum.models.SavePreferences;
import ru.ixdatix.tlum.models.api.AuthApi;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.stubs.server.StubServer;

import static org.junit.Assert.fail;

/**
 * Base of the app's tests: a fresh stand-in server on 127.0.0.1 for each test, the app pointed at it
 * through tlum.server.url, and the app's singletons dropped so each test starts from a new install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    public static final String EMAIL = "user@example.com";
    public static final String PASSWORD = "secret1";

    protected StubServer server;
    protected Context context;
    /** The Api classes hold their callbacks weakly: a test keeps its callbacks here. */
    protected final List<Object> keep = new ArrayList<>();

    @Before
    public void setUpApp() throws Exception {
        // Every static field typed as its own class is set to null by reflection, so instances
        // left by an earlier test are dropped.
        for (Class<?> c : new Class<?>[]{DataModel.class, SavePreferences.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        server = StubServer.start(0);
        System.setProperty("tlum.server.url", server.url());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDownApp() {
        // Clearing the property keeps one test's server address from reaching the next test.
        System.clearProperty("tlum.server.url");
        server.stop();
    }

    /** Restarts the stand-in server on a copy of its seed changed by edit. */
    protected void reseed(Consumer<JsonObject> edit) throws Exception {
        JsonObject seed;
        try (Reader r = Files.newBufferedReader(Paths.get("stubs/ru/ixdatix/tlum/stubs/server/seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        // edit changes the parsed tree in place, for example removing a key or changing a value,
        // before the tree is written to a temporary file.
        edit.accept(seed);
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        // The old server stops before the new one starts, and stubserver.seed is set only around
        // that start, so later starts use the default seed again.
        server.stop();
        System.setProperty("stubserver.seed", file.getPath());
        try {
            server = StubServer.start(0);
        } finally {
            System.clearProperty("stubserver.seed");
        }
        // The new server may listen on another port, so the app's address is set again.
        System.setProperty("tlum.server.url", server.url());
    }

    protected SavePreferences prefs() {
        return SavePreferences.get(context);
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Gives up after 15 seconds. Each round drains the main looper's queue, tests the
        // condition and sleeps 20 ms so reply threads can post.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets pending replies arrive for a while, for checks that something does not happen. */
    protected static void settle() {
        // Unlike waitUntil it never ends early: it always pumps for about 700 ms, so a callback
        // that should not fire has time to do so.
        long end = System.currentTimeMillis() + 700;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void chooseCity(int id, String name) {
        prefs().setCityId(id);
        prefs().setCityName(name);
    }

    /** Signs in through the app's own AuthApi, as the login screen does, and keeps login and password. */
    protected void signIn() {
        final boolean[] ok = {false};
        ApiAuthCallback callback = new ApiAuthCallback() {
            @Override
            public void onAuthOk() {
                ok[0] = true;
            }

            @Override
            public void onError(Error error) {
                fail("sign-in refused: " + error.getErrors());
            }
        };
        // Added to keep before the call, so the callback outlives the wait for the reply.
        keep.add(callback);
        new AuthApi(context).authorize(EMAIL, PASSWORD, callback);
        waitUntil("sign-in", () -> ok[0]);
        // Stored only after the reply, so preferences hold them only for a sign-in that succeeded.
        prefs().setUserLogin(EMAIL);
        prefs().setUserPassword(PASSWORD);
    }

    /** An Api callback of type that notes each call in heard: its method, and an Error's code and messages. */
    protected <T> T recorder(Class<T> type, List<String> heard) {
        // The proxy implements type and answers every method by adding a line to heard. Object's
        // own methods are answered directly, so equals and hashCode go by identity and toString
        // gives the simple name.
        T callback = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            Object arg = args == null ? null : args[0];
            // Example: onError with an Error of code 401 adds "onError 401 " followed by its
            // messages, while a call with no Error argument adds only the method name.
            heard.add(method.getName() + (arg instanceof Error ? " " + ((Error) arg).getCode() + " " + ((Error) arg).getErrors() : ""));
            return null;
        }));
        keep.add(callback);
        return callback;
    }

    protected static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        // setup() runs the activity through create, start, post-create, resume and visible; the
        // extra idle runs the tasks those steps posted.
        T a = Robolectric.buildActivity(activity, intent).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    protected static <T extends Activity> T launch(Class<T> activity) {
        return launch(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View v, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, because its children are not
        // visited.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped; Buttons and EditTexts are TextViews too, so their texts
        // count.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}

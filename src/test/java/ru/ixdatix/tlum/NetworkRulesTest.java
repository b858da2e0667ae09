/*
 * Checks the network layer under the sign-in screens directly, without activities: the input
 * validators, how HttpRequestManager matches a finished OkHttp Request to its pending HttpRequest,
 * and how the Api and request classes turn refusals, dead ports, HTML and empty bodies into Error
 * codes. Private members of HttpRequestManager are reached through reflection, so renaming
 * mQueueRequest or getRequestObjectAndDeletionQueue breaks replyRouting. Tests that need odd
 * server behaviour reserve a closed port or start a loopback HttpServer and repoint
 * tlum.server.url. Callbacks are added to keep before their call, and replies are awaited with
 * waitUntil before any assertion.
 */
package ru.ixdatix.tlum;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.ixdatix.tlum.callbacks.apicallbacks.ApiAuthCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiCityListCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiCityNearCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiNewsDetailCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiNewsListCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiRegisterCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiUserCallback;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiUserEmailConfirm;
import ru.ixdatix.tlum.callbacks.apicallbacks.ApiUserUpdateCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpChangePasswordCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpEventDetailCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpNewsListCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpUserCallback;
import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpUserSubscriptionCallback;
import ru.ixdatix.tlum.models.api.AuthApi;
import ru.ixdatix.tlum.models.api.CityApi;
import ru.ixdatix.tlum.models.api.NewsApi;
import ru.ixdatix.tlum.models.api.UserApi;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.Event;
import ru.ixdatix.tlum.models.dataobjects.News;
import ru.ixdatix.tlum.models.dataobjects.Subscription;
import ru.ixdatix.tlum.models.dataobjects.User;
import ru.ixdatix.tlum.models.network.AuthorizeRequest;
import ru.ixdatix.tlum.models.network.ChangePasswordRequest;
import ru.ixdatix.tlum.models.network.EventDetailRequest;
import ru.ixdatix.tlum.models.network.HttpRequest;
import ru.ixdatix.tlum.models.network.HttpRequestManager;
import ru.ixdatix.tlum.models.network.NewsListRequest;
import ru.ixdatix.tlum.models.network.UserRequest;
import ru.ixdatix.tlum.models.network.UserSubscriptionRequest;
import ru.ixdatix.tlum.utils.VerificationInputData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the sign-in jobs rest on: input checks, reply routing, error replies. */
public class NetworkRulesTest extends AppTestCase {

    @Test
    public void inputChecks() {
        for (String ok : new String[]{"a@b.cd", "first.last-x_y@mail.example.ru", "User1@Example.COM"}) {
            assertTrue(ok, VerificationInputData.isEmailValid(ok));
        }
        for (String bad : new String[]{"a@b", "a@b.c", "@b.cd", ".a@b.cd", "a@.cd", "a b@c.de", "a@b@c.de", "a:b@c.de"}) {
            assertFalse(bad, VerificationInputData.isEmailValid(bad));
        }
        // Six characters is the shortest password accepted.
        assertFalse(VerificationInputData.isPasswordValid("12345"));
        assertTrue(VerificationInputData.isPasswordValid("123456"));
        // Passwords are compared case-sensitively, so Secret1 and secret1 differ.
        assertFalse(VerificationInputData.isPasswordCompare("Secret1", "secret1"));
        // Names take Cyrillic letters including Ё, Latin letters, hyphens, spaces and the empty
        // string, but no digits, apostrophes or punctuation.
        for (String ok : new String[]{"Анна-Мария", "Ёлкин", "Jean Luc", ""}) {
            assertTrue(ok, VerificationInputData.isNameValid(ok));
        }
        for (String bad : new String[]{"Ivan2", "O'Neil", "Иван!"}) {
            assertFalse(bad, VerificationInputData.isNameValid(bad));
        }
        // Phones are exactly 11 digits beginning with 7, with no plus: 10 or 12 digits, a leading
        // 8 and a leading plus all fail.
        assertTrue(VerificationInputData.isPhoneValid("79001234567"));
        for (String bad : new String[]{"89001234567", "7900123456", "790012345678", "+7900123456"}) {
            assertFalse(bad, VerificationInputData.isPhoneValid(bad));
        }
    }

    /** A reply goes to the oldest pending request whose URL it ends with and whose method it has. */
    @Test
    public void replyRouting() throws Exception {
        HttpRequestManager manager = new HttpRequestManager(context);
        // The field is the manager's own queue list, so what the test adds to it is exactly what
        // the routing method searches.
        Field f = HttpRequestManager.class.getDeclaredField("mQueueRequest");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<HttpRequest> pending = (List<HttpRequest>) f.get(manager);
        // The routing method returns the matching pending request and removes it from the queue,
        // or returns null and leaves the queue as it was.
        Method route = HttpRequestManager.class.getDeclaredMethod("getRequestObjectAndDeletionQueue", Request.class);
        route.setAccessible(true);

        // In the checks below, requests with method 2 take POST replies and those with method 1
        // take GET replies, the Builder's default.
        HttpRequest post = pending("/user", 2), get1 = pending("/user", 1), get2 = pending("/user", 1);
        pending.add(post);
        pending.add(get1);
        pending.add(get2);
        String base = manager.getBaseUrl();
        RequestBody body = RequestBody.create(null, new byte[0]);
        // A PUT matches no pending method, so nothing is returned and all 3 requests stay queued.
        assertNull(route.invoke(manager, new Request.Builder().url(base + "/user").put(body).build()));
        assertEquals(3, pending.size());
        // Two identical GETs are answered in queue order: get1 first, then get2.
        assertSame(get1, route.invoke(manager, new Request.Builder().url(base + "/user").build()));
        assertSame(get2, route.invoke(manager, new Request.Builder().url(base + "/user").build()));
        // The reply's URL must end with the pending path; base/user/device only begins with /user,
        // so the POST still pending is not taken.
        assertNull(route.invoke(manager, new Request.Builder().url(base + "/user/device").post(body).build()));
        assertSame(post, route.invoke(manager, new Request.Builder().url(base + "/user").post(body).build()));
        assertTrue(pending.isEmpty());

        // a pending path that begins another's does not take its reply
        HttpRequest news1 = pending("/news/1", 1), news15 = pending("/news/15", 1);
        pending.add(news1);
        pending.add(news15);
        // news15 is taken even though news1 is older, because base/news/15 does not end with
        // /news/1.
        assertSame(news15, route.invoke(manager, new Request.Builder().url(base + "/news/15").build()));
        assertSame(news1, route.invoke(manager, new Request.Builder().url(base + "/news/1").build()));

        // the sign-in URL carries the user's text: it must still find its request once sent
        HttpRequest signIn = new AuthorizeRequest(EMAIL, "it's me1", null);
        // The Request is built from base plus getUrl, so OkHttp may encode characters of the
        // password, such as its space, and the match must hold for that encoded URL.
        pending.add(signIn);
        assertSame(signIn, route.invoke(manager, new Request.Builder().url(base + signIn.getUrl()).build()));
    }

    /** AuthApi: a refusal brings the server's message, no network code 1, an unreadable reply code 2. */
    @Test
    public void apiErrors() throws Exception {
        // A wrong password reaches onError with code 401 and the server's message.
        Error refused = signInError("wrong12");
        assertEquals(401, refused.getCode());
        assertEquals("Неверный e-mail или пароль", refused.getErrors().get(0));

        // A one-element array lets the anonymous callback hand back the error; onRegisterOk throws
        // so a success fails the test.
        final Error[] taken = {null};
        ApiRegisterCallback register = new ApiRegisterCallback() {
            @Override
            public void onRegisterOk() {
                throw new AssertionError("registered twice");
            }

            @Override
            public void onError(Error error) {
                taken[0] = error;
            }
        };
        keep.add(register);
        User user = new User();
        user.setEmail(EMAIL);
        // EMAIL is already registered, so registering it again must fail with the server's
        // message.
        new AuthApi(context).registration("secret2", user, register);
        waitUntil("registration error", () -> taken[0] != null);
        assertEquals("Пользователь с таким e-mail уже зарегистрирован", taken[0].getErrors().get(0));

        String host = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":";
        int closed;
        // The socket is opened and closed at once to get a port nothing listens on, so the
        // connection is refused and the error code is 1.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        System.setProperty("tlum.server.url", host + closed);
        Error offline = signInError(PASSWORD);
        assertEquals(1, offline.getCode());
        assertEquals("Нет сети", offline.getErrors().get(0));

        // A 200 reply with an HTML body cannot be read as the expected JSON, which gives code 2.
        HttpServer html = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        html.createContext("/", ex -> {
            byte[] page = "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        html.start();
        try {
            System.setProperty("tlum.server.url", host + html.getAddress().getPort());
            assertEquals(2, signInError(PASSWORD).getCode());
        } finally {
            html.stop(0);
        }
    }

    /** An empty reply to a signed-in request reaches it as unreadable (code 2). */
    @Test
    public void emptyReplyToSignedInRequest() throws Exception {
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", ex -> {
            // A length of -1 makes HttpExchange send the headers with no body at all.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        empty.start();
        try {
            System.setProperty("tlum.server.url", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + empty.getAddress().getPort());
            // The API key makes updateUser a signed-in request, the case this test covers.
            prefs().setApiKey("key");
            List<String> heard = new ArrayList<>();
            new UserApi(context).updateUser(false, new User(), null, recorder(ApiUserUpdateCallback.class, heard));
            waitUntil("update answered", () -> !heard.isEmpty());
            settle();
            // Exactly one answer, onError with code 2, proves the empty body was neither taken as
            // success nor reported twice.
            assertEquals(Arrays.asList("onError 2 [Ошибка обработки данных]"), heard);
        } finally {
            empty.stop(0);
        }
    }

    /** An empty reply is unreadable (code 2); a refusal without its list or object is a server error. */
    @Test
    public void emptyOrListlessReplies() {
        List<String> heard = new ArrayList<>();
        // One local class implements all five callback interfaces, so each request below can be
        // fed a reply by calling onSuccess directly, with no network, and all answers land in one
        // list in call order.
        class Heard implements HttpChangePasswordCallback, HttpEventDetailCallback, HttpNewsListCallback, HttpUserCallback,
                HttpUserSubscriptionCallback {
            public void onChangePasswordOk() {
                heard.add("changed");
            }

            public void onEventDetail(Event event) {
                heard.add("event");
            }

            public void onNewsList(ArrayList<News> newsList) {
                heard.add("news");
            }

            public void onUser(User user) {
                heard.add("user");
            }

            public void onSubscription(Subscription subscription) {
                heard.add("subscription");
            }

            public void onServerError(Error error) {
                heard.add(error.getCode() + " " + error.getErrors());
            }

            public void onFailure(int statusCode) {
                heard.add("failure " + statusCode);
            }
        }
        // An empty body reaches onFailure with code 2 for both the password change and the event
        // detail.
        new ChangePasswordRequest("secret1", "secret2", new Heard()).onSuccess("");
        new EventDetailRequest(1, context, new Heard()).onSuccess("");
        // A reply with code 500 and errors but no news list reaches onServerError with that code
        // and message.
        new NewsListRequest(-1, new ArrayList<>(), -1, 20, new Heard()).onSuccess("{\"code\":500,\"errors\":[\"Сбой\"]}");
        // A 401 without a user or subscription object goes to onServerError for both requests.
        new UserRequest(new Heard()).onSuccess("{\"code\":401,\"errors\":[\"Требуется авторизация\"]}");
        new UserSubscriptionRequest(new Heard()).onSuccess("{\"code\":401,\"errors\":[\"Требуется авторизация\"]}");
        assertEquals(Arrays.asList("failure 2", "failure 2", "500 [Сбой]", "401 [Требуется авторизация]", "401 [Требуется авторизация]"), heard);
    }

    /** Two calls of different kinds on one Api instance: each answer reaches the callback given with its call. */
    @Test
    public void oneApiInstanceAnswersEachCallToItsOwnCallback() {
        // Signing in first lets getUser and emailConfirm succeed.
        signIn();
        List<String> heard = new ArrayList<>();
        CityApi city = new CityApi(context);
        // Both calls go through one CityApi instance, so each answer has to find the callback
        // given with its own call.
        city.getCitiesList(recorder(ApiCityListCallback.class, heard));
        city.getNearCity(55.80, 49.10, recorder(ApiCityNearCallback.class, heard));
        AuthApi auth = new AuthApi(context);
        auth.authorize(EMAIL, "wrong12", recorder(ApiAuthCallback.class, heard));
        User user = new User();
        user.setEmail(EMAIL);
        auth.registration(PASSWORD, user, recorder(ApiRegisterCallback.class, heard));
        NewsApi news = new NewsApi(context);
        news.getNewsList(-1, null, 0, 24, recorder(ApiNewsListCallback.class, heard));
        news.getNews(202, recorder(ApiNewsDetailCallback.class, heard));
        UserApi users = new UserApi(context);
        users.getUser(recorder(ApiUserCallback.class, heard));
        users.emailConfirm(recorder(ApiUserEmailConfirm.class, heard));
        // Eight is one answer per call; the list is sorted because the answers arrive in no fixed
        // order.
        waitUntil("eight answers", () -> heard.size() == 8);
        Collections.sort(heard);
        assertEquals(Arrays.asList("onCityList", "onCityNear", "onEmailConfirmRequestOk",
                "onError 400 [Пользователь с таким e-mail уже зарегистрирован]", "onError 401 [Неверный e-mail или пароль]",
                "onNewsDetail", "onNewsList", "onUser"), heard);
    }

    /**
     * Tries to sign in as EMAIL with the given password and returns the Error passed to onError;
     * onAuthOk throws, so a successful sign-in fails the test.
     */
    private Error signInError(String password) {
        final Error[] got = {null};
        ApiAuthCallback callback = new ApiAuthCallback() {
            @Override
            public void onAuthOk() {
                throw new AssertionError("signed in");
            }

            @Override
            public void onError(Error error) {
                got[0] = error;
            }
        };
        keep.add(callback);
        new AuthApi(context).authorize(EMAIL, password, callback);
        waitUntil("sign-in error", () -> got[0] != null);
        return got[0];
    }

    /**
     * Builds a pending request that only has a URL and a method: its body is null, it is not
     * cached and it ignores replies, so routing can only decide by URL and method.
     */
    private static HttpRequest pending(final String url, final int method) {
        return new HttpRequest() {
            public String getUrl() {
                return url;
            }

            public int getMethod() {
                return method;
            }

            public RequestBody getBody() {
                return null;
            }

            public boolean isCached() {
                return false;
            }

            public void onSuccess(String response) {
            }

            public void onFailure(int errorNetwork) {
            }
        };
    }
}

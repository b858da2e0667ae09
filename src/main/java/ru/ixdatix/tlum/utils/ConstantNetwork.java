/*
 * Network constants: numeric HTTP method codes and their verb names, client-side and server error
 * codes, OAuth provider ids, server base URLs and credentials for each environment, API endpoint
 * paths, the cache lifetime and the JSON media type. getHttpMethodName converts a method code to
 * the verb string that an HTTP request needs.
 */
package ru.ixdatix.tlum.utils;

import com.squareup.okhttp.MediaType;

public class ConstantNetwork {
    /**
     * These codes are converted to verbs only by getHttpMethodName; a new code also needs a case
     * there.
     */
    final public static int HTTP_METHOD_GET = 1;
    final public static int HTTP_METHOD_POST = 2;
    final public static int HTTP_METHOD_PUT = 3;
    final public static int HTTP_METHOD_DELETE = 4;

    public static final String HTTP_METHOD_NAME_GET = "GET";
    public static final String HTTP_METHOD_NAME_POST = "POST";
    public static final String HTTP_METHOD_NAME_PUT = "PUT";
    public static final String HTTP_METHOD_NAME_DELETE = "DELETE";

    /**
     * Codes 1 and 2 are local failures, offline or unparsable response, and do not overlap the
     * HTTP status values below.
     */
    final public static int ERROR_CODE_OFFLINE = 1;
    final public static int ERROR_CODE_PARSING = 2;

    final public static int ERROR_SERVER_CODE_OK = 200;
    final public static int ERROR_SERVER_CODE_ACCESS_DENIED = 403;
    final public static int ERROR_SERVER_CODE_NOT_FOUND = 404;

    public static final String OAUTH_ID_VK = "vk";
    public static final String OAUTH_ID_FACEBOOK = "facebook";
    public static final String OAUTH_ID_ODNOKLASSNIKI = "odnoklassniki";

    public static final String SERVER_URL_DEV = "https://dev-server.example:5555";
    public static final String SERVER_URL_TEST = "http://203.0.113.10:8080";
    public static final String SERVER_URL_PROD = "https://prod-server.example";

    public static final String SERVER_LOGIN = "server";
    public static final String SERVER_PASS_DEV = "dev";
    public static final String SERVER_PASS_TEST = "test";
    public static final String SERVER_PASS_PROD = "prod";

    public static final String VERSION_API = "/api/v1";

    public static final String URL_OAUTH = "/oauth2/";
    public static final String URL_REGISTER_USER = "/user/register";
    public static final String URL_USER_EMAIL_CONFIRM_REQUEST = "/user/email-confirm-request";
    public static final String URL_USER = "/user";
    public static final String URL_CHANGE_PASSWORD_USER = "/user/password/change";
    public static final String URL_AUTHORIZE = "/apikey";

    public static final String URL_OAUTH_PROVIDERS = "/oauth2/providers";
    public static final String URL_PROMOBLOCK = "/promoblock";
    public static final String URL_EVENTS_TYPES = "/club-events/types";
    public static final String URL_TAGS_GROUPS_FOR_NEWS = "/tag/groups/for_news";

    public static final String URL_EVENTS_CALENDAR = "/calendar-club-events";
    public static final String URL_EVENT = "/club-event";
    /**
     * Derived paths resolve to "/club-event/add-to-calendar" and
     * "/club-event/remove-from-calendar", so changing URL_EVENT moves both.
     */
    public static final String URL_EVENT_ADD_TO_CALENDAR = URL_EVENT + "/add-to-calendar";
    public static final String URL_EVENT_REMOVE_FROM_CALENDAR = URL_EVENT + "/remove-from-calendar";
    public static final String URL_EVENTS = "/club-events";

    public static final String URL_NEWS = "/news";

    /**
     * Resolves to "/user/device"; the subscription path below likewise becomes
     * "/user/subscription".
     */
    public static final String URL_USER_DEVICE = URL_USER + "/device";
    public static final String URL_USER_SUBSCRIPTION = URL_USER + "/subscription";

    /**
     * 600 seconds, or ten minutes.
     */
    public static final int MAX_AGE_CACHE_RESPONSE = 600; //sec

    /**
     * OkHttp's MediaType for JSON bodies with an explicit UTF-8 charset.
     */
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * A code outside 1 to 4 matches no case and returns the empty string, for example 5 returns
     * "".
     */
    public static String getHttpMethodName(int method) {
        String name = "";
        switch (method) {
            case HTTP_METHOD_GET:
                name = HTTP_METHOD_NAME_GET;
                break;
            case HTTP_METHOD_POST:
                name = HTTP_METHOD_NAME_POST;
                break;
            case HTTP_METHOD_PUT:
                name = HTTP_METHOD_NAME_PUT;
                break;
            case HTTP_METHOD_DELETE:
                name = HTTP_METHOD_NAME_DELETE;
                break;
        }
        return name;
    }

}

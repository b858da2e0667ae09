/*
 * Application-wide constants: intent extra keys and request codes, auth and share provider codes,
 * the avatar temp file location, validation and HTML-extraction regexes, event type ids, minimum
 * field lengths and time windows. Two lookup methods map event type ids to drawable resources, and
 * any unknown type falls back to a universal icon.
 */
package ru.ixdatix.tlum.utils;

import android.os.Environment;

import java.io.File;

import ru.ixdatix.tlum.R;

public class Constants {
    /**
     * Intent extra key under which the push service passes the stored push id to
     * PushAfterTouchActivity.
     */
    public static final String PUSH_ID = "pushId";
    /**
     * The offset added to push ids for notification request codes.
     */
    public static final int PUSH_NOTIFICATION_REQUEST = 1000;

    public static final String RETURN_TAG_RESULT = "returnTagResult";

    public static final String OAUTH_CODE_DATA = "oAuthCodeData";
    public static final int OAUTH_CODE_REQUEST = 999;
    public static final String OAUTH_REDIRECT_URL = "oAuthRedirectUrl";

    public static final String AUTHORIZATION_DATA_CHANGED = "authorizationDataChanged";

    public static final int AUTH_VIA_EMAIL = 0;
    public static final int AUTH_VIA_VK = 1;
    public static final int AUTH_VIA_FACEBOOK = 2;
    public static final int AUTH_VIA_ODNOKLASSNIKI = 3;

    public static final String SHARE_TITLE = "shareTitle";
    public static final String SHARE_LINK = "shareLink";
    public static final String SHARE_IMAGE = "shareImage";
    public static final String SHARE_DESCRIPTION = "shareDescription";
    public static final String SHARE_TYPE = "shareType";

    public static final int SHARE_VK = 1;
    public static final int SHARE_FACEBOOK = 2;
    public static final int SHARE_ODNOKLASSNIKI = 3;

    public static final int LIMIT_ITEM_REQUEST = 24;

    public static final String RETURNED_ACTIVITY_FROM_AUTHORIZATION = "returnedActivityFromAuthorization";
    public static final String RETURNED_ACTIVITY_FROM_PROMO = "returnedActivityFromPromo";

    public static final int AVATAR_PROFILE_WIDTH = 500;
    public static final String AVATAR_PROFILE_TEMP_FILE_NAME = "tlum_avatar_temp.jpg";
    /**
     * Built once, when the class loads, from the external storage root.
     */
    public static final String AVATAR_PROFILE_TEMP_FILE_PATH = Environment.getExternalStorageDirectory() + File.separator + AVATAR_PROFILE_TEMP_FILE_NAME;

    public static final double COEFFICIENT_SIZE_IMAGE = 1.76;

    public static String MASK_EMAIL = "[A-Za-z0-9]{1,1}[A-Za-z0-9-_.]*\\@[A-Za-z0-9]{1,1}[A-Za-z0-9-_.]*?\\.[A-Za-z0-9]{2,}";
    /**
     * Exactly 11 digits starting with 7, which agrees with MIN_LENGTH_PHONE; trimPhoneNumber turns
     * "+7 912 345 67 89" into "79123456789" for this check.
     */
    public static String MASK_PHONE = "[7]{1,1}[0-9]{10,10}";
    /**
     * Latin letters, the Cyrillic ranges А–Я and а–я plus Ё and ё, spaces and hyphens; the "*"
     * quantifier also accepts an empty string.
     */
    public static String MASK_NAME = "[A-Za-z\u0410-\u042F\u0430-\u044F\u0401\u0451 \\-]*";
    public static String MASK_PASSWORD = "[A-Za-z0-9]*";

    /**
     * Matches a whole img tag whose src is in single or double quotes. DataProcessingUtil then
     * runs the separate src pattern on the matched tag text.
     */
    public static String MASK_HTML_TAG_IMG = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
    /**
     * Matches only double-quoted src values that contain a dot. Because ".*" is greedy, the match
     * runs to the last quote in the tag, so the caller cuts the value at the first quote.
     */
    public static String MASK_HTML_TAG_IMG_SRC = "src=\".*\\..*\"";

    public static String MASK_HTML_TAG_VIDEO = "<iframe[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
    public static String MASK_HTML_TAG_VIDEO_SRC = "src=\".*\\..*\"";

    public static String MASK_HTTP_HTTPS = "^(http|https)://";

    /**
     * Type ids 1 to 9 each have a teaser icon and an event icon below; any other value gets the
     * universal icon.
     */
    public static final int EVENT_TYPE_FESTIVAL = 1;
    public static final int EVENT_TYPE_SHOW = 2;
    public static final int EVENT_TYPE_CELEBRATE = 3;
    public static final int EVENT_TYPE_SPORT = 4;
    public static final int EVENT_TYPE_THEATRE = 5;
    public static final int EVENT_TYPE_KINO = 6;
    public static final int EVENT_TYPE_MOBILE = 7;
    public static final int EVENT_TYPE_TV = 8;
    public static final int EVENT_TYPE_GIFT = 9;

    public static final String GENDER_MALE = "male";
    public static final String GENDER_FEMALE = "female";

    public static final int MIN_LENGTH_EMAIL = 5;
    public static final int MIN_LENGTH_PASSWORD = 6;
    public static final int MIN_LENGTH_PHONE = 11;
    
    /**
     * 1000 * 60 * 30 = 1,800,000 milliseconds, well within int range. The GPS and push-token
     * windows share this value.
     */
    public static final int RANGE_DATE_30_MINUTES = 1000 * 60 * 30;
    public static final int RANGE_DATE_LAST_GPS = RANGE_DATE_30_MINUTES;
    public static final int RANGE_DATE_LAST_PUSH_TOKEN_SENT = RANGE_DATE_30_MINUTES;


    /**
     * Returns the mipmap id of the teaser icon, with ic_tizer_universal as the default for
     * unlisted types.
     */
    public static int getIcoTizerEventType(int eventType) {
        int ico;
        switch (eventType) {
            case EVENT_TYPE_FESTIVAL:
                ico = R.mipmap.ic_tizer_festival;
                break;
            case EVENT_TYPE_SHOW:
                ico = R.mipmap.ic_tizer_show;
                break;
            case EVENT_TYPE_CELEBRATE:
                ico = R.mipmap.ic_tizer_celebrate;
                break;
            case EVENT_TYPE_SPORT:
                ico = R.mipmap.ic_tizer_sport;
                break;
            case EVENT_TYPE_THEATRE:
                ico = R.mipmap.ic_tizer_theatre;
                break;
            case EVENT_TYPE_KINO:
                ico = R.mipmap.ic_tizer_kino;
                break;
            case EVENT_TYPE_MOBILE:
                ico = R.mipmap.ic_tizer_mobile;
                break;
            case EVENT_TYPE_TV:
                ico = R.mipmap.ic_tizer_tv;
                break;
            case EVENT_TYPE_GIFT:
                ico = R.mipmap.ic_tizer_gift;
                break;
            default:
                ico = R.mipmap.ic_tizer_universal;
                break;
        }
        return ico;
    }

    /**
     * Same mapping as getIcoTizerEventType but for the event-type icons, with
     * ic_event_type_universal as the default.
     */
    public static int getIcoEventType(int eventType) {
        int ico;
        switch (eventType) {
            case EVENT_TYPE_FESTIVAL:
                ico = R.mipmap.ic_event_type_festival;
                break;
            case EVENT_TYPE_SHOW:
                ico = R.mipmap.ic_event_type_show;
                break;
            case EVENT_TYPE_CELEBRATE:
                ico = R.mipmap.ic_event_type_celebrate;
                break;
            case EVENT_TYPE_SPORT:
                ico = R.mipmap.ic_event_type_sport;
                break;
            case EVENT_TYPE_THEATRE:
                ico = R.mipmap.ic_event_type_theatre;
                break;
            case EVENT_TYPE_KINO:
                ico = R.mipmap.ic_event_type_kino;
                break;
            case EVENT_TYPE_MOBILE:
                ico = R.mipmap.ic_event_type_mobile;
                break;
            case EVENT_TYPE_TV:
                ico = R.mipmap.ic_event_type_tv;
                break;
            case EVENT_TYPE_GIFT:
                ico = R.mipmap.ic_event_type_gift;
                break;
            default:
                ico = R.mipmap.ic_event_type_universal;
                break;
        }
        return ico;
    }

}

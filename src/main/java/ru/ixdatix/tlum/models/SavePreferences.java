/*
 * Persists app settings, login data and received push payloads in one private SharedPreferences
 * file named settings, behind a lazily created singleton. Each setter writes one key and calls
 * commit, which writes synchronously, so the value is stored when the call returns. Each getter
 * supplies a default that is used while its key has never been written. Push payloads are stored
 * per numeric id: setPush takes the next id from a stored counter and writes every field under
 * keys made of a prefix plus that id, and getPush reads them back with the same keys.
 */
package ru.ixdatix.tlum.models;

import android.content.Context;
import android.content.SharedPreferences;

import ru.ixdatix.tlum.models.dataobjects.Push;
import ru.ixdatix.tlum.utils.DateUtil;

public class SavePreferences {

    /**
     * All keys below live in this one file, so renaming it or any key means previously saved
     * values are no longer found.
     */
    private static final String PREFERENCE_NAME = "settings";

    private static final String SETTINGS_AUTH_VIA_METHOD = "settings.authViaMethod";
    private static final String SETTINGS_CITY_ID = "settings.cityId";
    private static final String SETTINGS_CITY_NAME = "settings.cityName";
    private static final String SETTINGS_CITY_ID_GPS = "settings.cityIdGps";
    private static final String SETTINGS_CITY_NAME_GPS = "settings.cityNameGps";
    private static final String SETTINGS_USER_LOGIN = "settings.userLogin";
    private static final String SETTINGS_USER_PASSWORD = "settings.userPassword";
    private static final String SETTINGS_API_KEY = "settings.apiKey";
    private static final String SETTINGS_OAUTH_ACCESS_TOKEN = "settings.oAuthAccessToken";
    private static final String SETTINGS_LAST_REQUEST_GPS = "settings.lastRequestGps";
    private static final String SETTINGS_SHOW_WELCOME_DIALOG_NEED = "settings.showWelcomeDialogNeed";
    private static final String SETTINGS_LAST_DATE_REMINDER_EMAIL_CONFIRMATION = "settings.lastDateReminderEmailConfirmation";
    private static final String SETTINGS_SERVER_NAME = "settings.serverName";
    private static final String SETTINGS_SHOW_NO_NETWORK_FIRST_TIME = "settings.showNoNetworkFirstTime";
    private static final String SETTINGS_IS_SENT_PUSH_TOKEN_TO_SERVER = "settings.isSentPushTokenToServer";
    private static final String SETTINGS_LAST_DATE_SENT_PUSH_TOKEN = "settings.lastDateSentPushToken";

    /**
     * The push prefixes get the push id appended when keys are built. For push 3, the text is
     * stored under settings.pushText3 and the message type under settingspushMessageType3.
     */
    private static final String SETTINGS_PUSH_TEXT = "settings.pushText";
    private static final String SETTINGS_PUSH_LARGE_ICON = "settings.pushLargeIcon";
    private static final String SETTINGS_PUSH_MESSAGE_TYPE = "settingspushMessageType";
    private static final String SETTINGS_PUSH_ITEM_ID = "settingspusItemId";
    private static final String SETTINGS_PUSH_ITEM_TYPE = "settingspusItemType";
    private static final String SETTINGS_PUSH_ID_NEED_SHOW_DIALOG = "settings.PushIdNeedShowDialog";
    private static final String SETTINGS_PUSH_ID = "settings.pushId";

    private SharedPreferences prefs;

    /**
     * Volatile so that the double-checked locking in get publishes a fully built instance.
     */
    private static volatile SavePreferences sSavePreferences;

    private SavePreferences(Context appContext) {
        prefs = appContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Built from the application context so the singleton keeps no Activity alive. If creation
     * throws, the stack trace is printed and an instance is created outside the lock.
     */
    public static SavePreferences get(Context c) {
        try {
            if (sSavePreferences == null) {
                synchronized (SavePreferences.class) {
                    if (sSavePreferences == null) {
                        sSavePreferences = new SavePreferences(c.getApplicationContext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            sSavePreferences = new SavePreferences(c.getApplicationContext());
        }
        return sSavePreferences;
    }

    /**
     * Treats the user as signed in only when a non-empty API key has been saved; the default empty
     * string gives false.
     */
    public boolean isAuthorizeUser() {
        return getApiKey().length() > 0;
    }

    public void setServerName(String serverName) {
        prefs.edit().putString(SETTINGS_SERVER_NAME, serverName).commit();
    }

    public String getServerName() {
        // Returns prod when no server name has been saved.
        return prefs.getString(SETTINGS_SERVER_NAME, "prod");
    }

    public void setCityId(int cityId) {
        prefs.edit().putInt(SETTINGS_CITY_ID, cityId).commit();
    }

    public int getCityId() {
        // Integer.MIN_VALUE is returned until a city id is stored, so callers can test for it as
        // "not set"; the GPS city id uses the same default.
        return prefs.getInt(SETTINGS_CITY_ID, Integer.MIN_VALUE);
    }

    public void setCityName(String cityName) {
        prefs.edit().putString(SETTINGS_CITY_NAME, cityName).commit();
    }

    public String getCityName() {
        return prefs.getString(SETTINGS_CITY_NAME, "");
    }

    public void setCityIdGps(int cityIdGps) {
        prefs.edit().putInt(SETTINGS_CITY_ID_GPS, cityIdGps).commit();
    }

    public int getCityIdGps() {
        return prefs.getInt(SETTINGS_CITY_ID_GPS, Integer.MIN_VALUE);
    }

    public void setCityNameGps(String cityNameGps) {
        prefs.edit().putString(SETTINGS_CITY_NAME_GPS, cityNameGps).commit();
    }

    public String getCityNameGps() {
        return prefs.getString(SETTINGS_CITY_NAME_GPS, "");
    }

    public void setUserLogin(String userLogin) {
        prefs.edit().putString(SETTINGS_USER_LOGIN, userLogin).commit();
    }

    public String getUserLogin() {
        return prefs.getString(SETTINGS_USER_LOGIN, "");
    }

    public void setUserPassword(String userPassword) {
        prefs.edit().putString(SETTINGS_USER_PASSWORD, userPassword).commit();
    }

    public String getUserPassword() {
        return prefs.getString(SETTINGS_USER_PASSWORD, "");
    }

    public void setApiKey(String apiKey) {
        prefs.edit().putString(SETTINGS_API_KEY, apiKey).commit();
    }

    public String getApiKey() {
        return prefs.getString(SETTINGS_API_KEY, "");
    }

    public void setOAuthAccessToken(String accessToken) {
        prefs.edit().putString(SETTINGS_OAUTH_ACCESS_TOKEN, accessToken).commit();
    }

    public String getOAuthAccessToken() {
        return prefs.getString(SETTINGS_OAUTH_ACCESS_TOKEN, "");
    }

    public void setLastRequestGps(long lastRequestGps) {
        prefs.edit().putLong(SETTINGS_LAST_REQUEST_GPS, lastRequestGps).commit();
    }

    public Long getLastRequestGps() {
        // Returns DateUtil.MIN_DATE until a time has been saved; the other date getters use the
        // same default, and each primitive long is boxed into Long.
        return prefs.getLong(SETTINGS_LAST_REQUEST_GPS, DateUtil.MIN_DATE);
    }

    public void setShowWelcomeDialogNeed(boolean isShow) {
        prefs.edit().putBoolean(SETTINGS_SHOW_WELCOME_DIALOG_NEED, isShow).commit();
    }

    public boolean getShowWelcomeDialogNeed() {
        return prefs.getBoolean(SETTINGS_SHOW_WELCOME_DIALOG_NEED, false);
    }

    public void setLastDateReminderEmailConfirmation(long lastMills) {
        prefs.edit().putLong(SETTINGS_LAST_DATE_REMINDER_EMAIL_CONFIRMATION, lastMills).commit();
    }

    public Long getLastDateReminderEmailConfirmation() {
        return prefs.getLong(SETTINGS_LAST_DATE_REMINDER_EMAIL_CONFIRMATION, DateUtil.MIN_DATE);
    }

    public void setShowNoNetworkFirstTime(boolean isShowNoNetworkFirstTime) {
        prefs.edit().putBoolean(SETTINGS_SHOW_NO_NETWORK_FIRST_TIME, isShowNoNetworkFirstTime).commit();
    }

    public Boolean isShowNoNetworkFirstTime() {
        // Defaults to true until a value is saved, unlike the other boolean flags here, which
        // default to false.
        return prefs.getBoolean(SETTINGS_SHOW_NO_NETWORK_FIRST_TIME, true);
    }

    public void setAuthViaMethod(int viaMethod) {
        prefs.edit().putInt(SETTINGS_AUTH_VIA_METHOD, viaMethod).commit();
    }

    public int getAuthViaMethod() {
        return prefs.getInt(SETTINGS_AUTH_VIA_METHOD, 0);
    }

    public void setSentPushTokenToServer(boolean isSentPushTokenToServer) {
        prefs.edit().putBoolean(SETTINGS_IS_SENT_PUSH_TOKEN_TO_SERVER, isSentPushTokenToServer).commit();
    }

    public Boolean isSentPushTokenToServer() {
        return prefs.getBoolean(SETTINGS_IS_SENT_PUSH_TOKEN_TO_SERVER, false);
    }

    public void setLastDateSentPushToken(long lastMills) {
        prefs.edit().putLong(SETTINGS_LAST_DATE_SENT_PUSH_TOKEN, lastMills).commit();
    }

    public Long getLastDateSentPushToken() {
        return prefs.getLong(SETTINGS_LAST_DATE_SENT_PUSH_TOKEN, DateUtil.MIN_DATE);
    }

    public void setPushIdNeedShowDialog(int id) {
        prefs.edit().putInt(SETTINGS_PUSH_ID_NEED_SHOW_DIALOG, id).commit();
    }

    public int getPushIdNeedShowDialog() {
        // Returns -1 until an id is saved; because setPush starts ids at 1, the default never
        // matches a stored push.
        return prefs.getInt(SETTINGS_PUSH_ID_NEED_SHOW_DIALOG, -1);
    }

    //Сохраняет пуш и возвращает уникальный идентификатор, по которому его можно получить
    public int setPush(Push push) {
        // The counter reads as 0 when absent, so the first stored push gets id 1, the next gets 2,
        // and so on.
        int id = prefs.getInt(SETTINGS_PUSH_ID, 0);
        id = id + 1; //Получаем уникальный идентификатор, хранимое в пользовательских настройках
        // The new counter value and all push fields go through one editor and one commit, so they
        // are written together.
        prefs.edit().putInt(SETTINGS_PUSH_ID, id)
                .putString(SETTINGS_PUSH_TEXT + id, push.getText())
                .putString(SETTINGS_PUSH_LARGE_ICON + id, push.getLargeIcon())
                .putString(SETTINGS_PUSH_MESSAGE_TYPE + id, push.getMessageType())
                .putInt(SETTINGS_PUSH_ITEM_ID + id, push.getItemId())
                .putString(SETTINGS_PUSH_ITEM_TYPE + id, push.getItemType())
                .commit();

        return id;
    }

    //Возвращает пуш по идентификатору; для несохранённых полей подставляются значения по умолчанию
    public Push getPush(int id) {
        Push tempPush = new Push();
        tempPush.setId(id);
        tempPush.setText(prefs.getString(SETTINGS_PUSH_TEXT + id, ""));
        tempPush.setLargeIcon(prefs.getString(SETTINGS_PUSH_LARGE_ICON + id, ""));
        tempPush.setMessageType(prefs.getString(SETTINGS_PUSH_MESSAGE_TYPE + id, ""));
        // A missing item id reads as -1 and missing strings read as empty, so an id that was never
        // stored still yields a Push object rather than null.
        tempPush.setItemId(prefs.getInt(SETTINGS_PUSH_ITEM_ID + id, -1));
        tempPush.setItemType(prefs.getString(SETTINGS_PUSH_ITEM_TYPE + id, ""));
        return tempPush;
    }
}

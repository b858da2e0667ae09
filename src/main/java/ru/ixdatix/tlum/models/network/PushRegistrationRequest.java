/*
 * Registers this device's push token with the server by POSTing a form that holds the token and a
 * fixed device type. Only the error fields of the reply are read, and they choose between
 * onPushRegistrationOk, onServerError and onFailure; no other data from the reply reaches the
 * callback.
 */
package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpPushRegistrationCallback;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.utils.ConstantNetwork;

public class PushRegistrationRequest implements HttpRequest {

    /**
     * Sent as the "type" field of every registration; being final, it never changes.
     */
    private final String DEVICE_TYPE = "android";

    private String mToken;
    private HttpPushRegistrationCallback mHttpPushRegistrationCallback;

    public PushRegistrationRequest(String token, HttpPushRegistrationCallback httpPushRegistrationCallback) {
        mToken = token;
        mHttpPushRegistrationCallback = httpPushRegistrationCallback;
    }

    @Override
    public String getUrl() {
        return "/user/device";
    }

    @Override
    public int getMethod() {
        return ConstantNetwork.HTTP_METHOD_POST;
    }

    @Override
    public RequestBody getBody() {
        // The body is URL-encoded, so token abc gives token=abc&type=android.
        return new FormEncodingBuilder().
                add("token", mToken).
                add("type", DEVICE_TYPE).
                build();
    }

    @Override
    public boolean isCached() {
        return false;
    }

    @Override
    public void onSuccess(String jsonStr) {
        Error error;

        // Gson throws on malformed JSON, and that case is reported as ERROR_CODE_PARSING rather
        // than as a server error.
        try {
            // Парсим ошибку
            error = new Gson().fromJson(jsonStr, Error.class);

        } catch (Exception e) {
            e.printStackTrace();

            mHttpPushRegistrationCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        // An empty body parses to null: a parse failure too.
        if (error == null) {
            mHttpPushRegistrationCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        // Если все поля успешно спарсились - вызываем onPushRegistrationOk
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            // Success carries no payload: the OK code alone is the result.
            mHttpPushRegistrationCallback.onPushRegistrationOk();
        }

        // Если произошла ошибка - вызываем onServerError
        else {
            mHttpPushRegistrationCallback.onServerError(error);
        }
    }

    @Override
    public void onFailure(int errorCode) {
        // Failures reported to this request from outside are forwarded with their code unchanged.
        mHttpPushRegistrationCallback.onFailure(errorCode);
    }
}

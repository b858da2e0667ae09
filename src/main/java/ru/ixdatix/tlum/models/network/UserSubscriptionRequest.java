package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpUserSubscriptionCallback;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.Subscription;
import ru.ixdatix.tlum.utils.ConstantNetwork;

/**
 * Reads the subscription settings. It shares its path with UserSubscriptionUpdateRequest, which
 * differs only in method code and body.
 */
public class UserSubscriptionRequest implements HttpRequest {

    private HttpUserSubscriptionCallback mHttpUserSubscriptionCallback;

    public UserSubscriptionRequest(HttpUserSubscriptionCallback httpUserSubscriptionCallback) {
        mHttpUserSubscriptionCallback = httpUserSubscriptionCallback;
    }

    @Override
    public String getUrl() {
        return "/user/subscription";
    }

    @Override
    public int getMethod() {
        return ConstantNetwork.HTTP_METHOD_GET;
    }

    @Override
    public RequestBody getBody() {
        return null;
    }

    @Override
    public boolean isCached() {
        return false;
    }

    @Override
    public void onSuccess(String jsonStr) {
        Subscription subscription;
        Error error = null;

        // The settings sit under "status", not "subscription". The error fields are read first, so
        // a server error without "status" goes to onServerError; anything else without it to
        // onFailure(2).
        try {
            // Парсим ошибку
            error = new Gson().fromJson(jsonStr, Error.class);

            // Парсим поля объекта subscription
            subscription = new Gson().fromJson(new JSONObject(jsonStr).
                    optJSONObject("status").toString(), Subscription.class);

        } catch (Exception e) {
            e.printStackTrace();

            if (error != null && error.getCode() != ConstantNetwork.ERROR_SERVER_CODE_OK) {
                mHttpUserSubscriptionCallback.onServerError(error);
            } else {
                mHttpUserSubscriptionCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            }
            return;
        }

        // Если все поля успешно спарсились - вызываем onSubscription
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            mHttpUserSubscriptionCallback.onSubscription(subscription);
        }

        // Если произошла ошибка - вызываем onServerError
        else {
            mHttpUserSubscriptionCallback.onServerError(error);
        }
    }

    @Override
    public void onFailure(int errorCode) {
        mHttpUserSubscriptionCallback.onFailure(errorCode);
    }
}

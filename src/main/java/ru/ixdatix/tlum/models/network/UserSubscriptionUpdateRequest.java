/*
 * Saves the user's subscription settings by sending the whole Subscription object as JSON with a
 * PUT. It uses the same path that UserSubscriptionRequest reads with a GET. The result comes only
 * from the error fields of the reply, which select onSubscriptionUpdateOk, onServerError or
 * onFailure.
 */
package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpUserSubscriptionUpdateCallback;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.Subscription;
import ru.ixdatix.tlum.utils.ConstantNetwork;

public class UserSubscriptionUpdateRequest implements HttpRequest {

    private Subscription mSubscription;
    private HttpUserSubscriptionUpdateCallback mHttpUserSubscriptionUpdateCallback;

    public UserSubscriptionUpdateRequest(Subscription subscription, HttpUserSubscriptionUpdateCallback httpUserSubscriptionUpdateCallback) {
        mSubscription = subscription;
        mHttpUserSubscriptionUpdateCallback = httpUserSubscriptionUpdateCallback;
    }

    @Override
    public String getUrl() {
        return "/user/subscription";
    }

    @Override
    public int getMethod() {
        // PUT rather than GET matters here, because the same path with a GET returns the current
        // settings instead of storing them.
        return ConstantNetwork.HTTP_METHOD_PUT;
    }

    @Override
    public RequestBody getBody() {
        // Every field that Gson serializes from the Subscription goes into the body, so the server
        // gets the full set of settings, not only those that changed. The body is built anew on
        // each call.
        return RequestBody.create(ConstantNetwork.MEDIA_TYPE_JSON, new Gson().toJson(mSubscription));
    }

    @Override
    public boolean isCached() {
        return false;
    }

    @Override
    public void onSuccess(String jsonStr) {
        Error error;

        // Gson throws on malformed JSON, and that case is reported as ERROR_CODE_PARSING.
        try {
            //Парсим ошибку
            error = new Gson().fromJson(jsonStr, Error.class);

        } catch (Exception e) {
            e.printStackTrace();

            mHttpUserSubscriptionUpdateCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        // An empty body parses to null: a parse failure too.
        if (error == null) {
            mHttpUserSubscriptionUpdateCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        // Если все поля успешно спарсились - вызываем onSubscriptionUpdateOk
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            // The OK code alone confirms the update; no settings are read back from the reply.
            mHttpUserSubscriptionUpdateCallback.onSubscriptionUpdateOk();
        }

        // Если произошла ошибка - вызываем onServerError
        else {
            mHttpUserSubscriptionUpdateCallback.onServerError(error);
        }
    }

    @Override
    public void onFailure(int errorCode) {
        // Failures reported to this request from outside are forwarded with their code unchanged.
        mHttpUserSubscriptionUpdateCallback.onFailure(errorCode);
    }
}

/*
 * POSTs to the email confirmation request path without any fields of its own. The reply is read
 * only for its error code, which selects onEmailConfirmRequestOk, onServerError or onFailure.
 */
package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpUserEmailConfirmCallback;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.utils.ConstantNetwork;

public class UserEmailConfirmRequest implements HttpRequest {

    private HttpUserEmailConfirmCallback mHttpUserEmailConfirmCallback;

    public UserEmailConfirmRequest(HttpUserEmailConfirmCallback httpUserEmailConfirmCallback) {
        mHttpUserEmailConfirmCallback = httpUserEmailConfirmCallback;
    }

    @Override
    public String getUrl() {
        return "/user/email-confirm-request";
    }

    @Override
    public int getMethod() {
        return ConstantNetwork.HTTP_METHOD_POST;
    }

    @Override
    public RequestBody getBody() {
        // An empty form body is returned rather than null, since OkHttp does not accept a POST
        // without a body.
        return new FormEncodingBuilder().
                build();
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
            // Парсим ошибку
            error = new Gson().fromJson(jsonStr, Error.class);

        } catch (Exception e) {
            e.printStackTrace();

            mHttpUserEmailConfirmCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        // An empty body parses to null: a parse failure too.
        if (error == null) {
            mHttpUserEmailConfirmCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        // Если все поля успешно спарсились - вызываем onEmailConfirmRequestOk
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            // Only the code decides success; the full error object is passed on only when the code
            // is not OK.
            mHttpUserEmailConfirmCallback.onEmailConfirmRequestOk();
        }

        // Если произошла ошибка - вызываем onServerError
        else {
            mHttpUserEmailConfirmCallback.onServerError(error);
        }
    }

    @Override
    public void onFailure(int errorCode) {
        // Failures reported to this request from outside are forwarded with their code unchanged.
        mHttpUserEmailConfirmCallback.onFailure(errorCode);
    }
}

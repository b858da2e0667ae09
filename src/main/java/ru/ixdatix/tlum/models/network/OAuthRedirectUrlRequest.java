/*
 * Asks the server, with a GET that has no body and is never cached, for the URL that starts an
 * OAuth2 login with the given provider. It then parses the JSON reply and hands the result to the
 * callback's onRedirectUrl, onServerError or onFailure method.
 */
package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpOAuthRedirectUrlCallback;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.utils.ConstantNetwork;

public class OAuthRedirectUrlRequest implements HttpRequest {

    private String mProviderId;
    private HttpOAuthRedirectUrlCallback mHttpOAuthRedirectUrlCallback;

    public OAuthRedirectUrlRequest(String providerId, HttpOAuthRedirectUrlCallback httpOAuthRedirectUrlCallback) {
        mProviderId = providerId;
        mHttpOAuthRedirectUrlCallback = httpOAuthRedirectUrlCallback;
    }

    @Override
    public String getUrl() {
        // The provider id goes into the path as given, with no escaping; for id p1 the path is
        // /oauth2/p1/redirect.
        return "/oauth2/" + mProviderId + "/redirect";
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
        String redirect;
        Error error;

        // The JSONObject constructor throws on text that is not a JSON object. A missing
        // "redirect" key gives an empty string instead of an exception, and that empty string
        // still reaches onRedirectUrl when the code is OK.
        try {
            // Парсим url
            redirect = new JSONObject(jsonStr).optString("redirect");

            // Парсим ошибку
            error = new Gson().fromJson(jsonStr, Error.class);

        } catch (Exception e) {
            e.printStackTrace();

            mHttpOAuthRedirectUrlCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        // Если все поля успешно спарсились - вызываем onRedirectUrl
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            mHttpOAuthRedirectUrlCallback.onRedirectUrl(redirect);
        }

        // Если произошла ошибка - вызываем onServerError
        else {
            mHttpOAuthRedirectUrlCallback.onServerError(error);
        }
    }

    @Override
    public void onFailure(int errorCode) {
        // Failures reported to this request from outside are forwarded with their code unchanged.
        mHttpOAuthRedirectUrlCallback.onFailure(errorCode);
    }
}

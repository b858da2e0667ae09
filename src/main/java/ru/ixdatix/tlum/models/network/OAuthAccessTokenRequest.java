/*
 * Exchanges an OAuth authorization code from the given provider for an access token with an
 * uncached GET. The provider goes into the path and the code into the query. onSuccess reads
 * access_token and an Error from the same body, and passes the token on only when the Error code
 * is OK.
 */
package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpOAuthAccessTokenCallback;
import ru.ixdatix.tlum.utils.ConstantNetwork;

public class OAuthAccessTokenRequest implements HttpRequest {

    private String mProviderId, mCode;
    private HttpOAuthAccessTokenCallback mHttpOAuthAccessTokenCallback;

    public OAuthAccessTokenRequest(String provider, String code,
                                   HttpOAuthAccessTokenCallback callback) {
        mProviderId = provider;
        mCode = code;
        mHttpOAuthAccessTokenCallback = callback;
    }

    @Override
    public String getUrl() {
        return "/oauth2/" + mProviderId + "/token?code=" + mCode;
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
        // false sends max-age 0, so this code exchange is never answered from a stored reply
        // without asking the server.
        return false;
    }

    @Override
    public void onSuccess(String response) {
        String accessToken;
        ru.ixdatix.tlum.models.dataobjects.Error error;
        try {
            // A missing access_token gives an empty string, not an exception. A body that is not a
            // JSON object throws here and is reported as ERROR_CODE_PARSING.
            accessToken = new JSONObject(response).optString("access_token");
            error = new Gson().fromJson(response, ru.ixdatix.tlum.models.dataobjects.Error.class);
        } catch (Exception e) {
            e.printStackTrace();
            mHttpOAuthAccessTokenCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        // With a non-OK code the token is dropped, even if the body held one.
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            mHttpOAuthAccessTokenCallback.onAccessToken(accessToken);
            return;
        } else {
            mHttpOAuthAccessTokenCallback.onServerError(error);
            return;
        }
    }

    @Override
    public void onFailure(int errorNetwork) {
        mHttpOAuthAccessTokenCallback.onFailure(errorNetwork);
    }
}

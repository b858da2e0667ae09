/*
 * Trades a provider's OAuth access token for this service's API key with an uncached GET. The
 * provider goes into the path and the token into the query. onSuccess reads apikey and an Error
 * from the same body, and hands the key on only when the Error code is OK.
 */
package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpOAuthApiKeyCallback;
import ru.ixdatix.tlum.utils.ConstantNetwork;

public class OAuthApiKeyRequest implements HttpRequest {

    private String mProviderId;
    private String mAccessToken;
    private HttpOAuthApiKeyCallback mHttpOAuthApiKeyCallback;

    public OAuthApiKeyRequest(String provider, String accessToken,
                              HttpOAuthApiKeyCallback callback) {
        mProviderId = provider;
        mAccessToken = accessToken;
        mHttpOAuthApiKeyCallback = callback;
    }

    @Override
    public String getUrl() {
        return "/oauth2/" + mProviderId + "/apikey?access_token=" + mAccessToken;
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
        // false sends max-age 0, so the key is never taken from a stored reply without asking the
        // server.
        return false;
    }

    @Override
    public void onSuccess(String response) {
        String apiKey;
        ru.ixdatix.tlum.models.dataobjects.Error error;
        try {
            // A missing apikey gives an empty string, not an exception. An empty or non-object
            // body throws here and is reported as ERROR_CODE_PARSING.
            apiKey = new JSONObject(response).optString("apikey");
            error = new Gson().fromJson(response, ru.ixdatix.tlum.models.dataobjects.Error.class);
        } catch (Exception e) {
            e.printStackTrace();
            mHttpOAuthApiKeyCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        // An empty key with an OK code still goes to onApiKey.
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            mHttpOAuthApiKeyCallback.onApiKey(apiKey);
            return;
        } else {
            mHttpOAuthApiKeyCallback.onServerError(error);
            return;
        }
    }

    @Override
    public void onFailure(int errorNetwork) {
        mHttpOAuthApiKeyCallback.onFailure(errorNetwork);
    }
}

/*
 * Loads the list of OAuth provider names with an uncached GET and hands it to the callback.
 * HttpRequestManager sends the call and passes the raw body to onSuccess, which reads it as an
 * Error and then reads its data array as strings. The Error code decides between onOAuthProviders
 * and onServerError, and any parse failure that is not a server error becomes ERROR_CODE_PARSING.
 */
package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.RequestBody;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpOAuthProvidersCallback;
import ru.ixdatix.tlum.utils.ConstantNetwork;

public class OAuthProvidersRequest implements HttpRequest {

    private HttpOAuthProvidersCallback mHttpOAuthProvidersCallback;

    public OAuthProvidersRequest(HttpOAuthProvidersCallback callback) {
        mHttpOAuthProvidersCallback = callback;
    }

    @Override
    public String getUrl() {
        return "/oauth2/providers";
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
        // false sends max-age 0, so the provider list is never taken from a stored reply without
        // asking the server.
        return false;
    }

    @Override
    public void onSuccess(String response) {
        final ArrayList<String> providers;
        ru.ixdatix.tlum.models.dataobjects.Error error = null;
        try {
            Type collectionType = new TypeToken<ArrayList<String>>() {
            }.getType();
            // The body is first read as an Error, whose code decides the outcome.
            error = new Gson().fromJson(response, ru.ixdatix.tlum.models.dataobjects.Error.class);
            // The "data" array is read as plain strings. If it is missing, toString throws on null:
            // a server error is reported as such, anything else as parsing error 2.
            providers = new Gson().fromJson(new JSONObject(response).optJSONArray("data").toString(), collectionType);
        } catch (Exception e) {
            e.printStackTrace();
            // error stays null when the first parse throws, and then the failure is reported as a
            // parse error.
            if (error != null && error.getCode() != ConstantNetwork.ERROR_SERVER_CODE_OK) {
                mHttpOAuthProvidersCallback.onServerError(error);
            } else {
                mHttpOAuthProvidersCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            }
            return;
        }

        // Reached only when both parses succeeded; with a non-OK code the parsed names are dropped
        // and only the error is reported.
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            mHttpOAuthProvidersCallback.onOAuthProviders(providers);
            return;
        } else {
            mHttpOAuthProvidersCallback.onServerError(error);
            return;
        }
    }

    @Override
    public void onFailure(int errorNetwork) {
        mHttpOAuthProvidersCallback.onFailure(errorNetwork);
    }
}

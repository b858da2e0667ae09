/*
 * Builds a GET request that sends an e-mail and password as query parameters and turns the JSON
 * reply into one of three callback outcomes. The network layer reads getUrl, getMethod, getBody
 * and isCached, then calls onSuccess with the body or onFailure with an error code. Every path
 * ends in exactly one call on the HttpAuthCallback.
 */
package ru.ixdatix.tlum.models.network;

import android.net.Uri;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpAuthCallback;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.utils.ConstantNetwork;

public class AuthorizeRequest implements HttpRequest {
    private String mEmail;
    private String mPassword;
    private HttpAuthCallback mHttpAuthCallback;

    public AuthorizeRequest(String email, String password, HttpAuthCallback httpAuthCallback) {
        mEmail = email;
        mPassword = password;
        mHttpAuthCallback = httpAuthCallback;
    }

    @Override
    public String getUrl() {
        // Uri.encode escapes reserved characters such as & and =, so they cannot split or add
        // query parameters.
        return "/apikey?email=" + Uri.encode(mEmail) + "&password=" + Uri.encode(mPassword);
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
    public void onSuccess(String response) {
        String apikey;

        try {
            // optString yields an empty string when the key is absent. A valid JSON object without
            // apikey therefore falls through to the error branch; only text that is not a JSON
            // object throws here.
            apikey = new JSONObject(response).optString("apikey");
        } catch (Exception e) {
            e.printStackTrace();
            mHttpAuthCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        if (apikey.length() > 0) {
            mHttpAuthCallback.onAuthorise(apikey);
        } else {
            // The same body is read again as an Error object so that its details reach
            // onServerError.
            Error error = new Gson().fromJson(response, Error.class);
            mHttpAuthCallback.onServerError(error);
        }
    }

    @Override
    public void onFailure(int errorCode) {
        mHttpAuthCallback.onFailure(errorCode);
    }
}

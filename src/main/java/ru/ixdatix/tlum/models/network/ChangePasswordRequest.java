/*
 * Sends the current and new password as a form-encoded POST and maps the JSON reply to a callback
 * outcome. The reply is read only as an Error object. A code equal to
 * ConstantNetwork.ERROR_SERVER_CODE_OK means success, any other code is passed on as a server
 * error, and bodies that cannot be parsed become ERROR_CODE_PARSING. Transport failures pass
 * straight to the callback's onFailure.
 */
package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpChangePasswordCallback;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.utils.ConstantNetwork;

public class ChangePasswordRequest implements HttpRequest {
    private String mCurrentPassword;
    private String mNewPassword;
    private HttpChangePasswordCallback mHttpChangePasswordCallback;

    public ChangePasswordRequest(String currentPassword, String newPassword, HttpChangePasswordCallback httpChangePasswordCallback) {
        mCurrentPassword = currentPassword;
        mNewPassword = newPassword;
        mHttpChangePasswordCallback = httpChangePasswordCallback;
    }

    @Override
    public String getUrl() {
        return "/user/password/change";
    }

    @Override
    public int getMethod() {
        return ConstantNetwork.HTTP_METHOD_POST;
    }

    @Override
    public RequestBody getBody() {
        // The values travel under the form keys current_password and new_password, and
        // FormEncodingBuilder URL-encodes them.
        return new FormEncodingBuilder()
                .add("current_password", mCurrentPassword)
                .add("new_password", mNewPassword)
                .build();
    }

    @Override
    public boolean isCached() {
        return false;
    }

    /**
     * Exactly one callback method runs per response: parse failure, success or server error.
     */
    @Override
    public void onSuccess(String response) {
        Error error;
        try {
            error = new Gson().fromJson(response, Error.class);
        } catch (Exception e) {
            e.printStackTrace();
            mHttpChangePasswordCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        // An empty body parses to null: a parse failure too.
        if (error == null) {
            mHttpChangePasswordCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        // Success is judged only by the code field of the body, not by the HTTP call having
        // completed.
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            mHttpChangePasswordCallback.onChangePasswordOk();
        } else {
            mHttpChangePasswordCallback.onServerError(error);
        }
    }

    @Override
    public void onFailure(int errorCode) {
        // Transport-level errors skip parsing and keep the error code the network layer supplied.
        mHttpChangePasswordCallback.onFailure(errorCode);
    }
}

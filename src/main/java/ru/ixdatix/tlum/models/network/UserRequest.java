package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpUserCallback;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.User;
import ru.ixdatix.tlum.utils.ConstantNetwork;

/**
 * Fetches the profile from "/user", the same path UserUpdateRequest uses with a different method
 * code.
 */
public class UserRequest implements HttpRequest {

    private HttpUserCallback mHttpUserCallback;

    public UserRequest(HttpUserCallback httpUserCallback) {
        mHttpUserCallback = httpUserCallback;
    }

    @Override
    public String getUrl() {
        return "/user";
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
        User user;
        Error error = null;

        // The error fields are read first. If "user" is then missing, toString throws: a server
        // error goes to onServerError, anything else to onFailure(2).
        try {
            // Парсим ошибку
            error = new Gson().fromJson(jsonStr, Error.class);

            // Парсим поля объекта user
            user = new Gson().fromJson(new JSONObject(jsonStr).
                    optJSONObject("user").toString(), User.class);

        } catch (Exception e) {
            e.printStackTrace();

            if (error != null && error.getCode() != ConstantNetwork.ERROR_SERVER_CODE_OK) {
                mHttpUserCallback.onServerError(error);
            } else {
                mHttpUserCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            }
            return;
        }

        // Если все поля успешно спарсились - вызываем onUser
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            mHttpUserCallback.onUser(user);
        }

        // Если произошла ошибка - вызываем onServerError
        else {
            mHttpUserCallback.onServerError(error);
        }
    }

    @Override
    public void onFailure(int errorCode) {
        mHttpUserCallback.onFailure(errorCode);
    }
}

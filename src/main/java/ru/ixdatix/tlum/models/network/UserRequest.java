package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpUserCallback;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.User;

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
        return 1;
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
        Error error;

        // "user" is read first. If it is missing, toString throws and the response goes to
        // onFailure(2), even when its error fields hold a server error.
        try {
            // Парсим поля объекта user
            user = new Gson().fromJson(new JSONObject(jsonStr).
                    optJSONObject("user").toString(), User.class);

            // Парсим ошибку
            error = new Gson().fromJson(jsonStr, Error.class);

        } catch (Exception e) {
            e.printStackTrace();

            mHttpUserCallback.onFailure(2);
            return;
        }

        // Если все поля успешно спарсились - вызываем onUser
        if (error.getCode() == 200) {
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

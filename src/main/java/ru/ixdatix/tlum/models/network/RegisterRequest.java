/*
 * Creates an account by POSTing a form built from a User and a separately passed password.
 * Optional fields are added only when they hold a usable value, and the outcome is judged from the
 * error fields of the reply alone.
 */
package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpRegisterCallback;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.User;
import ru.ixdatix.tlum.utils.ConstantNetwork;

public class RegisterRequest implements HttpRequest {

    private User mUser;
    /**
     * Kept apart from the User and used only as the password field of the form.
     */
    private String mPassword;
    private HttpRegisterCallback mHttpRegisterCallback;

    public RegisterRequest(String password, User user, HttpRegisterCallback httpRegisterCallback) {
        mPassword = password;
        mUser = user;
        mHttpRegisterCallback = httpRegisterCallback;
    }

    @Override
    public String getUrl() {
        return "/user/register";
    }

    @Override
    public int getMethod() {
        return ConstantNetwork.HTTP_METHOD_POST;
    }

    @Override
    public RequestBody getBody() {
        // The email is sent twice, as username and as email, so the username always equals the
        // email address.
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder().
                add("username", mUser.getEmail()).
                add("email", mUser.getEmail()).
                add("password", mPassword).
                add("first_name", mUser.getFirstName()).
                add("last_name", mUser.getLastName());

        // Gender is sent only when it equals male or female in any letter case, and then as given:
        // "Male" is sent as Male. An empty or different value leaves the field out.
        if (mUser.getGender().compareToIgnoreCase("male") == 0
                || mUser.getGender().compareToIgnoreCase("female") == 0) {
            formEncodingBuilder.add("gender", mUser.getGender());
        }
        // A city id of zero or below leaves the city field out of the form.
        if (mUser.getCity().getId() > 0) {
            formEncodingBuilder.add("city", String.valueOf(mUser.getCity().getId()));
        }
        // An empty phone string leaves the phone field out.
        if (mUser.getPhone().length() > 0) {
            formEncodingBuilder.add("phone", String.valueOf(mUser.getPhone()));
        }

        return formEncodingBuilder.build();
    }

    @Override
    public boolean isCached() {
        return false;
    }

    @Override
    public void onSuccess(String jsonStr) {
        Error error;

        try {
            // Парсим ошибку
            error = new Gson().fromJson(jsonStr, Error.class);

        } catch (Exception e) {
            e.printStackTrace();

            mHttpRegisterCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        // An empty body parses to null: a parse failure too.
        if (error == null) {
            mHttpRegisterCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        // Если все поля успешно спарсились - вызываем onRegister
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            // The OK code alone signals success; no user data is read from the reply.
            mHttpRegisterCallback.onRegister();
        }

        // Если произошла ошибка - вызываем onServerError
        else {
            mHttpRegisterCallback.onServerError(error);
        }
    }

    @Override
    public void onFailure(int errorCode) {
        // Failures reported to this request from outside are forwarded with their code unchanged.
        mHttpRegisterCallback.onFailure(errorCode);
    }
}

/*
 * Fetches one promo block by numeric id with a GET and reads two things from the same reply: the
 * error fields, and the object under "item". The parsed block is prepared and then handed to
 * onPromoblock. Otherwise the outcome is reported through onServerError or onFailure.
 */
package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpPromoblockCallback;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.Promoblock;
import ru.ixdatix.tlum.utils.ConstantNetwork;

public class PromoblockRequest implements HttpRequest {

    private int mId;
    private HttpPromoblockCallback mHttpPromoblockCallback;

    public PromoblockRequest(int promoblockId, HttpPromoblockCallback httpPromoblockCallback) {
        mId = promoblockId;
        mHttpPromoblockCallback = httpPromoblockCallback;
    }

    @Override
    public String getUrl() {
        // For id 15 the path is /promoblock/15; only the path is built here, with no host.
        return "/promoblock/" + mId;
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
        // This is the only request among these that returns true here, which tells the code
        // running HttpRequest objects that this reply may be cached.
        return true;
    }

    @Override
    public void onSuccess(String jsonStr) {
        Promoblock promoblock;
        Error error = null;

        // The error fields are read before "item". A response without "item" fails in toString:
        // a server error code goes to onServerError, anything else to onFailure(2).
        try {
            // Парсим ошибку
            error = new Gson().fromJson(jsonStr, Error.class);

            // Парсим поля объекта promoblock
            promoblock = new Gson().fromJson(new JSONObject(jsonStr).
                    optJSONObject("item").toString(), Promoblock.class);

        } catch (Exception e) {
            e.printStackTrace();

            // A failed parse counts as a server error only if the error fields were read and carry
            // a non-OK code. A reply that cannot be read at all, or one with an OK code but no
            // usable item, becomes ERROR_CODE_PARSING.
            if (error != null && error.getCode() != ConstantNetwork.ERROR_SERVER_CODE_OK) {
                mHttpPromoblockCallback.onServerError(error);
            } else {
                mHttpPromoblockCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            }
            return;
        }

        if (promoblock != null) {
            // This runs on the parsed block before any callback sees it, so onPromoblock always
            // receives it prepared. It also runs when the code is not OK, even though the block is
            // then dropped.
            promoblock.generatePromoblockSimple();
        }

        // Если все поля успешно спарсились - вызываем onPromoblock
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            mHttpPromoblockCallback.onPromoblock(promoblock);
        }

        // Если произошла ошибка - вызываем onServerError
        else {
            mHttpPromoblockCallback.onServerError(error);
        }
    }

    @Override
    public void onFailure(int errorCode) {
        // Failures reported to this request from outside are forwarded with their code unchanged.
        mHttpPromoblockCallback.onFailure(errorCode);
    }
}

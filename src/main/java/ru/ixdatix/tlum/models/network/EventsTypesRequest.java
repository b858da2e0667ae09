/*
 * Fetches the list of club event types and delivers it, or an error, to HttpEventsTypesCallback.
 * The request is a fixed GET with no body, and isCached returns true. onSuccess parses the reply
 * both as an Error and as an items array of EventType. Success needs both to parse and the code to
 * equal ERROR_SERVER_CODE_OK.
 */
package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.RequestBody;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpEventsTypesCallback;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.EventType;
import ru.ixdatix.tlum.utils.ConstantNetwork;

public class EventsTypesRequest implements HttpRequest {
    private HttpEventsTypesCallback mHttpEventsTypesCallback;

    public EventsTypesRequest(HttpEventsTypesCallback httpEventsTypesCallback) {
        mHttpEventsTypesCallback = httpEventsTypesCallback;
    }

    @Override
    public String getUrl() {
        return "/club-events/types";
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
        return true;
    }

    @Override
    public void onSuccess(String response) {
        ArrayList<EventType> eventsTypes;
        Error error = null;
        try {
            error = new Gson().fromJson(response, Error.class);

            Type listType = new TypeToken<ArrayList<EventType>>() {
            }.getType();
            // A missing items key makes optJSONArray return null, and toString then throws after
            // error was already parsed.
            eventsTypes = new Gson().fromJson(new JSONObject(response).optJSONArray("items").toString(), listType);
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the event list requests, a reply with the OK code but no readable items is
            // not turned into an empty list; it is reported as ERROR_CODE_PARSING, as is a body
            // that was not parsed at all. Only a non-OK code reaches onServerError.
            if (error != null && error.getCode() != ConstantNetwork.ERROR_SERVER_CODE_OK) {
                mHttpEventsTypesCallback.onServerError(error);
            } else {
                mHttpEventsTypesCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            }
            return;
        }

        // Reached only when items parsed from a JSON object body, so error is non-null here.
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            mHttpEventsTypesCallback.onEventsType(eventsTypes);
        } else {
            mHttpEventsTypesCallback.onServerError(error);
        }
    }

    @Override
    public void onFailure(int errorCode) {
        mHttpEventsTypesCallback.onFailure(errorCode);
    }
}

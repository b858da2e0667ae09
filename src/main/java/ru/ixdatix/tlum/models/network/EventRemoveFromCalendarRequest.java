/*
 * Posts the removal of event mEventId from the calendar and maps the reply to
 * HttpEventRemoveFromCalendarCallback. The id travels in the path and the body is an empty form.
 * onSuccess reads the reply only as an Error and calls onRemoveFromCalendar when its code is
 * ERROR_SERVER_CODE_OK. Unlike the add request it takes no date, so the URL depends on the id
 * alone.
 */
package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpEventRemoveFromCalendarCallback;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.utils.ConstantNetwork;

public class EventRemoveFromCalendarRequest implements HttpRequest {
    private int mEventId;
    private HttpEventRemoveFromCalendarCallback mHttpEventRemoveFromCalendarCallback;

    public EventRemoveFromCalendarRequest(int eventId, HttpEventRemoveFromCalendarCallback httpEventRemoveFromCalendarCallback) {
        mEventId = eventId;
        mHttpEventRemoveFromCalendarCallback = httpEventRemoveFromCalendarCallback;
    }

    @Override
    public String getUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("/club-event/remove-from-calendar").append("/").append(mEventId);
        return sb.toString();
    }

    @Override
    public int getMethod() {
        return ConstantNetwork.HTTP_METHOD_POST;
    }

    @Override
    public RequestBody getBody() {
        // An empty form is supplied so the POST still carries a body; nothing is sent in it.
        return new FormEncodingBuilder()
                .build();
    }

    @Override
    public boolean isCached() {
        return false;
    }

    @Override
    public void onSuccess(String response) {
        Error error;
        try {
            // Any Gson exception becomes ERROR_CODE_PARSING, the same code used below for an empty
            // body.
            error = new Gson().fromJson(response, Error.class);
        } catch (Exception e) {
            e.printStackTrace();
            mHttpEventRemoveFromCalendarCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        // An empty body parses to null: a parse failure too.
        if (error == null) {
            mHttpEventRemoveFromCalendarCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        // Success is decided by the code alone; any other code is passed on with the full Error.
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            mHttpEventRemoveFromCalendarCallback.onRemoveFromCalendar();
        } else {
            mHttpEventRemoveFromCalendarCallback.onServerError(error);
        }
    }

    @Override
    public void onFailure(int errorCode) {
        // Transport-level errors skip parsing and keep the code the network layer supplied.
        mHttpEventRemoveFromCalendarCallback.onFailure(errorCode);
    }
}

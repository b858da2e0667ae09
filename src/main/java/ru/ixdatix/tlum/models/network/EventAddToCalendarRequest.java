/*
 * Posts a request that adds event mEventId to the calendar, optionally for one day, and maps the
 * reply to HttpEventAddToCalendarCallback. getUrl puts the id in the path and, when a date was
 * given, adds that day as two query parameters; getBody is an empty form. onSuccess reads the
 * reply only as an Error and calls onAddToCalendar only when its code is ERROR_SERVER_CODE_OK.
 */
package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpEventAddToCalendarCallback;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.utils.ConstantNetwork;

public class EventAddToCalendarRequest implements HttpRequest {
    private int mEventId;
    /**
     * Milliseconds since the epoch; zero or a negative value means no day is sent and the URL ends
     * after the id.
     */
    private long mDate;
    private HttpEventAddToCalendarCallback mHttpEventAddToCalendarCallback;

    public EventAddToCalendarRequest(int eventId, long date, HttpEventAddToCalendarCallback httpEventAddToCalendarCallback) {
        mEventId = eventId;
        mDate = date;
        mHttpEventAddToCalendarCallback = httpEventAddToCalendarCallback;
    }

    @Override
    public String getUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("/club-event/add-to-calendar").append("/").append(mEventId);
        if (mDate > 0) {
            // DateTime(long) reads the instant in the device's default time zone. Year, month and
            // day are therefore the local calendar day, which is then rebuilt as that day at GMT.
            DateTime dt = new DateTime(mDate);
            DateTimeZone dtz = DateTimeZone.forTimeZone(TimeZone.getTimeZone("GMT"));
            // выставляем время на 00:00:00.001 по GMT
            DateTime dtNew = new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), 0, 0, 0, 1, dtz);
            // Both bounds get the same value. Integer division by 1000 drops the extra
            // millisecond, so an instant of N*86400000+1 ms is sent as N*86400 for both from and
            // to.
            sb
                    .append("?")
                    .append("calendar_time_from").append("=").append(dtNew.getMillis() / 1000).append("&")
                    .append("calendar_time_to").append("=").append(dtNew.getMillis() / 1000);
        }
        return sb.toString();
    }

    @Override
    public int getMethod() {
        return ConstantNetwork.HTTP_METHOD_POST;
    }

    @Override
    public RequestBody getBody() {
        // An empty form is supplied so the POST still has a body; all parameters travel in the
        // URL.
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
            // Any Gson exception here is reported as ERROR_CODE_PARSING, the same code used for an
            // empty body below.
            error = new Gson().fromJson(response, Error.class);
        } catch (Exception e) {
            e.printStackTrace();
            mHttpEventAddToCalendarCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        // An empty body parses to null: a parse failure too.
        if (error == null) {
            mHttpEventAddToCalendarCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            return;
        }

        // Only the code decides the outcome; a non-OK Error is passed on whole.
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            mHttpEventAddToCalendarCallback.onAddToCalendar();
        } else {
            mHttpEventAddToCalendarCallback.onServerError(error);
        }
    }

    @Override
    public void onFailure(int errorCode) {
        mHttpEventAddToCalendarCallback.onFailure(errorCode);
    }
}

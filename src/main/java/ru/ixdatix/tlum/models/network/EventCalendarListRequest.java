/*
 * Fetches calendar club events between two times and hands the parsed list or an error to
 * HttpEventCalendarListCallback. getUrl always sends both bounds and clamps negative ones.
 * onSuccess parses the reply twice: once as an Error for the status code and once for its items
 * array. Which callback runs depends on which of those steps succeeded. isCached returns true
 * here, while the calendar add and remove requests return false.
 */
package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.RequestBody;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpEventCalendarListCallback;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.EventCalendar;
import ru.ixdatix.tlum.utils.ConstantNetwork;

public class EventCalendarListRequest implements HttpRequest {

    /**
     * Sent as plain integers, with no unit conversion.
     */
    private int mTimeFrom;
    private int mTimeTo;
    private HttpEventCalendarListCallback mHttpEventCalendarListCallback;

    public EventCalendarListRequest(int timeFrom, int timeTo, HttpEventCalendarListCallback httpEventCalendarListCallback) {
        mTimeFrom = timeFrom;
        mTimeTo = timeTo;
        mHttpEventCalendarListCallback = httpEventCalendarListCallback;
    }

    @Override
    public String getUrl() {
        StringBuilder sb = new StringBuilder();
        sb
                .append("/calendar-club-events")
                .append("?");
        // Clamping writes back to the fields, so a negative start becomes 0 and a negative end
        // becomes 1 for this call and every later getUrl call.
        if (mTimeFrom < 0) {
            mTimeFrom = 0;
        }
        sb.append("calendar_time_from").append("=").append(mTimeFrom).append("&");
        if (mTimeTo < 0) {
            mTimeTo = 1;
        }
        sb.append("calendar_time_to").append("=").append(mTimeTo);
        return sb.toString();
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
        ArrayList<EventCalendar> eventList;
        Error error = null;
        try {
            error = new Gson().fromJson(response, Error.class);

            Type listType = new TypeToken<ArrayList<EventCalendar>>() {
            }.getType();
            // optJSONArray returns null when items is missing or is not an array. toString then
            // throws, which lands in the catch with error already parsed.
            eventList = new Gson().fromJson(new JSONObject(response).optJSONArray("items").toString(), listType);
        } catch (Exception e) {
            e.printStackTrace();
            // The branch follows how far parsing got. An error with the OK code means only items
            // failed. An error with another code is a server error. A null error means the body
            // was not read as an Error at all, for example empty text that Gson turns into null.
            if (error != null && error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
                // отдали пустой список, но это не ошибка
                mHttpEventCalendarListCallback.onEventCalendarList(new ArrayList<>());
            } else if (error != null) {
                mHttpEventCalendarListCallback.onServerError(error);
            } else {
                mHttpEventCalendarListCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            }
            return;
        }

        // Reached only when items parsed, which needs a JSON object body, so error is non-null
        // here.
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            mHttpEventCalendarListCallback.onEventCalendarList(eventList);
        } else {
            mHttpEventCalendarListCallback.onServerError(error);
        }
    }

    @Override
    public void onFailure(int errorCode) {
        mHttpEventCalendarListCallback.onFailure(errorCode);
    }
}

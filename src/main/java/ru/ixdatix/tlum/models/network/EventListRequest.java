/*
 * Builds a filtered GET for club events and hands the parsed list, or an error, to
 * HttpEventListCallback. getUrl turns the constructor's filters into query parameters and adds
 * each one only when it is set; mLastId and mLimit go out as last_id and limit. onSuccess parses
 * the body as an Error for the status code and separately as the items array. It picks the
 * callback according to which of the two steps failed.
 */
package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.RequestBody;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpEventListCallback;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.Event;
import ru.ixdatix.tlum.utils.ConstantNetwork;
import ru.ixdatix.tlum.utils.DateUtil;

public class EventListRequest implements HttpRequest {
    private boolean mIsPromo;
    private boolean mIsPrivate;
    private ArrayList<String> mTags;
    private int mEventTypeId;
    private int mCityId;
    private int mTimeFrom;
    private int mTimeTo;
    private int mLastId;
    private int mLimit;
    private HttpEventListCallback mHttpEventListCallback;

    public EventListRequest(boolean isPromo,
                            boolean isPrivate,
                            ArrayList<String> tags,
                            int eventTypeId,
                            int cityId,
                            int timeFrom,
                            int timeTo,
                            int lastId,
                            int limit,
                            HttpEventListCallback httpEventListCallback) {

        mIsPromo = isPromo;
        mIsPrivate = isPrivate;
        mTags = tags;
        mEventTypeId = eventTypeId;
        mCityId = cityId;
        mTimeFrom = timeFrom;
        mTimeTo = timeTo;
        mLastId = lastId;
        mLimit = limit;
        mHttpEventListCallback = httpEventListCallback;
    }

    @Override
    public String getUrl() {
        // Each optional parameter ends with '&', and limit is appended last without one, so the
        // query never ends in a dangling separator. For example, isPromo true, no tags, cityId 5,
        // limit 20 and everything else false or zero gives
        // /club-events?is_promo=true&city_id=5&limit=20.
        StringBuilder sb = new StringBuilder();
        sb
                .append("/club-events")
                .append("?");
        // Booleans are sent only when true, as the text "true"; false sends nothing at all rather
        // than "=false".
        if (mIsPromo) {
            sb.append("is_promo").append("=").append(mIsPromo).append("&");
        }
        if (mIsPrivate) {
            sb.append("is_private").append("=").append(mIsPrivate).append("&");
        }
        // Only the first tag is tested. If it contains "-1", every tag is ignored and the
        // time-range branch runs instead.
        if (mTags != null && mTags.size() > 0 && !mTags.get(0).contains("-1")) { // -1 --- все события
            for (int i = 0; i < mTags.size(); i++) {
                // Tag values are appended as given, without URL encoding, under the repeated key
                // tags[].
                sb.append("tags[]").append("=").append(mTags.get(i)).append("&");
            }
            // When tags are sent, mTimeFrom and mTimeTo are ignored. time_from becomes the value
            // of DateUtil.getNowDate(-1L) divided by 1000, and no time_to is sent.
            int timeFrom = (int) (DateUtil.getNowDate(-1L) / 1000);
            sb.append("time_from").append("=").append(timeFrom).append("&");
        } else {
            // Zero or negative bounds are left out rather than sent.
            if (mTimeFrom > 0) {
                sb.append("time_from").append("=").append(mTimeFrom).append("&");
            }
            if (mTimeTo > 0) {
                sb.append("time_to").append("=").append(mTimeTo).append("&");
            }
        }
        if (mEventTypeId > 0) { // 0 --- все события
            sb.append("type_id").append("=").append(mEventTypeId).append("&");
        }
        // City and last id follow the same rule as the type: each is sent only when positive, so
        // zero means no filter.
        if (mCityId > 0) {
            sb.append("city_id").append("=").append(mCityId).append("&");
        }
        if (mLastId > 0) {
            sb.append("last_id").append("=").append(mLastId).append("&");
        }
        // limit is always sent, even when it is zero or negative.
        sb.append("limit").append("=").append(mLimit);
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
        ArrayList<Event> eventList;
        Error error = null;
        try {
            error = new Gson().fromJson(response, Error.class);

            Type listType = new TypeToken<ArrayList<Event>>() {
            }.getType();
            // If items is missing, optJSONArray returns null and toString throws after error has
            // already been parsed, so the catch can still read its code.
            eventList = new Gson().fromJson(new JSONObject(response).optJSONArray("items").toString(), listType);
        } catch (Exception e) {
            e.printStackTrace();
            // After a failure, an error with the OK code means only items was unreadable. Another
            // code goes to onServerError, and a null error, such as empty text, becomes
            // ERROR_CODE_PARSING.
            if (error != null && error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
                // отдали пустой список, но это не ошибка
                mHttpEventListCallback.onEventList(new ArrayList<>());
            } else if (error != null) {
                mHttpEventListCallback.onServerError(error);
            } else {
                mHttpEventListCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            }
            return;
        }

        // Reached only when items parsed from a JSON object body, so error is non-null here.
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            mHttpEventListCallback.onEventList(eventList);
        } else {
            mHttpEventListCallback.onServerError(error);
        }
    }

    @Override
    public void onFailure(int errorCode) {
        mHttpEventListCallback.onFailure(errorCode);
    }
}

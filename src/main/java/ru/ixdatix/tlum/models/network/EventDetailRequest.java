/*
 * Loads one club event by id, strips video tags from its full text and delivers it, or an error,
 * to HttpEventDetailCallback. getUrl puts the id in the path for a GET. onSuccess reads the
 * club_event object and the status code from the same body, and if either read fails it falls back
 * to reading the body only as an Error. The Context is kept only to pass to DataProcessingUtil
 * when video links are extracted.
 */
package ru.ixdatix.tlum.models.network;

import android.content.Context;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpEventDetailCallback;
import ru.ixdatix.tlum.models.dataobjects.Error;
import ru.ixdatix.tlum.models.dataobjects.Event;
import ru.ixdatix.tlum.utils.ConstantNetwork;
import ru.ixdatix.tlum.utils.Constants;
import ru.ixdatix.tlum.utils.DataProcessingUtil;

public class EventDetailRequest implements HttpRequest {
    private int mEventId;
    private Context mContext;
    private HttpEventDetailCallback mHttpEventDetailCallback;

    public EventDetailRequest(int eventId, Context context, HttpEventDetailCallback httpEventDetailCallback) {
        mEventId = eventId;
        mContext = context;
        mHttpEventDetailCallback = httpEventDetailCallback;
    }

    @Override
    public String getUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("/club-event").append("/").append(mEventId);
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
        Event event;
        Error error;
        try {
            // A missing club_event key makes optJSONObject return null, and toString then throws,
            // which sends control to the fallback below.
            event = new Gson().fromJson(new JSONObject(response).optJSONObject("club_event").toString(), Event.class);
            error = new Gson().fromJson(response, Error.class);
        } catch (Exception e) {
            // In the fallback the reply goes to onServerError whatever its code, because the event
            // itself could not be read; a null or unparseable Error becomes ERROR_CODE_PARSING.
            Error errorResponse;
            try {
                errorResponse = new Gson().fromJson(response, Error.class);
            } catch (Exception ex) {
                ex.printStackTrace();
                mHttpEventDetailCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
                return;
            }
            // An empty body parses to null: a parse failure too.
            if (errorResponse == null) {
                mHttpEventDetailCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
                return;
            }
            mHttpEventDetailCallback.onServerError(errorResponse);
            return;
        }

        // вырезаем теги видео из полного текста, ссылки сохраняем отдельно
        if (event != null) {
            // Links must be collected before replaceAll removes the matching tags, because the
            // text they are read from is overwritten two lines later.
            event.setVideoLinksInFullText(DataProcessingUtil.getVideoLinksInString(mContext, event.getFullText()));
            String newFullText = event.getFullText();
            newFullText = newFullText.replaceAll(Constants.MASK_HTML_TAG_VIDEO, "");
            event.setFullText(newFullText);
        }

        // The event reaches onEventDetail only with the OK code; with any other code it is dropped
        // and only the Error is passed on.
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            mHttpEventDetailCallback.onEventDetail(event);
        } else {
            mHttpEventDetailCallback.onServerError(error);
        }
    }

    @Override
    public void onFailure(int errorCode) {
        mHttpEventDetailCallback.onFailure(errorCode);
    }
}

/*
 * Describes a cached GET for the news tag groups and turns the JSON reply into a list of TagGroup
 * for the callback. HttpRequestManager builds the call from getUrl, getMethod, getBody and
 * isCached, then passes the raw body to onSuccess or a network error code to onFailure. onSuccess
 * reads the same body twice, once as an Error and once for its tag_groups array, and each reply
 * ends in a single call to the callback: the list, a server error or a failure code.
 */
package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.RequestBody;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpGroupsTagsForNewsCallback;
import ru.ixdatix.tlum.models.dataobjects.TagGroup;
import ru.ixdatix.tlum.utils.ConstantNetwork;

public class GroupsTagsForNewsRequest implements HttpRequest {

    /**
     * Receives the parsed groups or the error; it is set once in the constructor and used from
     * whichever thread delivers the reply.
     */
    private HttpGroupsTagsForNewsCallback mHttpGroupsTagsForNewsCallback;

    public GroupsTagsForNewsRequest(HttpGroupsTagsForNewsCallback httpGroupsTagsCallback) {
        mHttpGroupsTagsForNewsCallback = httpGroupsTagsCallback;
    }

    @Override
    public String getUrl() {
        return "/tag/groups/for_news";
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
        // true makes HttpRequestManager send this GET with a positive max-age, so a repeated load
        // within that age can be answered from the disk cache.
        return true;
    }

    @Override
    public void onSuccess(String response) {
        ArrayList<TagGroup> tagsList;
        ru.ixdatix.tlum.models.dataobjects.Error error = null;
        try {
            Type collectionType = new TypeToken<ArrayList<TagGroup>>() {
            }.getType();
            // The body is first read as an Error. Its code, not the HTTP status, decides the
            // outcome.
            error = new Gson().fromJson(response, ru.ixdatix.tlum.models.dataobjects.Error.class);
            // If the "tag_groups" array is missing, optJSONArray returns null and toString throws,
            // so the catch reports a server error as such and anything else as parsing error 2.
            tagsList = new Gson().fromJson(new JSONObject(response).optJSONArray("tag_groups").toString(), collectionType);
        } catch (Exception e) {
            e.printStackTrace();
            if (error != null && error.getCode() != ConstantNetwork.ERROR_SERVER_CODE_OK) {
                mHttpGroupsTagsForNewsCallback.onServerError(error);
            } else {
                mHttpGroupsTagsForNewsCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            }
            return;
        }

        // Reached only when both parses succeeded. A body that holds a tag_groups array but a
        // non-OK code still goes to onServerError, and the parsed list is dropped.
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            mHttpGroupsTagsForNewsCallback.onGroupsTagsForNewsDetail(tagsList);
            return;
        } else {
            mHttpGroupsTagsForNewsCallback.onServerError(error);
            return;
        }
    }

    @Override
    public void onFailure(int errorNetwork) {
        mHttpGroupsTagsForNewsCallback.onFailure(errorNetwork);
    }
}

/*
 * Builds a paged, cached GET for news filtered by a tag group or by tags, and parses the items
 * array of the reply into News objects. getUrl builds the query string from the values given to
 * the constructor. onSuccess reads the body once as an Error and once for its items, then reports
 * either the list or the error.
 */
package ru.ixdatix.tlum.models.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.RequestBody;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpNewsListCallback;
import ru.ixdatix.tlum.models.dataobjects.News;
import ru.ixdatix.tlum.utils.ConstantNetwork;

public class NewsListRequest implements HttpRequest {

    private int mTagGroupId;
    private ArrayList<String> mTags;
    private int mLastId, mLimit;
    private HttpNewsListCallback mHttpNewsListCallback;

    public NewsListRequest(int tagGroupId, ArrayList<String> tags, int lastId, int limit,
                           HttpNewsListCallback httpCallback) {

        mTagGroupId = tagGroupId;
        mTags = tags;
        mLastId = lastId;
        mLimit = limit;
        mHttpNewsListCallback = httpCallback;
    }

    @Override
    public String getUrl() {
        // Every parameter ends with an ampersand and limit always comes last, so the URL never
        // ends in one. E.g. group -1, tags [a, "", b], lastId 40 and limit 20 give
        // /news?tags[]=a&tags[]=b&last_id=40&limit=20.
        StringBuilder url = new StringBuilder();
        url.append("/news").append("?");

        // A group id of 0 or more wins, and the tags are then ignored even if given; a negative id
        // selects tag filtering.
        if (mTagGroupId >= 0) {
            url.append("tag_group_id=").append(mTagGroupId).append("&");
        } else if (mTags != null && mTags.size() > 0) {
            for (int i = 0; i < mTags.size(); i++) {
                // Empty tag strings are skipped; a null entry would throw here.
                if (mTags.get(i).length() > 0) {
                    url.append("tags[]=").append(mTags.get(i)).append("&");
                }
            }
        }
        // A negative lastId leaves out last_id, so the first page is requested.
        if (mLastId >= 0) {
            url.append("last_id=").append(mLastId).append("&");
        }
        url.append("limit=").append(mLimit);
        return url.toString();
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
        ArrayList<News> newsList;
        ru.ixdatix.tlum.models.dataobjects.Error error = null;
        try {
            Type collectionType = new TypeToken<ArrayList<News>>() {
            }.getType();
            error = new Gson().fromJson(response, ru.ixdatix.tlum.models.dataobjects.Error.class);
            // If "items" is missing, toString throws on null: a server error is reported as such,
            // anything else as parsing error 2.
            newsList = new Gson().fromJson(new JSONObject(response).optJSONArray("items").toString(), collectionType);
        } catch (Exception e) {
            e.printStackTrace();
            if (error != null && error.getCode() != ConstantNetwork.ERROR_SERVER_CODE_OK) {
                mHttpNewsListCallback.onServerError(error);
            } else {
                mHttpNewsListCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
            }
            return;
        }

        // Reached only when both parses succeeded; with a non-OK code the parsed list is dropped.
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            mHttpNewsListCallback.onNewsList(newsList);
            return;
        } else {
            mHttpNewsListCallback.onServerError(error);
            return;
        }
    }

    @Override
    public void onFailure(int errorNetwork) {
        mHttpNewsListCallback.onFailure(errorNetwork);
    }
}

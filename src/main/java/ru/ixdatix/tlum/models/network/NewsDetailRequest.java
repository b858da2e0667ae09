/*
 * Fetches one news item by id with a cached GET and prepares it for display before handing it to
 * the callback. Once the news object parses, its video links are taken from the full text and
 * stored on the object, and then every match of MASK_HTML_TAG_VIDEO is removed from the text. The
 * Context is kept only for that link extraction. The same body is also read as an Error, whose
 * code decides between onNewsDetail and onServerError.
 */
package ru.ixdatix.tlum.models.network;

import android.content.Context;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;

import ru.ixdatix.tlum.callbacks.httpcallbacks.HttpNewsDetailCallback;
import ru.ixdatix.tlum.models.dataobjects.News;
import ru.ixdatix.tlum.utils.ConstantNetwork;
import ru.ixdatix.tlum.utils.Constants;
import ru.ixdatix.tlum.utils.DataProcessingUtil;

public class NewsDetailRequest implements HttpRequest {

    private int mNewsId;
    private Context mContext;
    private HttpNewsDetailCallback mHttpNewsDetailCallback;

    public NewsDetailRequest(int newsId, Context context, HttpNewsDetailCallback httpNewsDetailCallback) {
        mNewsId = newsId;
        mContext = context;
        mHttpNewsDetailCallback = httpNewsDetailCallback;
    }

    @Override
    public String getUrl() {
        // E.g. id 17 gives /news/17, which HttpRequestManager later matches as the suffix of the
        // sent URL.
        return "/news/" + mNewsId;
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
        News news;
        ru.ixdatix.tlum.models.dataobjects.Error error;
        try {
            // If "news" is missing or fails to parse, the catch reads the body as an Error and
            // reports a server error. Parsing error 2 is reported only when that also fails or
            // the body is empty.
            news = new Gson().fromJson(new JSONObject(response).optJSONObject("news").toString(), News.class);
            // If this parse throws, the catch repeats it, fails again and reports
            // ERROR_CODE_PARSING.
            error = new Gson().fromJson(response, ru.ixdatix.tlum.models.dataobjects.Error.class);
        } catch (Exception e) {
            try {
                error = new Gson().fromJson(response, ru.ixdatix.tlum.models.dataobjects.Error.class);
            } catch (Exception e1) {
                e1.printStackTrace();
                mHttpNewsDetailCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
                return;
            }
            // An empty body parses to null: a parse failure too.
            if (error == null) {
                mHttpNewsDetailCallback.onFailure(ConstantNetwork.ERROR_CODE_PARSING);
                return;
            }
            mHttpNewsDetailCallback.onServerError(error);
            return;
        }

        if (news != null) {
            // The links are collected before the video tags are removed, because the removal would
            // lose them.
            news.setVideoLinksInFullText(DataProcessingUtil.getVideoLinksInString(mContext, news.getFullText())); // saved links with videos
            String fullText = news.getFullText();
            fullText = fullText.replaceAll(Constants.MASK_HTML_TAG_VIDEO, ""); // deleted all <video>
            news.setFullText(fullText);
        }

        // The text is prepared even when the code is not OK; in that case the news is dropped and
        // only the error is reported.
        if (error.getCode() == ConstantNetwork.ERROR_SERVER_CODE_OK) {
            mHttpNewsDetailCallback.onNewsDetail(news);
            return;
        } else {
            mHttpNewsDetailCallback.onServerError(error);
            return;
        }
    }

    @Override
    public void onFailure(int errorNetwork) {
        mHttpNewsDetailCallback.onFailure(errorNetwork);
    }
}

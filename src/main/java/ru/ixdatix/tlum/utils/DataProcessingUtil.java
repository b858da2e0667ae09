/*
 * String helpers: phone normalising, extracting image and YouTube links from HTML with the regexes
 * in Constants, URL scheme and host handling, the count-dependent word ending for an event count,
 * and resource strings filled with the current server URL. Relative image links are made absolute
 * with HttpRequestManager's server URL for the given context.
 */
package ru.ixdatix.tlum.utils;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ixdatix.tlum.R;
import ru.ixdatix.tlum.models.dataobjects.Video;
import ru.ixdatix.tlum.models.network.HttpRequestManager;

public class DataProcessingUtil {
    public static String trimPhoneNumber(String numberPhone) {
        // Removes every space and plus sign, for example "+7 912 345" becomes "7912345"; a null
        // input throws.
        return numberPhone.replace(" ", "").replace("+", "");
    }

    /**
     * For each img tag, the src match loses its "src=\"" prefix and is cut at the first quote. A
     * value without a scheme is prefixed with the server URL, so "/upload/a.jpg" becomes server
     * URL + "/upload/a.jpg". Tags with single-quoted src are skipped.
     */
    public static ArrayList<String> getImageLinksInString(Context context, String stringHtml) {
        ArrayList<String> imageLinks = new ArrayList<String>();
        Pattern pattern = Pattern.compile(Constants.MASK_HTML_TAG_IMG);
        Pattern patternSrc = Pattern.compile(Constants.MASK_HTML_TAG_IMG_SRC);
        Matcher matcher = pattern.matcher(stringHtml);
        Matcher matcherSrc;
        String strSrc;
        int index;
        while (matcher.find()) {
            matcherSrc = patternSrc.matcher(matcher.group());
            if (matcherSrc.find()) {
                strSrc = matcherSrc.group().replaceFirst("src=\"", "");
                index = strSrc.indexOf("\"");
                strSrc = strSrc.substring(0, index);
                Matcher matcherHttp = Pattern.compile(Constants.MASK_HTTP_HTTPS).matcher(strSrc);
                if (!matcherHttp.find()) {
                    strSrc = HttpRequestManager.getServerUrl(context) + strSrc;
                }
                imageLinks.add(strSrc);
            }
        }
        return imageLinks;
    }

    public static ArrayList<Video> getVideoLinksInString(Context context, String stringHtml) {
        ArrayList<Video> videoLinks = new ArrayList<Video>();
        Pattern pattern = Pattern.compile(Constants.MASK_HTML_TAG_VIDEO);
        Pattern patternSrc = Pattern.compile(Constants.MASK_HTML_TAG_VIDEO_SRC);
        Matcher matcher = pattern.matcher(stringHtml);
        Matcher matcherSrc;
        String strSrc;
        int index;
        while (matcher.find()) {
            matcherSrc = patternSrc.matcher(matcher.group());
            if (matcherSrc.find()) {
                strSrc = matcherSrc.group().replaceFirst("src=\"", "");
                index = strSrc.indexOf("\"");
                strSrc = strSrc.substring(0, index);
                index = strSrc.indexOf("youtube.com");
                if (index >= 0) {
                    strSrc = "https://www." + strSrc.substring(index, strSrc.length());

                    String videoPreview = "";
                    String videoID = "";
                    try {
                        // The id is the last path segment; if the URL cannot be parsed, the Video
                        // is still added with an empty id and an empty preview.
                        final URL url = new URL(strSrc);
                        videoID = url.getPath();
                        videoID = videoID.substring(videoID.lastIndexOf("/") + 1, videoID.length());
                        videoPreview = "http://img.youtube.com/vi/" + videoID + "/hqdefault.jpg";
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    videoLinks.add(new Video(videoID, strSrc, videoPreview));
                } else {
                    // The first iframe whose src lacks "youtube.com" ends the scan, so iframes
                    // after it are not returned.
                    break;
                }

            }
        }
        return videoLinks;
    }

    public static String getCorrectUrl(String url) {
        String strURL = url;
        Matcher matcherHttp = Pattern.compile(Constants.MASK_HTTP_HTTPS).matcher(strURL);
        if (!matcherHttp.find()) {
            strURL = "http://" + strURL;
        }
        return strURL;
    }

    public static String getDomain(String url) {
        String domain = url;
        try {
            final URL decodedUrl = new URL(url);
            domain = decodedUrl.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return domain;
    }

    public static String getCountEvents(int count, Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(count).append(" ").append(context.getResources().getString(R.string.event_string));
        // The ending depends on the last two digits. Values 5 to 20 take ending_1, so 11 and 12 do
        // too; otherwise a last digit of 1 takes ending_2 (21), 2 to 4 takes ending_3 (23), and
        // every other value takes ending_1 (25, 100).
        if (((count % 100) >= 5) && ((count % 100) <= 20)) {
            sb.append(context.getResources().getString(R.string.ending_1));
        } else {
            if ((count % 10) == 1) {
                sb.append(context.getResources().getString(R.string.ending_2));
            } else if (((count % 10) >= 2) && ((count % 10) <= 4)) {
                sb.append(context.getResources().getString(R.string.ending_3));
            } else {
                sb.append(context.getResources().getString(R.string.ending_1));
            }
        }
        return sb.toString();
    }

    public static String getHttpHeadTlum(Context context) {
        // http_head_tlum is a format string whose single argument is the server URL for this
        // context.
        return context.getResources().getString(R.string.http_head_tlum, HttpRequestManager.getServerUrl(context));
    }

    public static String getCustomStyleHttpPage(Context context) {
        return context.getResources().getString(R.string.custom_style_http_page);
    }

}

/*
 * A news item built by Gson from JSON, with two keys renamed by @SerializedName, plus a
 * client-side list of videos. It implements Parcelable so a whole item, image and videos included,
 * can be passed to another screen. writeToParcel and the private Parcel constructor must keep the
 * same field order.
 */
package ru.ixdatix.tlum.models.dataobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class News implements Parcelable {
    private int id;
    private String title;
    private String preview;
    @SerializedName("full_text")
    private String fullText;
    private Image image;
    private String url;
    private String copyrights;
    /**
     * The constructor leaves this at 0, so a JSON object without time_published gives 0.
     */
    @SerializedName("time_published")
    private int timePublished;

    /**
     * Not in the JSON: filled from the YouTube frames found in the full text.
     */
    private ArrayList<Video> videoLinksInFullText;

    /**
     * Every object field is a non-null empty value. Gson uses this constructor, so keys missing
     * from the JSON keep these values.
     */
    public News() {
        // The id stays -1 when the JSON has no id key.
        id = -1;
        title = "";
        preview = "";
        fullText = "";
        image = new Image();
        url = "";
        copyrights = "";
        videoLinksInFullText = new ArrayList<>();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPreview() {
        return preview;
    }

    public String getFullText() {
        return fullText;
    }

    public void setFullText(String fullText) {
        this.fullText = fullText;
    }

    public Image getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public String getCopyrights() {
        return copyrights;
    }

    public int getTimePublished() {
        return timePublished;
    }

    public ArrayList<Video> getVideoLinksInFullText() {
        return videoLinksInFullText;
    }

    public void setVideoLinksInFullText(ArrayList<Video> videoLinksInFullText) {
        this.videoLinksInFullText = videoLinksInFullText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.getId());
        dest.writeString(this.getTitle());
        dest.writeString(this.getPreview());
        dest.writeString(this.getFullText());
        dest.writeParcelable(this.getImage(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeString(this.getUrl());
        dest.writeString(this.getCopyrights());
        dest.writeInt(this.getTimePublished());
        // writeTypedList writes the list size and each Video through its own writeToParcel without
        // class names, so the reader must know the element type.
        dest.writeTypedList(this.getVideoLinksInFullText());
    }

    private News(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.preview = in.readString();
        this.fullText = in.readString();
        this.image = in.readParcelable(Image.class.getClassLoader());
        this.url = in.readString();
        this.copyrights = in.readString();
        this.timePublished = in.readInt();

        // readTypedList fills a list it is given, so a new list is made first; Video.CREATOR
        // rebuilds each element in the order written.
        this.videoLinksInFullText = new ArrayList<>();
        in.readTypedList(videoLinksInFullText, Video.CREATOR);
    }

    public static final Creator<News> CREATOR = new Creator<News>() {
        @Override
        public News createFromParcel(Parcel source) {
            return new News(source);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };
}

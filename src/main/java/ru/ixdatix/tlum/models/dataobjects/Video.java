/*
 * An immutable record of a YouTube video: its id, a URL to open it and a URL of its preview
 * picture, all set by the single public constructor. It crosses a Parcel as three strings, which
 * is how News carries its list of videos.
 */
package ru.ixdatix.tlum.models.dataobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A YouTube video found in an HTML text. It is made by the client, not read from JSON.
 */
public class Video implements Parcelable {
    private String youtubeId;
    private String videoUrl;
    private String previewUrl;

    public Video(String youtubeId, String videoUrl, String previewUrl) {
        this.youtubeId = youtubeId;
        this.videoUrl = videoUrl;
        this.previewUrl = previewUrl;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readTypedList in News calls the Creator below, so this order must match the private
        // constructor: id, then video URL, then preview URL.
        dest.writeString(this.getYoutubeId());
        dest.writeString(this.getVideoUrl());
        dest.writeString(this.getPreviewUrl());
    }

    private Video(Parcel in) {
        this.youtubeId = in.readString();
        this.videoUrl = in.readString();
        this.previewUrl = in.readString();
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel source) {
            return new Video(source);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}

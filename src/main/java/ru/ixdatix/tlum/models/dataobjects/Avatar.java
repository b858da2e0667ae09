/*
 * A Parcelable holder for two strings that start empty and have only getters, so in the shown code
 * they change only through the parcel constructor.
 */
package ru.ixdatix.tlum.models.dataobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The "avatar" object of a User: {"id", "url"}.
 */
public class Avatar implements Parcelable {
    private String id;
    private String url;

    public Avatar() {
        id = "";
        url = "";
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the parcel constructor: id first, then url.
        dest.writeString(this.getId());
        dest.writeString(this.getUrl());
    }

    private Avatar(Parcel in) {
        this.id = in.readString();
        this.url = in.readString();
    }

    public static final Creator<Avatar> CREATOR = new Creator<Avatar>() {
        @Override
        public Avatar createFromParcel(Parcel source) {
            return new Avatar(source);
        }

        @Override
        public Avatar[] newArray(int size) {
            return new Avatar[size];
        }
    };
}

/*
 * Wraps the source URL of a picture. It defaults to the empty string and crosses a Parcel as that
 * one string.
 */
package ru.ixdatix.tlum.models.dataobjects;

import android.os.Parcel;
import android.os.Parcelable;

public class Image implements Parcelable {
    private String src;

    public Image() {
        src = "";
    }

    public String getSrc() {
        return src;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay paired with the private constructor below, which reads back exactly this one
        // string.
        dest.writeString(this.getSrc());
    }

    private Image(Parcel in) {
        this.src = in.readString();
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel source) {
            return new Image(source);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}

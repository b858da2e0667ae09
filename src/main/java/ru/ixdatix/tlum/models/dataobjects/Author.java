/*
 * A Parcelable with no state. writeToParcel writes nothing and the parcel constructor reads
 * nothing, so any Author comes back from a parcel as a new empty object.
 */
package ru.ixdatix.tlum.models.dataobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The "author" object of an Event. No caller reads any of its fields, so none are kept and the
 * parcel holds nothing.
 */
public class Author implements Parcelable {

    public Author() {
    }

    @Override
    public int describeContents() {
        // Nothing in the parcel needs special handling, so 0 is returned.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    private Author(Parcel in) {
    }

    public static final Creator<Author> CREATOR = new Creator<Author>() {
        @Override
        public Author createFromParcel(Parcel source) {
            return new Author(source);
        }

        @Override
        public Author[] newArray(int size) {
            return new Author[size];
        }
    };
}

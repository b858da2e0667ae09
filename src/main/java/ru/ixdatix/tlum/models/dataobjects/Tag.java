/*
 * A tag with an int id and a name, passed between components as a Parcelable. It has no setters,
 * so its public constructor only makes the id -1 entry.
 */
package ru.ixdatix.tlum.models.dataobjects;

import android.os.Parcel;
import android.os.Parcelable;

public class Tag implements Parcelable {
    private int id;
    private String name;

    /**
     * id -1 stands for "no tag (all events)".
     */
    public Tag() {
        id = -1;
        name = "";
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the private constructor below: id, then name.
        dest.writeInt(this.getId());
        dest.writeString(this.getName());
    }

    private Tag(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel source) {
            return new Tag(source);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
}

/*
 * A small Parcelable value of an event type, an int id and a name, that can travel in an Intent or
 * in saved state. writeToParcel and the private Parcel constructor carry the two fields in the
 * same order.
 */
package ru.ixdatix.tlum.models.dataobjects;

import android.os.Parcel;
import android.os.Parcelable;

public class EventType implements Parcelable {
    private int id;
    private String name;

    /**
     * id -1 stands for "all event types".
     */
    public EventType() {
        id = -1;
        name = "";
    }

    public EventType(int id, String name) {
        this.id = id;
        this.name = name;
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
        // The private constructor reads id and then name, so any field added here must be added
        // there in the same place.
        dest.writeInt(this.getId());
        dest.writeString(this.getName());
    }

    private EventType(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    public static final Creator<EventType> CREATOR = new Creator<EventType>() {
        @Override
        public EventType createFromParcel(Parcel source) {
            return new EventType(source);
        }

        @Override
        public EventType[] newArray(int size) {
            return new EventType[size];
        }
    };
}

/*
 * An Event that also carries calendar_time_from and calendar_time_to from JSON. It keeps both
 * values through Parcel round trips by appending two ints after everything Event writes.
 */
package ru.ixdatix.tlum.models.dataobjects;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

public class EventCalendar extends Event {
    @SerializedName("calendar_time_from")
    private int calendarTimeFrom;
    @SerializedName("calendar_time_to")
    private int calendarTimeTo;

    public EventCalendar() {
        super();
    }

    public int getCalendarTimeFrom() {
        return calendarTimeFrom;
    }

    public void setCalendarTimeFrom(int calendarTimeFrom) {
        this.calendarTimeFrom = calendarTimeFrom;
    }

    public int getCalendarTimeTo() {
        return calendarTimeTo;
    }

    public void setCalendarTimeTo(int calendarTimeTo) {
        this.calendarTimeTo = calendarTimeTo;
    }

    /**
     * Event's block is written first, then the two ints. The Parcel constructor depends on this
     * order, letting super(in) consume Event's fields before it reads the calendar values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.getCalendarTimeFrom());
        dest.writeInt(this.getCalendarTimeTo());
    }

    public EventCalendar(Parcel in) {
        super(in);
        this.setCalendarTimeFrom(in.readInt());
        this.setCalendarTimeTo(in.readInt());
    }

    /**
     * Builds EventCalendar instances, so the two trailing ints are read after the Event fields.
     */
    public static final Creator<EventCalendar> CREATOR = new Creator<EventCalendar>() {
        @Override
        public EventCalendar createFromParcel(Parcel source) {
            return new EventCalendar(source);
        }

        @Override
        public EventCalendar[] newArray(int size) {
            return new EventCalendar[size];
        }
    };
}

/*
 * Holds a list filter made of the active date button, a from/by time window and an event type, and
 * passes it between components as a Parcelable. The default constructor selects DATE_BUTTON_TODAY
 * and derives a one-day window from DateUtil.getNowDate(-1). The four-argument constructor stores
 * its values without checking them. writeToParcel and the private Parcel constructor share one
 * field order: button id, from, by, event type.
 */
package ru.ixdatix.tlum.models.dataobjects;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ixdatix.tlum.utils.DateUtil;

public class EventsFilter implements Parcelable {
    private int dateButtonId;
    private int dateFrom;
    private int dateBy;
    private EventType eventType;

    /**
     * Values meant for dateButtonId; nothing in this class checks that a stored id is one of these
     * four.
     */
    public static final int DATE_BUTTON_TODAY = 1;
    public static final int DATE_BUTTON_TOMORROW = 2;
    public static final int DATE_BUTTON_WEEKEND = 3;
    public static final int DATE_BUTTON_OTHER_DAYS = 4;

    public EventsFilter() {
        dateButtonId = DATE_BUTTON_TODAY;
        // The DateUtil value is divided by 1000 for dateFrom. For dateBy, 86,399,999 is added
        // before dividing, one day minus one in the same unit. For example, 1,000,000,000,000
        // gives dateFrom 1,000,000,000 and dateBy 1,000,086,399, the last second of a 24-hour
        // span.
        dateFrom = (int) (DateUtil.getNowDate(-1) / 1000);
        dateBy   = (int) ((DateUtil.getNowDate(-1) + 24 * 3600 * 1000 - 1) / 1000);
        eventType = new EventType();
    }

    public EventsFilter(int dateButtonId, int dateFrom, int dateBy, EventType eventType) {
        this.dateButtonId = dateButtonId;
        this.dateFrom = dateFrom;
        this.dateBy = dateBy;
        this.eventType = eventType;
    }

    public int getDateButtonId() {
        return dateButtonId;
    }

    public void setDateButtonId(int dateButtonId) {
        this.dateButtonId = dateButtonId;
    }

    public int getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(int dateFrom) {
        this.dateFrom = dateFrom;
    }

    public int getDateBy() {
        return dateBy;
    }

    public void setDateBy(int dateBy) {
        this.dateBy = dateBy;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.getDateButtonId());
        dest.writeInt(this.getDateFrom());
        dest.writeInt(this.getDateBy());
        dest.writeParcelable(this.getEventType(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    /**
     * Reads the four values in writeToParcel's order; it is private, so parceled instances come
     * back only through CREATOR.
     */
    private EventsFilter(Parcel in) {
        this.setDateButtonId(in.readInt());
        this.setDateFrom(in.readInt());
        this.setDateBy(in.readInt());
        this.setEventType(in.readParcelable(EventType.class.getClassLoader()));
    }

    public static final Creator<EventsFilter> CREATOR = new Creator<EventsFilter>() {
        @Override
        public EventsFilter createFromParcel(Parcel source) {
            return new EventsFilter(source);
        }

        @Override
        public EventsFilter[] newArray(int size) {
            return new EventsFilter[size];
        }
    };
}

/*
 * Three on/off choices, push, email and calendar, all false when new. Besides being sent as JSON,
 * it is a Parcelable, so the User that holds it can be parcelled along with it.
 */
package ru.ixdatix.tlum.models.dataobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Gson writes this class as the body of the subscription update, so the field names are the
 * JSON keys.
 */
public class Subscription implements Parcelable {
    private boolean push;
    private boolean email;
    private boolean calendar;

    public Subscription() {
        push = false;
        email = false;
        calendar = false;
    }

    public boolean isPush() {
        return push;
    }

    public void setPush(boolean push) {
        this.push = push;
    }

    public boolean isEmail() {
        return email;
    }

    public void setEmail(boolean email) {
        this.email = email;
    }

    public boolean isCalendar() {
        return calendar;
    }

    public void setCalendar(boolean calendar) {
        this.calendar = calendar;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag goes as one byte, 1 for true and 0 for false, in the order push, email,
        // calendar.
        dest.writeByte((byte) (this.isPush() ? 1 : 0));
        dest.writeByte((byte) (this.isEmail() ? 1 : 0));
        dest.writeByte((byte) (this.isCalendar() ? 1 : 0));
    }

    private Subscription(Parcel in) {
        // Any non-zero byte reads as true; the three reads must follow the write order or the
        // flags would swap.
        this.setPush(in.readByte() != 0);
        this.setEmail(in.readByte() != 0);
        this.setCalendar(in.readByte() != 0);
    }

    public static final Creator<Subscription> CREATOR = new Creator<Subscription>() {
        @Override
        public Subscription createFromParcel(Parcel source) {
            return new Subscription(source);
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };
}

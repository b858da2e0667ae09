/*
 * Holds a link target and an optional Image, and passes both through a Parcel so the pair can be
 * handed between screens.
 */
package ru.ixdatix.tlum.models.dataobjects;

import android.os.Parcel;
import android.os.Parcelable;

public class Link implements Parcelable {
    private String href;
    /**
     * Left null by the constructor. A null image means the link has no sponsor logo, and the event
     * screen shows only links whose image is not null.
     */
    private Image image;

    public Link() {
        href = "";
        image = null;
    }

    public String getHref() {
        return href;
    }

    public Image getImage() {
        return image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getHref());
        // writeParcelable writes a null image as a null marker, so it comes back as null and the
        // no-logo case survives the trip.
        dest.writeParcelable(this.getImage(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    private Link(Parcel in) {
        this.href = in.readString();
        // The Image class loader lets the Parcel find the class by the name stored with it; the
        // read order matches writeToParcel.
        this.image = in.readParcelable(Image.class.getClassLoader());
    }

    public static final Creator<Link> CREATOR = new Creator<Link>() {
        @Override
        public Link createFromParcel(Parcel source) {
            return new Link(source);
        }

        @Override
        public Link[] newArray(int size) {
            return new Link[size];
        }
    };
}

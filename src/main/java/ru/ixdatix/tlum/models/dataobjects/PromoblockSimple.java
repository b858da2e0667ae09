/*
 * A single carousel slide: a kind code, the id of the item it points to, an image URL, a from/to
 * pair of ints and a Link. It is built in code with the full constructor and moved between
 * components as a Parcelable, with the nested Link and Image.
 */
package ru.ixdatix.tlum.models.dataobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One item of the promo carousel, made by Promoblock from a news item (type 0) or an event
 * (type 1). It is not read from JSON.
 */
public class PromoblockSimple implements Parcelable {
    private int type;
    private int id;
    private String imgUrl;
    /**
     * The no-argument constructor leaves dateFrom and dateTo at 0. Its link is an empty Link whose
     * image is null.
     */
    private int dateFrom;
    private int dateTo;
    private Link link;

    /**
     * type -1 is neither news nor event, so the carousel gives it no click handler.
     */
    public PromoblockSimple() {
        type = -1;
        id = -1;
        imgUrl = "";
        link = new Link();
    }

    public PromoblockSimple(int type, int id, String imgUrl, int dateFrom, int dateTo, Link link) {
        this.type = type;
        this.id = id;
        this.imgUrl = imgUrl;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.link = link;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getDateFrom() {
        return dateFrom;
    }

    public int getDateTo() {
        return dateTo;
    }

    public Link getLink() {
        return link;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.getType());
        dest.writeInt(this.getId());
        dest.writeString(this.getImgUrl());
        dest.writeInt(this.getDateFrom());
        dest.writeInt(this.getDateTo());
        // The Link carries its own Image, so this one call writes the nested image as well; a null
        // link is written as a null marker.
        dest.writeParcelable(this.getLink(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    private PromoblockSimple(Parcel in) {
        this.type = in.readInt();
        this.id = in.readInt();
        this.imgUrl = in.readString();
        this.dateFrom = in.readInt();
        this.dateTo = in.readInt();
        // Read in write order; the Link class loader resolves the stored class name, and Link's
        // own constructor reads the nested Image.
        this.link = in.readParcelable(Link.class.getClassLoader());
    }

    public static final Creator<PromoblockSimple> CREATOR = new Creator<PromoblockSimple>() {
        @Override
        public PromoblockSimple createFromParcel(Parcel source) {
            return new PromoblockSimple(source);
        }

        @Override
        public PromoblockSimple[] newArray(int size) {
            return new PromoblockSimple[size];
        }
    };
}

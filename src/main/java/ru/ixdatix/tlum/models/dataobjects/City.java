/*
 * A plain value with getters and setters. It is parcelled field by field and ordered by name for
 * sorting.
 */
package ru.ixdatix.tlum.models.dataobjects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The server sends id and name (and region). Latitude and longitude come only from the local
 * city list.
 */
public class City implements Parcelable, Comparable<City> {
    private int id;
    private String name;
    private String region;
    private double latitude;
    private double longitude;

    /**
     * id -1 means "no city"; CityReader tests for it.
     */
    public City() {
        id = -1;
        name = "";
        region = "";
    }

    public City(int id, String name) {
        // Chains to the default constructor, so region starts empty rather than null, and latitude
        // and longitude stay at 0.
        this();
        this.id = id;
        this.name = name;
    }

    /**
     * Unlike the two-argument form, this does not call this(), so a null region passed in stays
     * null.
     */
    public City(int id, String name, String region, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.region = region;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Cities sort by name, ignoring case.
     */
    @Override
    public int compareTo(City another) {
        // Example: "moscow" and "Moscow" compare as 0, and "Kazan" sorts before "Moscow". A null
        // name throws. Two different cities with the same name compare as 0, so a sorted set keeps
        // only one of them.
        return this.getName().compareToIgnoreCase(another.getName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel constructor reads in exactly this order (int, string, string, double,
        // double); any change here must be mirrored there.
        dest.writeInt(this.getId());
        dest.writeString(this.getName());
        dest.writeString(this.getRegion());
        dest.writeDouble(this.getLatitude());
        dest.writeDouble(this.getLongitude());
    }

    private City(Parcel in) {
        this.setId(in.readInt());
        this.setName(in.readString());
        this.setRegion(in.readString());
        this.setLatitude(in.readDouble());
        this.setLongitude(in.readDouble());
    }

    public static final Creator<City> CREATOR = new Creator<City>() {
        @Override
        public City createFromParcel(Parcel source) {
            return new City(source);
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };
}

/*
 * Holds one event record that Gson fills from JSON and that Android passes between components as a
 * Parcelable. The @SerializedName keys map snake_case JSON names onto these fields. The no-arg
 * constructor gives every object and list field a non-null starting value, so fields missing from
 * the JSON keep those values, while the int time fields stay at Java's default 0. writeToParcel
 * and the Parcel constructor must write and read the same fields in the same order. EventCalendar
 * appends its own values after this block, so any change here also shifts what that subclass
 * reads.
 */
package ru.ixdatix.tlum.models.dataobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Event implements Parcelable {
    private int id;
    private String name;
    private String announcement;
    @SerializedName("full_text")
    private String fullText;
    private Image image;
    private City city;
    private String url;
    @SerializedName("event_type")
    private EventType eventType;
    @SerializedName("is_promo")
    private boolean isPromo;
    @SerializedName("is_premiere")
    private boolean isPremiere;
    @SerializedName("time_created")
    private int timeCreated;
    @SerializedName("time_modifed")
    private int timeModifed;
    @SerializedName("time_published")
    private int timePublished;
    @SerializedName("time_from")
    private int timeFrom;
    @SerializedName("time_to")
    private int timeTo;
    @SerializedName("day_time_from")
    private String dayTimeFrom;
    @SerializedName("day_time_to")
    private String dayTimeTo;
    private Author author;
    private int age;
    private String address;

    @SerializedName("is_add_to_calendar")
    private boolean isAddToCalendar;
    private String copyright;
    private String counter;

    /**
     * A single Link, separate from the links list; Promoblock copies this one into each event's
     * PromoblockSimple entry.
     */
    private Link link;
    private ArrayList<Tag> tags;
    private ArrayList<Link> links;
    private ArrayList<String> imageLinksInFullText;
    private ArrayList<Video> videoLinksInFullText;

    /**
     * id and age start at -1, strings at "", and nested objects and lists as new empty instances.
     * Gson calls this constructor when one exists, so absent keys leave these values in place
     * instead of null.
     */
    public Event() {
        id = -1;
        name = "";
        announcement = "";
        image = new Image();
        url = "";
        eventType = new EventType();
        isPromo = false;
        author = new Author();
        fullText = "";
        city = new City();
        age = -1;
        isPremiere = false;
        copyright = "";
        counter = "";
        address = "";
        tags = new ArrayList<>();
        links = new ArrayList<>();
        isAddToCalendar = false;
        link = new Link();

        dayTimeFrom = "";
        dayTimeTo = "";

        imageLinksInFullText = new ArrayList<>();
        videoLinksInFullText = new ArrayList<>();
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

    public String getAnnouncement() {
        return announcement;
    }

    public void setAnnouncement(String announcement) {
        this.announcement = announcement;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public boolean isPromo() {
        return isPromo;
    }

    public void setIsPromo(boolean promo) {
        isPromo = promo;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public String getFullText() {
        return fullText;
    }

    public void setFullText(String fullText) {
        this.fullText = fullText;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public boolean isPremiere() {
        return isPremiere;
    }

    public void setIsPremiere(boolean premiere) {
        isPremiere = premiere;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getCounter() {
        return counter;
    }

    public void setCounter(String counter) {
        this.counter = counter;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public ArrayList<Tag> getTags() {
        return tags;
    }

    public void setTags(ArrayList<Tag> tags) {
        this.tags = tags;
    }

    public boolean isAddToCalendar() {
        return isAddToCalendar;
    }

    public void setIsAddToCalendar(boolean addToCalendar) {
        isAddToCalendar = addToCalendar;
    }

    public Link getLink() {
        return link;
    }

    public void setLink(Link link) {
        this.link = link;
    }

    /**
     * Returns 0: none of the written fields carry file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans go out as one byte each (1 or 0). Nested Parcelables receive
     * PARCELABLE_WRITE_RETURN_VALUE as the flags for their own writeToParcel. Lists are written as
     * a count followed by their elements. The Parcel constructor reads every value back one to
     * one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.getId());
        dest.writeString(this.getName());
        dest.writeString(this.getAnnouncement());
        dest.writeParcelable(this.getImage(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeString(this.getUrl());
        dest.writeParcelable(this.getEventType(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeByte((byte) (this.isPromo() ? 1 : 0));
        dest.writeParcelable(this.getAuthor(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeString(this.getFullText());
        dest.writeParcelable(this.getCity(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeInt(this.getAge());
        dest.writeByte((byte) (this.isPremiere() ? 1 : 0));
        dest.writeString(this.getCopyright());
        dest.writeString(this.getCounter());
        dest.writeString(this.getAddress());
        dest.writeTypedList(this.getTags());
        dest.writeTypedList(this.getLinks());

        dest.writeByte((byte) (this.isAddToCalendar() ? 1 : 0));
        dest.writeParcelable(this.getLink(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        // The timestamps are written as published, created, modified, from, to, which is not their
        // declaration order; the constructor reads them in this same sequence.
        dest.writeInt(this.getTimePublished());
        dest.writeInt(this.getTimeCreated());
        dest.writeInt(this.getTimeModifed());
        dest.writeInt(this.getTimeFrom());
        dest.writeInt(this.getTimeTo());

        // The getters turn null into "", so a null day-time string comes back as "" after a Parcel
        // round trip.
        dest.writeString(this.getDayTimeFrom());
        dest.writeString(this.getDayTimeTo());

        // Written straight from the field; the constructor restores it with readStringList into a
        // fresh list.
        dest.writeStringList(this.imageLinksInFullText);
        dest.writeTypedList(this.getVideoLinksInFullText());
    }

    /**
     * Rebuilds an Event by consuming values in exactly the order writeToParcel produced them. It
     * is protected so that EventCalendar can call it and then read its two extra ints from the
     * same Parcel. Each nested Parcelable is read with its own class's loader, which the framework
     * uses to locate that type's CREATOR.
     */
    protected Event(Parcel in) {
        this.setId(in.readInt());
        this.setName(in.readString());
        this.setAnnouncement(in.readString());
        this.setImage(in.readParcelable(Image.class.getClassLoader()));
        this.setUrl(in.readString());
        this.setEventType(in.readParcelable(EventType.class.getClassLoader()));
        // Any non-zero byte becomes true, which matches the 1/0 that writeToParcel writes.
        this.setIsPromo(in.readByte() != 0);
        this.setAuthor(in.readParcelable(Author.class.getClassLoader()));
        this.setFullText(in.readString());
        this.setCity(in.readParcelable(City.class.getClassLoader()));
        this.setAge(in.readInt());
        this.setIsPremiere(in.readByte() != 0);
        this.setCopyright(in.readString());
        this.setCounter(in.readString());
        this.setAddress(in.readString());

        // readTypedList fills a list supplied by the caller, so an empty ArrayList is created
        // first and then passed to the setter.
        ArrayList<Tag> tags = new ArrayList<>();
        in.readTypedList(tags, Tag.CREATOR);
        this.setTags(tags);

        ArrayList<Link> links = new ArrayList<>();
        in.readTypedList(links, Link.CREATOR);
        this.setLinks(links);

        this.setIsAddToCalendar(in.readByte() != 0);
        this.setLink(in.readParcelable(Link.class.getClassLoader()));
        this.setTimePublished(in.readInt());
        this.setTimeCreated(in.readInt());
        this.setTimeModifed(in.readInt());
        this.setTimeFrom(in.readInt());
        this.setTimeTo(in.readInt());
        this.setDayTimeFrom(in.readString());
        this.setDayTimeTo(in.readString());

        // Assigned directly rather than through the setter, then filled in place by
        // readStringList.
        this.imageLinksInFullText = new ArrayList<>();
        in.readStringList(imageLinksInFullText);

        this.videoLinksInFullText = new ArrayList<>();
        in.readTypedList(videoLinksInFullText, Video.CREATOR);
    }

    /**
     * Promoblock passes this to readTypedList to rebuild its event list; newArray only allocates
     * an array of nulls for the framework to fill.
     */
    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    public int getTimePublished() {
        return timePublished;
    }

    public void setTimePublished(int timePublished) {
        this.timePublished = timePublished;
    }

    public int getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(int timeFrom) {
        this.timeFrom = timeFrom;
    }

    public int getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(int timeTo) {
        this.timeTo = timeTo;
    }

    /**
     * Returns "" in place of null; the field itself can still hold null.
     */
    public String getDayTimeFrom() {
        return dayTimeFrom == null?"":dayTimeFrom;
    }

    public void setDayTimeFrom(String dayTimeFrom) {
        this.dayTimeFrom = dayTimeFrom;
    }

    public String getDayTimeTo() {
        return dayTimeTo == null?"":dayTimeTo;
    }

    public void setDayTimeTo(String dayTimeTo) {
        this.dayTimeTo = dayTimeTo;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public int getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(int timeCreated) {
        this.timeCreated = timeCreated;
    }

    public int getTimeModifed() {
        return timeModifed;
    }

    public void setTimeModifed(int timeModifed) {
        this.timeModifed = timeModifed;
    }

    public ArrayList<Link> getLinks() {
        return links;
    }

    public void setLinks(ArrayList<Link> links) {
        this.links = links;
    }

    public ArrayList<String> getImageLinksInFullText() {
        return imageLinksInFullText;
    }

    public void setImageLinksInFullText(ArrayList<String> imageLinksInFullText) {
        this.imageLinksInFullText = imageLinksInFullText;
    }

    public ArrayList<Video> getVideoLinksInFullText() {
        return videoLinksInFullText;
    }

    public void setVideoLinksInFullText(ArrayList<Video> videoLinksInFullText) {
        this.videoLinksInFullText = videoLinksInFullText;
    }
}

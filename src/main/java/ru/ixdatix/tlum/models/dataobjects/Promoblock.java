/*
 * Groups news items and club events (JSON key club_events) under one id and title, and flattens
 * them into PromoblockSimple entries. generatePromoblockSimple builds news entries followed by
 * event entries, while generatePromoblockNews and generatePromoblockEvents each build one kind
 * only. All three store their result in promoblockSimple, so whichever ran last decides what
 * getPromoblockSimple returns. getPromoblockSimple builds the combined list only while that field
 * is null, and writeToParcel goes through it, so parceling a fresh object caches the combined
 * list.
 */
package ru.ixdatix.tlum.models.dataobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Promoblock implements Parcelable {
    private int id;
    private String title;
    private ArrayList<News> news;
    @SerializedName("club_events")
    private ArrayList<Event> events;
    /**
     * Cache of flattened entries: null after the no-arg constructor, and always a list after the
     * Parcel constructor.
     */
    private ArrayList<PromoblockSimple> promoblockSimple;


    public Promoblock() {
        id = -1;
        title = "";
        news = new ArrayList<>();
        events = new ArrayList<>();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<News> getNews() {
        return news;
    }

    public void setNews(ArrayList<News> news) {
        this.news = news;
    }

    public ArrayList<Event> getEvents() {
        return events;
    }

    public void setEvents(ArrayList<Event> events) {
        this.events = events;
    }

    /**
     * Builds the combined news-then-events list only on first use while the cache is null; later
     * calls return whatever list is stored, even a news-only or events-only one.
     */
    public ArrayList<PromoblockSimple> getPromoblockSimple() {
        if (promoblockSimple == null) {
            generatePromoblockSimple();
        }
        return promoblockSimple;
    }

    /**
     * Rebuilds on every call and replaces the cached promoblockSimple with news-only entries.
     */
    public ArrayList<PromoblockSimple> getPromoblockNews() {
        return generatePromoblockNews();
    }

    /**
     * Rebuilds on every call and replaces the cached promoblockSimple with events-only entries.
     */
    public ArrayList<PromoblockSimple> getPromoblockEvents() {
        return generatePromoblockEvents();
    }

    public void setPromoblockSimple(ArrayList<PromoblockSimple> promoblockSimple) {
        this.promoblockSimple = promoblockSimple;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.getId());
        dest.writeString(this.getTitle());
        dest.writeTypedList(this.getNews());
        dest.writeTypedList(this.getEvents());
        // Goes through the getter, so a null cache is generated and stored before being written.
        dest.writeTypedList(this.getPromoblockSimple());
    }

    /**
     * The flattened list is restored exactly as it was written rather than regenerated from news
     * and events, so a news-only or events-only cache survives the round trip.
     */
    private Promoblock(Parcel in) {
        this.setId(in.readInt());
        this.setTitle(in.readString());

        this.news = new ArrayList<>();
        in.readTypedList(news, News.CREATOR);

        this.events = new ArrayList<>();
        in.readTypedList(events, Event.CREATOR);

        this.promoblockSimple = new ArrayList<>();
        in.readTypedList(promoblockSimple, PromoblockSimple.CREATOR);
    }

    public static final Creator<Promoblock> CREATOR = new Creator<Promoblock>() {
        @Override
        public Promoblock createFromParcel(Parcel source) {
            return new Promoblock(source);
        }

        @Override
        public Promoblock[] newArray(int size) {
            return new Promoblock[size];
        }
    };

    /**
     * Each news entry gets 0 as the first argument, timePublished for both time arguments and a
     * fresh Link. Each event entry gets 1, its timeFrom and timeTo, and the event's own link. With
     * 2 news and 3 events, the result holds 5 entries: indices 0–1 are news and 2–4 are events.
     */
    public ArrayList<PromoblockSimple> generatePromoblockSimple() {
        ArrayList<PromoblockSimple> temp = new ArrayList<>();
        int i;
        for (i = 0; i < news.size(); i++) {
            temp.add(new PromoblockSimple(0, news.get(i).getId(), news.get(i).getImage().getSrc(),
                    news.get(i).getTimePublished(), news.get(i).getTimePublished(), new Link()));
        }
        for (i = 0; i < events.size(); i++) {
            temp.add(new PromoblockSimple(1, events.get(i).getId(), events.get(i).getImage().getSrc(),
                    events.get(i).getTimeFrom(), events.get(i).getTimeTo(), events.get(i).getLink()));
        }
        this.promoblockSimple = temp;
        return temp;
    }

    public ArrayList<PromoblockSimple> generatePromoblockNews() {
        ArrayList<PromoblockSimple> temp = new ArrayList<>();
        for (int i = 0; i < news.size(); i++) {
            temp.add(new PromoblockSimple(0, news.get(i).getId(), news.get(i).getImage().getSrc(),
                    news.get(i).getTimePublished(), news.get(i).getTimePublished(), new Link()));
        }
        this.promoblockSimple = temp;
        return temp;
    }

    public ArrayList<PromoblockSimple> generatePromoblockEvents() {
        ArrayList<PromoblockSimple> temp = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            temp.add(new PromoblockSimple(1, events.get(i).getId(), events.get(i).getImage().getSrc(),
                    events.get(i).getTimeFrom(), events.get(i).getTimeTo(), events.get(i).getLink()));
        }
        this.promoblockSimple = temp;
        return temp;
    }
}

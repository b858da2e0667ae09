/*
 * A plain immutable pair of a title and an icon resource id, set once in the constructor; it does
 * not implement Parcelable.
 */
package ru.ixdatix.tlum.models.dataobjects;

/**
 * One entry of the side menu: its title and its icon's drawable resource id.
 */
public class NavMenuItem {
    private String title;
    private int icon;

    public NavMenuItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}

/*
 * A mutable holder of one push message's fields, with a setter for each, so a caller can fill it
 * piece by piece from stored values. Ints default to -1 and strings to the empty string, so a
 * freshly made Push has no null field.
 */
package ru.ixdatix.tlum.models.dataobjects;

/**
 * A received push message. It is kept in SharedPreferences, field by field.
 */
public class Push {
    private int id;
    private String text;
    private String largeIcon;
    private String messageType;
    /**
     * itemId -1 and an empty itemType are the values of a Push whose item was never set.
     */
    private int itemId;
    private String itemType;

    public Push() {
        id = -1;
        text = "";
        largeIcon = "";
        messageType = "";
        itemId = -1;
        itemType = "";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(String largeIcon) {
        this.largeIcon = largeIcon;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }
}

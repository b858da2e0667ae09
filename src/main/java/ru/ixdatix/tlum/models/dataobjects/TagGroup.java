/*
 * A tag group id and name with no Parcelable support. Both constructors set id -1 and differ only
 * in whether the name is empty or given.
 */
package ru.ixdatix.tlum.models.dataobjects;

public class TagGroup {
    private int id;
    private String name;

    public TagGroup() {
        id = -1;
        name = "";
    }

    /**
     * A local entry with id -1, which means "no group filter".
     */
    public TagGroup(String name) {
        id = -1;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

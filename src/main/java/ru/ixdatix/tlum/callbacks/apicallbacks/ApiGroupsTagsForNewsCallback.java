/*
 * Delivers an ArrayList of TagGroup objects or, through the inherited onError hook, an Error.
 */
package ru.ixdatix.tlum.callbacks.apicallbacks;

import java.util.ArrayList;

import ru.ixdatix.tlum.models.dataobjects.TagGroup;

public interface ApiGroupsTagsForNewsCallback extends ApiErrorCallback {

    void onGroupsTagsForNews(ArrayList<TagGroup> tagGroupList);
}

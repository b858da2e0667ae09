/*
 * Delivers an ArrayList of TagGroup through onGroupsTagsForNewsDetail, alongside inherited
 * onServerError and onFailure hooks.
 */
package ru.ixdatix.tlum.callbacks.httpcallbacks;

import java.util.ArrayList;

import ru.ixdatix.tlum.models.dataobjects.TagGroup;

public interface HttpGroupsTagsForNewsCallback extends HttpServerErrorCallback {

    public void onGroupsTagsForNewsDetail(ArrayList<TagGroup> tagGroupList);
}

/*
 * Factory methods that each build a new Universal Image Loader DisplayImageOptions. All four cache
 * in memory and on disk, apply EXIF orientation and do not reset the view before loading. They
 * differ only in the placeholder resources shown while loading and when the URI is empty.
 */
package ru.ixdatix.tlum.utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import ru.ixdatix.tlum.R;

public class ImageLoaderOptions {


    /**
     * Shows white while loading and neutral gray for an empty URI.
     */
    public static DisplayImageOptions getDefaultDisplayImageOptions(){
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.color_white)
                .showImageForEmptyUri(R.color.color_gray_neutral)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    /**
     * Shows neutral gray both while loading and for an empty URI.
     */
    public static DisplayImageOptions getDefaultDisplayVideoOptions(){
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.color_gray_neutral)
                .showImageForEmptyUri(R.color.color_gray_neutral)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    /**
     * Uses the profile placeholder drawable in both cases instead of a plain color.
     */
    public static DisplayImageOptions getDefaultDisplayAvatarOptions(){
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.profile_placeholder)
                .showImageForEmptyUri(R.drawable.profile_placeholder)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    /**
     * Uses the launcher icon for an empty URI, unlike the other factories, which use a color or
     * the profile placeholder.
     */
    public static DisplayImageOptions getLinkOptions(){
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.color_white)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }
}

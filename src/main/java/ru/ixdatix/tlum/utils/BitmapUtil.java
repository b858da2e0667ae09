/*
 * Crops the largest centred square from a bitmap and scales it to the requested side length. A
 * null input returns null.
 */
package ru.ixdatix.tlum.utils;

import android.graphics.Bitmap;

public class BitmapUtil {
    public static Bitmap squareCenterCropResize(Bitmap originPicture, int newWidthHeight) {
        Bitmap resizedBitmap = null;
        if (originPicture != null) {
            int width = originPicture.getWidth();
            int height = originPicture.getHeight();
            // The square side is the shorter dimension, for example 100 for a 200x100 image.
            int squareLength = (width > height ? height : width);
            // width and height are reused as the x/y offsets of the centered square
            width = (width - height) / 2;
            height = 0;
            if (width < 0) {
                height = (-width);
                width = 0;
            }
            // Filtering is off, so the downscale uses nearest-neighbour sampling.
            resizedBitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(originPicture, width, height, squareLength, squareLength), newWidthHeight, newWidthHeight, false);
        }
        return resizedBitmap;
    }
}

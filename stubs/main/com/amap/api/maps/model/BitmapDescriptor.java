// Stand-in for AMap's BitmapDescriptor (com.amap.api.maps.model): the bitmap of an icon or texture.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

/**
 * AMap's BitmapDescriptor is Parcelable and Cloneable; this stub is neither, and keeps only the
 * bitmap and its size.
 */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int width;
    private final int height;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void recycle() {
        bitmap.recycle();
    }
}

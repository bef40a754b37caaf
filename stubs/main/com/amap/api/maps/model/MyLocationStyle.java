// Stand-in for AMap's MyLocationStyle (com.amap.api.maps.model): how the map shows the device's
// location (icon, accuracy circle, type).
package com.amap.api.maps.model;

public final class MyLocationStyle {
    /** Follows the device's location without moving it to the map's centre. */
    public static final int LOCATION_TYPE_FOLLOW_NO_CENTER = 6;

    private BitmapDescriptor myLocationIcon;
    private int strokeColor;
    private int radiusFillColor;
    private float strokeWidth;
    private int myLocationType;

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        myLocationIcon = icon;
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        radiusFillColor = color;
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public MyLocationStyle myLocationType(int type) {
        myLocationType = type;
        return this;
    }
}

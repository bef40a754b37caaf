// Stand-in for AMap's PolylineOptions (com.amap.api.maps.model): a line's points, width, colour,
// join and texture.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Width, colour, the texture flag and the join type are kept but cannot be read back here, unlike
 * AMap's class, which has getters for them.
 */
public final class PolylineOptions extends BaseOptions {
    public enum LineJoinType { LineJoinBevel, LineJoinMiter, LineJoinRound }

    private final List<LatLng> points = new ArrayList<>();
    private float width = 10f;
    private int color = 0xff000000;
    private boolean useTexture;
    private LineJoinType lineJoinType = LineJoinType.LineJoinBevel;
    private BitmapDescriptor customTexture;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions setUseTexture(boolean useTexture) {
        this.useTexture = useTexture;
        return this;
    }

    public PolylineOptions lineJoinType(LineJoinType type) {
        this.lineJoinType = type;
        return this;
    }

    public PolylineOptions setCustomTexture(BitmapDescriptor texture) {
        this.customTexture = texture;
        return this;
    }

    public BitmapDescriptor getCustomTexture() {
        return customTexture;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}

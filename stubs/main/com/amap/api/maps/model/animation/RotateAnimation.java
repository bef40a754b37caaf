// Stand-in for AMap's RotateAnimation (com.amap.api.maps.model.animation): turns a marker.
package com.amap.api.maps.model.animation;

public class RotateAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;

    public RotateAnimation(float fromDegrees, float toDegrees) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
    }
}

// Stand-in for AMap's Marker (com.amap.api.maps.model): an icon on the map, kept by the AMap it was
// added to. Its options hold its current state; a tap inside its icon's area is a click on it.
package com.amap.api.maps.model;

import android.os.Handler;
import android.os.Looper;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.animation.Animation;
import java.util.ArrayList;

public final class Marker extends BaseOverlay {
    private final AMap map;
    private final MarkerOptions options;
    private boolean clickable = true;
    private Object object;
    private Animation animation;
    private Animation.AnimationListener animationListener;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void setPosition(LatLng position) {
        options.position(position);
    }

    public void setIcon(BitmapDescriptor icon) {
        options.icon(icon);
    }

    public ArrayList<BitmapDescriptor> getIcons() {
        return options.getIcons();
    }

    public void setAnchor(float u, float v) {
        options.anchor(u, v);
    }

    public float getZIndex() {
        return options.getZIndex();
    }

    public void setZIndex(float zIndex) {
        options.zIndex(zIndex);
    }

    public float getRotateAngle() {
        return options.getRotateAngle();
    }

    public void setRotateAngle(float rotateAngle) {
        options.rotateAngle(rotateAngle);
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        this.animationListener = listener;
    }

    /** Runs the animation set last: its listener hears the start now and the end after its duration. */
    public boolean startAnimation() {
        // Only the listener is told here, and nothing about the marker changes. AMap instead plays
        // the animation (fade, turn or scale) on the marker between its start and its end.
        Animation running = animation;
        if (running == null) {
            return false;
        }
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            Animation.AnimationListener listener = animationListener;
            if (listener != null) {
                listener.onAnimationStart();
            }
            main.postDelayed(() -> {
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }, running.getDuration());
        });
        return true;
    }

    public void remove() {
        map.removeMarker(this);
    }
}

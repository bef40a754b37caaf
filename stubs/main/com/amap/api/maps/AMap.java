// Stand-in for AMap's map (com.amap.api.maps.AMap). AMap draws with a native renderer that cannot
// run here; this map keeps what is put on it (markers, polylines, camera, settings, listeners),
// moves the camera (clamped to zoom 3..20) and tells the camera listener each time a change has
// finished, turns touches on its view into gestures and marker clicks (a tap inside a clickable
// marker's icon, the top one by z-index), and takes the device's location from the platform's
// LocationManager while my-location is on.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import com.amap.api.maps.model.AMapGestureListener;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMap {
    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 20f;
    private static final long ANIMATION_MS = 250L;

    private final TextureMapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GestureDetector gestureDetector;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<Polyline> polylines = new CopyOnWriteArrayList<>();
    private final List<OnMapLoadedListener> mapLoadedListeners = new CopyOnWriteArrayList<>();
    private final List<OnMyLocationChangeListener> myLocationChangeListeners = new CopyOnWriteArrayList<>();
    private final LocationListener locationListener = this::onMyLocation;
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private Runnable pendingAnimation;
    private CancelableCallback pendingCallback;
    private boolean loaded;
    private boolean scrolled;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private MyLocationStyle myLocationStyle;
    private CustomMapStyleOptions customMapStyle;
    private OnMarkerClickListener markerClickListener;
    private OnMapTouchListener mapTouchListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private AMapGestureListener gestureListener;

    AMap(TextureMapView view) {
        this.view = view;
        this.gestureDetector = new GestureDetector(view.getContext(), new Gestures());
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        changeCamera(update.apply(camera, view.getWidth(), view.getHeight()));
        finishCameraChange();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, ANIMATION_MS, null);
    }

    /** The camera reaches the update's position after the duration, unless another change comes first. */
    public void animateCamera(CameraUpdate update, long duration, CancelableCallback callback) {
        cancelAnimation();
        CameraPosition target = update.apply(camera, view.getWidth(), view.getHeight());
        pendingCallback = callback;
        // The camera jumps to the target when the delay ends, so onCameraChange fires once, not
        // through the move as in AMap's animation.
        pendingAnimation = () -> {
            pendingAnimation = null;
            pendingCallback = null;
            changeCamera(target);
            finishCameraChange();
            if (callback != null) {
                callback.onFinish();
            }
        };
        handler.postDelayed(pendingAnimation, duration);
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        // Only the flag changes; nothing is drawn, where AMap shows a live traffic layer.
        trafficEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (!enabled) {
            manager.removeUpdates(locationListener);
            return;
        }
        // Updates come from the platform's GPS and network providers every second and
        // MyLocationStyle's interval is unused, where AMap locates through its own service; a
        // provider without permission is only logged and skipped.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                Log.w("AMap", "no location permission for " + provider);
            }
        }
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    /**
     * The style is only kept: no location marker or follow mode is drawn or applied, unlike AMap.
     */
    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    /**
     * Kept and never applied, where AMap restyles the map with these options.
     */
    public void setCustomMapStyle(CustomMapStyleOptions options) {
        customMapStyle = options;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        mapTouchListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setAMapGestureListener(AMapGestureListener listener) {
        gestureListener = listener;
    }

    public void addOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListeners.add(listener);
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void addOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListeners.add(listener);
    }

    /** A bitmap of the view's size; the status is 1 once the map has loaded. */
    public void getMapScreenShot(OnMapScreenShotListener listener) {
        handler.post(() -> {
            // The view draws no map, so this bitmap holds only the view's background and children,
            // not the map image AMap returns.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                    Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            listener.onMapScreenShot(bitmap);
            listener.onMapScreenShot(bitmap, loaded ? 1 : 0);
        });
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    void onViewSized() {
        if (loaded) {
            return;
        }
        loaded = true;
        handler.post(() -> {
            for (OnMapLoadedListener listener : mapLoadedListeners) {
                listener.onMapLoaded();
            }
        });
    }

    boolean onTouchEvent(MotionEvent event) {
        if (mapTouchListener != null) {
            mapTouchListener.onTouch(event);
        }
        // Only taps, double taps, long presses, scrolls and flings are recognised here: there is
        // no pinch zoom, rotation or tilt as on AMap, and no UiSettings flag turns a gesture off.
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (gestureListener != null) {
                gestureListener.onUp(event.getX(), event.getY());
            }
            if (scrolled) {
                scrolled = false;
                finishCameraChange();
            }
            if (gestureListener != null) {
                gestureListener.onMapStable();
            }
        }
        return true;
    }

    void destroy() {
        handler.removeCallbacksAndMessages(null);
        setMyLocationEnabled(false);
    }

    private void changeCamera(CameraPosition position) {
        camera = new CameraPosition(position.target, clampZoom(position.zoom), position.tilt, position.bearing);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    private void finishCameraChange() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChangeFinish(camera);
        }
    }

    private void cancelAnimation() {
        if (pendingAnimation == null) {
            return;
        }
        handler.removeCallbacks(pendingAnimation);
        pendingAnimation = null;
        CancelableCallback callback = pendingCallback;
        pendingCallback = null;
        if (callback != null) {
            callback.onCancel();
        }
    }

    private void clickMarkerAt(float x, float y) {
        if (markerClickListener == null) {
            return;
        }
        Projection projection = getProjection();
        Marker top = null;
        for (Marker marker : markers) {
            BitmapDescriptor icon = marker.getOptions().getIcon();
            if (!marker.isClickable() || icon == null || marker.getPosition() == null
                    || (top != null && marker.getZIndex() < top.getZIndex())) {
                continue;
            }
            Point point = projection.toScreenLocation(marker.getPosition());
            float left = point.x - marker.getOptions().getAnchorU() * icon.getWidth();
            float topEdge = point.y - marker.getOptions().getAnchorV() * icon.getHeight();
            if (new RectF(left, topEdge, left + icon.getWidth(), topEdge + icon.getHeight()).contains(x, y)) {
                top = marker;
            }
        }
        if (top != null) {
            markerClickListener.onMarkerClick(top);
        }
    }

    private void onMyLocation(Location location) {
        if (myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
        for (OnMyLocationChangeListener listener : myLocationChangeListeners) {
            listener.onMyLocationChange(location);
        }
    }

    private final class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onDown(e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onSingleTap(e.getX(), e.getY());
            }
            clickMarkerAt(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onDoubleTap(e.getX(), e.getY());
            }
            animateCamera(CameraUpdateFactory.zoomTo(camera.zoom + 1));
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onLongPress(e.getX(), e.getY());
            }
        }

        /** The map follows the finger: what was at the view's centre moves by the distance. */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (gestureListener != null) {
                gestureListener.onScroll(distanceX, distanceY);
            }
            cancelAnimation();
            Point center = new Point(Math.round(view.getWidth() / 2f + distanceX), Math.round(view.getHeight() / 2f + distanceY));
            changeCamera(new CameraPosition(getProjection().fromScreenLocation(center), camera.zoom, camera.tilt, camera.bearing));
            scrolled = true;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (gestureListener != null) {
                gestureListener.onFling(velocityX, velocityY);
            }
            // The fling is reported but the camera does not keep moving, unlike AMap's fling.
            return true;
        }
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        void onMapScreenShot(Bitmap bitmap, int status);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}

// Stand-in for AMap's CameraUpdateFactory (com.amap.api.maps): the camera changes the app asks for.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/**
 * Only these five updates exist here; AMap's factory also has zoomIn, zoomOut, scrollBy,
 * newLatLngBounds and others.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition from, int width, int height) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition from, int width, int height) {
                return new CameraPosition(target, from.zoom, from.tilt, from.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition from, int width, int height) {
                return new CameraPosition(target, zoom, from.tilt, from.bearing);
            }
        };
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition from, int width, int height) {
                return new CameraPosition(from.target, zoom, from.tilt, from.bearing);
            }
        };
    }

    /**
     * The largest zoom at which the bounds fit inside the view less the paddings, the bounds'
     * centre at the centre of what the paddings leave.
     */
    public static CameraUpdate newLatLngBoundsRect(LatLngBounds bounds, int paddingLeft, int paddingRight,
                                                   int paddingTop, int paddingBottom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition from, int width, int height) {
                double west = Projection.worldX(bounds.southwest.longitude);
                double east = Projection.worldX(bounds.northeast.longitude);
                if (east < west) {
                    east += 1.0;
                }
                double north = Projection.worldY(bounds.northeast.latitude);
                double south = Projection.worldY(bounds.southwest.latitude);
                double spaceX = Math.max(1, width - paddingLeft - paddingRight);
                double spaceY = Math.max(1, height - paddingTop - paddingBottom);
                double scale = Math.min(spaceX / Math.max(east - west, 1e-12), spaceY / Math.max(south - north, 1e-12));
                float zoom = AMap.clampZoom((float) (Math.log(scale / 256.0) / Math.log(2.0)));
                double size = Projection.worldSize(zoom);
                double centerX = (west + east) / 2 - (paddingLeft + spaceX / 2 - width / 2.0) / size;
                double centerY = (north + south) / 2 - (paddingTop + spaceY / 2 - height / 2.0) / size;
                return new CameraPosition(Projection.fromWorld(centerX, centerY), zoom, from.tilt, from.bearing);
            }
        };
    }
}

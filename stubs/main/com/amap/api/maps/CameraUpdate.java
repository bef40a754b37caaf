// Stand-in for AMap's CameraUpdate (com.amap.api.maps): a change of the camera, worked out against
// the camera it starts from and the map view's size.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition from, int width, int height);
}

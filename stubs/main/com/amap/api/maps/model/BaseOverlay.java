// Stand-in for AMap's BaseOverlay (com.amap.api.maps.model): what is drawn on the map (Marker, Polyline).
package com.amap.api.maps.model;

public abstract class BaseOverlay {
}

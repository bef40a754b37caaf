// Stand-in for AMap's Polyline (com.amap.api.maps.model): a line on the map, kept by the AMap it
// was added to.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Polyline extends BaseOverlay {
    private final AMap map;
    private final PolylineOptions options;

    public Polyline(AMap map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    public PolylineOptions getOptions() {
        return options;
    }

    public void remove() {
        map.removePolyline(this);
    }
}

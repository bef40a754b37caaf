// Stand-in for AMap's UrlTileProvider (com.amap.api.maps.model): names the URL of each tile of a
// tile layer of the given tile size.
package com.amap.api.maps.model;

import java.net.URL;

/**
 * This stub never fetches a tile. AMap's UrlTileProvider is a TileProvider whose getTile loads
 * each tile from the URL that getTileUrl gives.
 */
public abstract class UrlTileProvider {
    private final int tileWidth;
    private final int tileHeight;

    public UrlTileProvider(int tileWidth, int tileHeight) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}

// Stand-in for AMap's CustomMapStyleOptions (com.amap.api.maps.model): a custom style's files.
package com.amap.api.maps.model;

/**
 * This stub keeps the three settings but has no getters for them, unlike AMap's class, which can
 * also return each setting.
 */
public final class CustomMapStyleOptions {
    private boolean enable;
    private String styleDataPath;
    private String styleExtraPath;

    public CustomMapStyleOptions setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    public CustomMapStyleOptions setStyleDataPath(String path) {
        styleDataPath = path;
        return this;
    }

    public CustomMapStyleOptions setStyleExtraPath(String path) {
        styleExtraPath = path;
        return this;
    }
}

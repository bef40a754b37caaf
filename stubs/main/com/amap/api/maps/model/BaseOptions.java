// Stand-in for AMap's BaseOptions (com.amap.api.maps.model): the options an overlay is made from.
package com.amap.api.maps.model;

public abstract class BaseOptions {
}

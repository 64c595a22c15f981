// Stand-in for the Baidu map SDK (com.baidu.mapapi): what BaiduMap.addOverlay is given.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}

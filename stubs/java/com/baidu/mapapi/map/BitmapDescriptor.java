// Stand-in for the Baidu map SDK (com.baidu.mapapi): a marker icon, here the drawable resource it was made from.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

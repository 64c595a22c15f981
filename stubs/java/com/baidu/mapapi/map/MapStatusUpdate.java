// Stand-in for the Baidu map SDK (com.baidu.mapapi): MapStatusUpdate, a change of zoom and/or centre.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {

    /** The new zoom, or null to keep it. */
    final Float zoom;
    /** The new centre, or null to keep it. */
    final LatLng target;

    MapStatusUpdate(Float zoom, LatLng target) {
        this.zoom = zoom;
        this.target = target;
    }
}

// Stand-in for the Baidu map SDK (com.baidu.mapapi): MapView, draws the markers of its BaiduMap around the map centre (no map tiles).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

/**
 * Markers are placed with the Web Mercator projection at the map's zoom level, the map centre in
 * the middle of the view (the first marker's position until a centre is set). Each icon stands
 * on its point.
 */
public class MapView extends View {

    private final BaiduMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new BaiduMap(this);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
        LatLng center = map.getCenter();
        double scale = 256 * Math.pow(2, map.getZoom()) * getResources().getDisplayMetrics().density / 2;
        for (Overlay overlay : map.getOverlays()) {
            if (!(overlay.options instanceof MarkerOptions)) {
                continue;
            }
            MarkerOptions marker = (MarkerOptions) overlay.options;
            if (marker.position == null || marker.icon == null) {
                continue;
            }
            if (center == null) {
                center = marker.position;
            }
            double x = getWidth() / 2.0 + (mercatorX(marker.position) - mercatorX(center)) * scale;
            double y = getHeight() / 2.0 - (mercatorY(marker.position) - mercatorY(center)) * scale;
            Drawable icon = getResources().getDrawable(marker.icon.resourceId, null);
            int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 24;
            int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 24;
            icon.setBounds((int) x - w / 2, (int) y - h, (int) x + w / 2, (int) y);
            icon.draw(canvas);
        }
    }

    /** x across the world map, in [-1, 1]. */
    private static double mercatorX(LatLng p) {
        return Math.toRadians(p.longitude) / Math.PI;
    }

    /** y up the world map, in about [-1, 1]. */
    private static double mercatorY(LatLng p) {
        double lat = Math.toRadians(Math.max(-85, Math.min(85, p.latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2)) / Math.PI;
    }
}

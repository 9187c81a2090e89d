/*
 * Stand-in for the Google Maps Android API (Google Play services), which needs the Play services
 * app on the device. It keeps the map state and does the projection math but draws nothing.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.projection.SphericalMercatorProjection;

/**
 * Spherical Mercator between the map and its view: the camera target sits at the centre of the
 * view less its padding.
 */
public final class Projection {

    private final SphericalMercatorProjection world;
    private final com.google.maps.android.geometry.Point target;
    private final int width;
    private final int height;
    private final int centerX;
    private final int centerY;

    Projection(CameraPosition camera, float density, int width, int height, int[] padding) {
        this.world = new SphericalMercatorProjection(256 * density * Math.pow(2, camera.zoom));
        this.target = world.toPoint(camera.target);
        this.width = width;
        this.height = height;
        this.centerX = padding[0] + (width - padding[0] - padding[2]) / 2;
        this.centerY = padding[1] + (height - padding[1] - padding[3]) / 2;
    }

    public Point toScreenLocation(LatLng location) {
        com.google.maps.android.geometry.Point p = world.toPoint(location);
        return new Point((int) Math.round(p.x - target.x + centerX), (int) Math.round(p.y - target.y + centerY));
    }

    public LatLng fromScreenLocation(Point point) {
        return world.toLatLng(new com.google.maps.android.geometry.Point(
                point.x - centerX + target.x, point.y - centerY + target.y));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northwest = fromScreenLocation(new Point(0, 0));
        LatLng southeast = fromScreenLocation(new Point(width, height));
        return new VisibleRegion(new LatLngBounds(
                new LatLng(southeast.latitude, northwest.longitude),
                new LatLng(northwest.latitude, southeast.longitude)));
    }
}

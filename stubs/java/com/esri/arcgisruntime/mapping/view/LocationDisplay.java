// Stand-in for ArcGIS Runtime's LocationDisplay: once started, the device position is Android's
// newest last known location (LocationManager); no location (null) when the device has none or the
// location permission is missing.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.location.LocationManager;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;

public class LocationDisplay {

    public enum AutoPanMode { OFF }

    /** A position report. */
    public static final class Location {
        private final Point position;

        Location(Point position) {
            this.position = position;
        }

        public Point getPosition() {
            return position;
        }
    }

    private final MapView mapView;
    private AutoPanMode autoPanMode = AutoPanMode.OFF;
    private boolean started;

    LocationDisplay(MapView mapView) {
        this.mapView = mapView;
    }

    public void setAutoPanMode(AutoPanMode autoPanMode) {
        this.autoPanMode = autoPanMode;
    }

    public AutoPanMode getAutoPanMode() {
        return autoPanMode;
    }

    public void startAsync() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** The position in WGS84 (wkid 4326); null when there is none. */
    public Location getLocation() {
        android.location.Location last = lastKnown();
        return last == null ? null
                : new Location(new Point(last.getLongitude(), last.getLatitude(), SpatialReference.create(4326)));
    }

    /** The position in the map's spatial reference (degrees, not projected); null when there is none. */
    public Point getMapLocation() {
        android.location.Location last = lastKnown();
        SpatialReference sr = mapView.getMap() == null ? null : mapView.getMap().getSpatialReference();
        return last == null ? null : new Point(last.getLongitude(), last.getLatitude(), sr);
    }

    private android.location.Location lastKnown() {
        if (!started) {
            return null;
        }
        LocationManager manager = (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
        android.location.Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                android.location.Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}

// Stand-in for ArcGIS Runtime's Point geometry: x (longitude) and y (latitude) in a spatial reference.
package com.esri.arcgisruntime.geometry;

/**
 * There are no z or m values here, unlike ArcGIS Runtime's Point, which also carries them.
 */
public class Point {

    private final double x;
    private final double y;
    private final SpatialReference spatialReference;

    public Point(double x, double y) {
        this(x, y, null);
    }

    public Point(double x, double y, SpatialReference spatialReference) {
        this.x = x;
        this.y = y;
        this.spatialReference = spatialReference;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    @Override
    public String toString() {
        return "Point: [" + x + ", " + y + "] wkid " + (spatialReference == null ? "none" : spatialReference.getWkid());
    }
}

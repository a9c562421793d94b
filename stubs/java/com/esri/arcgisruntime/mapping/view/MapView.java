// Stand-in for ArcGIS Runtime's MapView: keeps the map, the viewpoint (centre and scale), the
// graphics overlays and the location display. It draws no tiles; it draws the graphics' marker
// images, converts between screen and map points from the viewpoint, and lays out views
// anchored at map points (bottom centre on the point).
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.mapping.ArcGISMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapView extends FrameLayout {

    private static final double METERS_PER_DEGREE = 6378137 * Math.PI / 180;
    private static final double METERS_PER_INCH = 0.0254;

    private final List<GraphicsOverlay> graphicsOverlays = new ArrayList<>();
    private final Map<View, Point> anchors = new HashMap<>();
    private final LocationDisplay locationDisplay = new LocationDisplay(this);
    private ArcGISMap map;
    private Point center = new Point(0, 0);
    private double scale = 1e8;
    private boolean attributionTextVisible = true;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMap(ArcGISMap map) {
        this.map = map;
        setViewpointCenterAsync(center, scale);
    }

    public ArcGISMap getMap() {
        return map;
    }

    public void setViewpointScaleAsync(double scale) {
        setViewpointCenterAsync(center, scale);
    }

    /** Applied at once; a scale closer than the map's max scale is limited to it. */
    public void setViewpointCenterAsync(Point center, double scale) {
        this.center = center;
        this.scale = (map != null && map.getMaxScale() > 0) ? Math.max(scale, map.getMaxScale()) : scale;
        requestLayout();
        invalidate();
    }

    public Point getViewpointCenter() {
        return center;
    }

    public double getMapScale() {
        return scale;
    }

    public void setAttributionTextVisible(boolean visible) {
        attributionTextVisible = visible;
    }

    public boolean isAttributionTextVisible() {
        return attributionTextVisible;
    }

    public LocationDisplay getLocationDisplay() {
        return locationDisplay;
    }

    /** Releases the view's resources; the stand-in holds none beyond its fields. */
    public void dispose() {
    }

    public List<GraphicsOverlay> getGraphicsOverlays() {
        return graphicsOverlays;
    }

    /** Map units (degrees) per screen pixel at the current scale. */
    private double resolution() {
        return scale * METERS_PER_INCH / getResources().getDisplayMetrics().densityDpi / METERS_PER_DEGREE;
    }

    public android.graphics.Point locationToScreen(Point mapPoint) {
        double res = resolution();
        return new android.graphics.Point(
                (int) Math.round(getWidth() / 2.0 + (mapPoint.getX() - center.getX()) / res),
                (int) Math.round(getHeight() / 2.0 - (mapPoint.getY() - center.getY()) / res));
    }

    public Point screenToLocation(android.graphics.Point screenPoint) {
        double res = resolution();
        SpatialReference sr = map == null ? null : map.getSpatialReference();
        return new Point(center.getX() + (screenPoint.x - getWidth() / 2.0) * res,
                center.getY() - (screenPoint.y - getHeight() / 2.0) * res, sr);
    }

    /** Adds a child whose bottom centre stays on the map point. */
    public void addViewAt(View view, Point mapPoint) {
        anchors.put(view, mapPoint);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        anchors.remove(child);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (Map.Entry<View, Point> e : anchors.entrySet()) {
            View v = e.getKey();
            android.graphics.Point p = locationToScreen(e.getValue());
            int w = v.getMeasuredWidth();
            int h = v.getMeasuredHeight();
            v.layout(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (GraphicsOverlay overlay : graphicsOverlays) {
            for (Graphic g : overlay.getGraphics()) {
                if (g.getGeometry() == null || g.getSymbol() == null || g.getSymbol().getImage() == null) {
                    continue;
                }
                BitmapDrawable image = g.getSymbol().getImage();
                android.graphics.Point p = locationToScreen(g.getGeometry());
                int w = image.getIntrinsicWidth();
                int h = image.getIntrinsicHeight();
                image.setBounds(p.x - w / 2, p.y - h / 2, p.x - w / 2 + w, p.y - h / 2 + h);
                image.draw(canvas);
            }
        }
        super.dispatchDraw(canvas);
    }
}

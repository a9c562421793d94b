// Stand-in for ArcGIS Runtime's Graphic: a geometry with attributes and a symbol.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;

import java.util.HashMap;
import java.util.Map;

/**
 * Geometry and symbol are fixed at construction here, whereas ArcGIS Runtime's Graphic can also
 * have them set later.
 */
public class Graphic {

    private final Point geometry;
    private final Map<String, Object> attributes;
    private final PictureMarkerSymbol symbol;

    public Graphic(Point geometry, Map<String, Object> attributes, PictureMarkerSymbol symbol) {
        this.geometry = geometry;
        this.attributes = new HashMap<>(attributes);
        this.symbol = symbol;
    }

    public Point getGeometry() {
        return geometry;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public PictureMarkerSymbol getSymbol() {
        return symbol;
    }
}

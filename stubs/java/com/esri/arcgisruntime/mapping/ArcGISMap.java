// Stand-in for ArcGIS Runtime's ArcGISMap: spatial reference, maximum scale and operational layers.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.WebTiledLayer;

import java.util.ArrayList;
import java.util.List;

public class ArcGISMap {

    private final SpatialReference spatialReference;
    private final List<WebTiledLayer> operationalLayers = new ArrayList<>();
    private double maxScale;

    public ArcGISMap(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    /** The closest zoom allowed (the smallest scale denominator); 0 means no limit. */
    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }

    public double getMaxScale() {
        return maxScale;
    }

    /** Drawn in list order, first at the bottom. */
    public List<WebTiledLayer> getOperationalLayers() {
        return operationalLayers;
    }
}

// Stand-in for ArcGIS Runtime's WebTiledLayer: a tile layer described by a URL template with
// {subDomain}, {level}, {row} and {col} placeholders. It fetches no tiles; loadAsync checks the template.
package com.esri.arcgisruntime.layers;

import java.util.ArrayList;
import java.util.List;

public class WebTiledLayer {

    private final String templateUri;
    private final List<String> subDomains;
    private boolean loaded;

    public WebTiledLayer(String templateUri, List<String> subDomains) {
        this.templateUri = templateUri;
        this.subDomains = new ArrayList<>(subDomains);
    }

    public String getTemplateUri() {
        return templateUri;
    }

    public List<String> getSubDomains() {
        return subDomains;
    }

    /** Loaded when the template names level, row and column, and sub-domains if it uses them. */
    public void loadAsync() {
        loaded = templateUri != null && templateUri.contains("{level}") && templateUri.contains("{row}")
                && templateUri.contains("{col}") && (!templateUri.contains("{subDomain}") || !subDomains.isEmpty());
    }

    public boolean isLoaded() {
        return loaded;
    }
}

/*
 * Builds ArcGIS WebTiledLayer objects for three Tianditu WMTS layers in the geographic tile matrix
 * set. It also provides a scale table for 18 levels, computed once in a static block.
 */
package net.evmebex.bokaiyun.gisUtils;

import com.esri.arcgisruntime.layers.WebTiledLayer;

import java.util.Arrays;
import java.util.List;

/**
 * 天地图图层工具: 经纬度投影(TILEMATRIXSET=c, CGCS2000)的 WMTS 瓦片
 */
public class TianDiMapUtils {

    // 天地图开发者密钥, 使用前替换为申请到的 key
    private static final String TIANDITU_KEY = "YOUR_TIANDITU_KEY";
    /**
     * Eight host numbers substituted for {subDomain}, which spreads tile requests over hosts t0 to
     * t7.
     */
    private static final List<String> SUB_DOMAINS = Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7");
    /**
     * String.format fills both %1$s with the layer code, giving for example vec_c and LAYER=vec;
     * {level}, {row} and {col} are left for WebTiledLayer to fill for each tile.
     */
    private static final String URL = "https://t{subDomain}.tianditu.gov.cn/%1$s_c/wmts?SERVICE=WMTS&REQUEST=GetTile"
            + "&VERSION=1.0.0&LAYER=%1$s&STYLE=default&TILEMATRIXSET=c&FORMAT=tiles"
            + "&TILEMATRIX={level}&TILEROW={row}&TILECOL={col}&tk=" + TIANDITU_KEY;

    // 1-18 级比例尺: 第 1 级 256 像素瓦片, 2 块覆盖 360 度, 每级分辨率减半, 按 96 dpi 换算
    private static final double[] SCALES = new double[18];

    static {
        // Metres per degree along the equator of a sphere with radius 6378137 m, about 111319.5.
        double metersPerDegree = 6378137 * Math.PI / 180;
        for (int i = 0; i < SCALES.length; i++) {
            double degreesPerPixel = 360.0 / 512 / Math.pow(2, i);
            // Level 1 (i = 0): 360/512 = 0.703125 degrees per pixel, times 111319.5 is about
            // 78271.5 m per pixel, divided by 0.0254 and times 96 is about 295829355; each later
            // level halves it.
            SCALES[i] = degreesPerPixel * metersPerDegree / 0.0254 * 96;
        }
    }

    public enum LayerType {
        /** 矢量底图 */
        TIANDITU_VECTOR_2000,
        /** 矢量中文注记 */
        TIANDITU_VECTOR_ANNOTATION_CHINESE_2000,
        /** 矢量英文注记 */
        TIANDITU_VECTOR_ANNOTATION_ENGLISH_2000
    }

    public static WebTiledLayer getTianDiMap(LayerType layerType) {
        String layer;
        switch (layerType) {
            case TIANDITU_VECTOR_ANNOTATION_CHINESE_2000:
                layer = "cva";
                break;
            case TIANDITU_VECTOR_ANNOTATION_ENGLISH_2000:
                layer = "eva";
                break;
            // Any other value, TIANDITU_VECTOR_2000 included, selects the vector base map; a null
            // layerType throws NullPointerException at the switch.
            default:
                layer = "vec";
                break;
        }
        return new WebTiledLayer(String.format(URL, layer), SUB_DOMAINS);
    }

    /**
     * 比例尺表, 由小比例尺(远)到大比例尺(近)
     */
    public static double[] getSCALES() {
        // Returns the shared array itself, so a caller's changes are seen by every later caller.
        return SCALES;
    }
}

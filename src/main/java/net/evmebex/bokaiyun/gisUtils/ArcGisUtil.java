/*
 * Adds tap handling and an info popup on top of an ArcGIS MapView. Its touch listener records the
 * down position and treats an up within the touch slop as a tap. A tap hit-tests every graphic of
 * every overlay in screen coordinates: a hit is reported through OnClickMapListener, and a miss
 * hides the popup. showPop and hidePop share popView, so a new popup replaces the one already
 * shown.
 */
package net.evmebex.bokaiyun.gisUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;

import java.util.List;

/**
 * ArcGIS 地图工具: 图层, 点击 marker, 信息弹窗
 */
public class ArcGisUtil {

    private Context mContext;
    private MapView mMapView;
    private OnClickMapListener onClickMapListener;
    private View popView;//当前弹窗
    /**
     * Screen position of the last ACTION_DOWN, compared with ACTION_UP to tell a tap from a drag.
     */
    private float downX;
    private float downY;

    @SuppressLint("ClickableViewAccessibility")
    public ArcGisUtil(Context context, MapView mapView) {
        this.mContext = context;
        this.mMapView = mapView;
        // Device touch slop in pixels; movement up to this distance between down and up still
        // counts as a tap.
        final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    // Both axes must stay within the slop; for example, with a slop of 16 px, a
                    // move of 10 px right and 5 px down is a tap, while 20 px on either axis is
                    // not. Other actions are ignored.
                    case MotionEvent.ACTION_UP:
                        //按下和抬起位置接近时视为单击
                        if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
                            onTap(event.getX(), event.getY());
                        }
                        break;
                }
                // Returning true consumes each event, so the view's own onTouchEvent is not called
                // for it.
                return true;
            }
        });
    }

    /**
     * 创建 GraphicsOverlay 并加到地图上
     */
    public GraphicsOverlay addGraphicsOverlay() {
        // findGraphic searches overlays from last to first, so an overlay added later wins where
        // markers overlap.
        GraphicsOverlay graphicsOverlay = new GraphicsOverlay();
        mMapView.getGraphicsOverlays().add(graphicsOverlay);
        return graphicsOverlay;
    }

    public void setOnClickMapListener(OnClickMapListener onClickMapListener) {
        this.onClickMapListener = onClickMapListener;
    }

    /**
     * 点中 marker 时回调该 marker 和它的位置; 点在空白处时关闭弹窗
     */
    private void onTap(float x, float y) {
        // With no listener set, a hit does nothing and any open popup stays.
        Graphic graphic = findGraphic(x, y);
        if (graphic == null) {
            hidePop();
        } else if (onClickMapListener != null) {
            onClickMapListener.onClickMap(graphic, graphic.getGeometry());
        }
    }

    /**
     * 查找屏幕点所在的 marker 图片(以点为中心), 后加的在上层, 先查
     */
    private Graphic findGraphic(float x, float y) {
        // Fallback hit box for graphics without an image: a 24 dp square. At density 2.0 that is
        // 48 px, so a tap within 24 px of the point on each axis hits.
        int defaultSize = (int) (24 * mContext.getResources().getDisplayMetrics().density);
        List<GraphicsOverlay> overlays = mMapView.getGraphicsOverlays();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            List<Graphic> graphics = overlays.get(i).getGraphics();
            for (int j = graphics.size() - 1; j >= 0; j--) {
                Graphic graphic = graphics.get(j);
                // A graphic without geometry has no screen position and is skipped.
                if (graphic.getGeometry() == null) {
                    continue;
                }
                int w = defaultSize;
                int h = defaultSize;
                if (graphic.getSymbol() != null && graphic.getSymbol().getImage() != null) {
                    BitmapDrawable image = graphic.getSymbol().getImage();
                    // The image's intrinsic pixel size, centred on the graphic's screen point,
                    // becomes its hit box.
                    w = image.getIntrinsicWidth();
                    h = image.getIntrinsicHeight();
                }
                // Converts the map location into view pixels, so the tap and the marker are
                // compared in the same space.
                android.graphics.Point p = mMapView.locationToScreen(graphic.getGeometry());
                // Edges are inclusive; for example, a 40 x 40 image accepts taps up to 20 px from
                // its centre on each axis.
                if (Math.abs(x - p.x) <= w / 2f && Math.abs(y - p.y) <= h / 2f) {
                    return graphic;
                }
            }
        }
        return null;
    }

    /**
     * 在地图点上显示弹窗(弹窗底部中点对准该点), 同时只显示一个
     */
    public void showPop(View view, Point mapPoint) {
        // The previous popup is removed first, so the new one replaces it.
        hidePop();
        popView = view;
        mMapView.addViewAt(view, mapPoint);
    }

    public void hidePop() {
        if (popView != null) {
            mMapView.removeView(popView);
            // Cleared so that a second hidePop does nothing.
            popView = null;
        }
    }

    public interface OnClickMapListener {
        void onClickMap(Graphic graphic, Point mapPoint);
    }
}

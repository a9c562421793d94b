/*
 * Shows a Tianditu vector base map with a labels layer chosen by the "Language" extra, and draws
 * one marker per device parsed from the JSON in GlobalContants.deviceJSON. onCreate builds the
 * map, starts the location display once the location permissions are held, and then loads the
 * markers. Tapping a marker fills the shared info window from that graphic's "snippet", "latitude"
 * and "longitude" attributes. Buttons in that window come back through buttonClick, which either
 * opens the device screen or stores the coordinates in latx, laty and mAddress and shows a sheet
 * whose onClick hands them to an installed Baidu, Gaode or Tencent map app.
 */
package net.evmebex.bokaiyun.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.StringUtils;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.WebTiledLayer;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.LocationDisplay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.adapter.ArcgisMapInfoWindow;
import net.evmebex.bokaiyun.gisUtils.ArcGisUtil;
import net.evmebex.bokaiyun.gisUtils.PermissionUtils;
import net.evmebex.bokaiyun.gisUtils.TianDiMapUtils;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.thingWorxClass.Location;
import net.evmebex.bokaiyun.thingWorxClass.QueryDeviceInfo;
import net.evmebex.bokaiyun.util.MapUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_tianditu)
public class NewOverlayTiandituActivity extends AppCompatActivity implements PermissionUtils.PermissionCallbacks, View.OnClickListener {
    /**
     * Passed to PermissionUtils.requestPermissions; the permission callbacks below receive a
     * request code but do not check it, so every result is handled as this location request.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private static final int REQUEST_PERMISSION_CODE = 0;
    @ViewInject(R.id.arc_map_btn_close)
    private ImageView btnClose;
    private Intent intent;
    private MapView mMapView;
    private ArcGISMap map;
    private ArcgisMapInfoWindow infoWindow;//信息弹窗
    private ArcgisMapInfoWindow curShowWindow;//当前信息弹窗
    private GraphicsOverlay graphicsOverlayDevices;
    private List<Graphic> graphicDevices;
    private List<QueryDeviceInfo> deviceInfoList;
    private ArcGisUtil arcGisUtil;
    private LocationDisplay mLocationDisplay;
    /**
     * latx and laty are set by buttonClick from its lat and lon strings respectively and passed to
     * the navigation apps; both stay 0.0 until a marker's map button is pressed.
     */
    private Double latx=0.0;
    private Double laty=0.0;
    /**
     * Markers are built in EPSG 4326 (WGS 84), while the map itself is created in EPSG 4490 in
     * onCreate.
     */
    final SpatialReference wgs84 = SpatialReference.create(4326);
    final SpatialReference wgs = SpatialReference.create(4490);
    private WebTiledLayer vectorBaseMap;
    private WebTiledLayer vectorBaseMapAnno;
    private String mAddress;
    //上海市中心定位  实例化点
    private Point center = new Point(121.481, 31.227, wgs84);
    /**
     * Both permissions must already be held for onCreate to call startLocation directly; otherwise
     * they are requested and the result arrives through onPermissionsAllGranted or
     * onPermissionsDenied.
     */
    private String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * NEW_TASK lets callers start the screen from a non-activity context; the language string
     * decides which annotation layer onCreate loads.
     */
    public static void actionStart(Context context, String language) {
        Intent intent = new Intent(context, NewOverlayTiandituActivity.class);
        intent.putExtra("Language", language);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tianditu);
        btnClose = (ImageView) findViewById(R.id.arc_map_btn_close);

        mMapView = (MapView) findViewById(R.id.gis_map);

        // ArcGisUtil wraps the map view for tap handling, popup display and overlay creation, so
        // it must exist before the click listener and loadUnitMarkerData use it.
        arcGisUtil = new ArcGisUtil(this, mMapView);
        //设置底图
        SpatialReference defaultSpatia = SpatialReference.create(4490);
        map = new ArcGISMap(defaultSpatia);
        //开启定位
        if (PermissionUtils.hasPermissions(this, permissions)) {
            startLocation();
        } else {
            PermissionUtils.requestPermissions(this, REQUEST_PERMISSION_CODE, permissions);
        }
        // The base layer and its annotation layer are added to the same map's operational layers
        // in that order, base first, so the labels draw above it.
        vectorBaseMap = TianDiMapUtils.getTianDiMap(TianDiMapUtils.LayerType.TIANDITU_VECTOR_2000);

        intent = getIntent();
        String language = intent.getStringExtra("Language");
        //判断是否为中文注记
        if ("CN".equals(language)) {
            vectorBaseMapAnno = TianDiMapUtils.getTianDiMap(TianDiMapUtils.LayerType.TIANDITU_VECTOR_ANNOTATION_CHINESE_2000);
        } else if("EN".equals(language)){
            //英文注记
            vectorBaseMapAnno = TianDiMapUtils.getTianDiMap(TianDiMapUtils.LayerType.TIANDITU_VECTOR_ANNOTATION_ENGLISH_2000);
        }
        List<WebTiledLayer> baseLayers = new ArrayList<>();
        baseLayers.add(vectorBaseMap);
        baseLayers.add(vectorBaseMapAnno);
        //设置地图放大级别
        map.setMaxScale(TianDiMapUtils.getSCALES()[TianDiMapUtils.getSCALES().length - 1]);
        map.getOperationalLayers().addAll(baseLayers);
        mMapView.setMap(map);
        //设置初始级别
        mMapView.setViewpointScaleAsync(TianDiMapUtils.getSCALES()[3]);

        //去除水印
        mMapView.setAttributionTextVisible(false);
        //加载图层
        vectorBaseMap.loadAsync();
        vectorBaseMapAnno.loadAsync();

        //信息弹窗view
        infoWindow = new ArcgisMapInfoWindow(this, 1);

        arcGisUtil.setOnClickMapListener(new ArcGisUtil.OnClickMapListener() {
            @Override
            public void onClickMap(Graphic graphic, Point mapPoint) {
                // Graphics without a "snippet" attribute are ignored; latitude and longitude read
                // here are the unshifted device values, not the offset point geometry the marker
                // is drawn at.
                Object snippet = graphic.getAttributes().get("snippet");
                Double latitude = (Double) graphic.getAttributes().get("latitude");
                Double longitude = (Double) graphic.getAttributes().get("longitude");
                if (snippet != null) {
                    //获取弹出窗view
                    infoWindow.initData(1, snippet.toString(),latitude,longitude);
                    View v = infoWindow.initView();
                    //弹出pop
                    arcGisUtil.showPop(v, mapPoint);
                }
            }
        });

        // The close icon only finishes the activity, which leads to the cleanup in onDestroy.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //加载marker数据
        loadUnitMarkerData();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Location starts only when isAllGranted is true; otherwise this callback does nothing and the
     * map keeps its current view.
     */
    @Override
    public void onPermissionsAllGranted(int requestCode, List<String> perms, boolean isAllGranted) {
        if (isAllGranted) {
            startLocation();
        }
    }

    /**
     * On denial the map is centred on the fixed center point at scale entry 2 instead of the
     * user's position.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        //如果定位权限被拒绝 跳转到上海位置
        moveMapCenter(center);
    }

    //开启定位
    private void startLocation() {
        // Auto-pan is turned off so the view does not follow the device; startAsync returns before
        // a fix arrives, so the location read right after may be null, which the ternary guards
        // against, and the result is only logged.
        mLocationDisplay = mMapView.getLocationDisplay();
        mLocationDisplay.setAutoPanMode(LocationDisplay.AutoPanMode.OFF);
        mLocationDisplay.startAsync();
        Log.d("xyh1","point: "+ mLocationDisplay.getMapLocation());
        Point point = mLocationDisplay.getLocation() == null ? null : mLocationDisplay.getLocation().getPosition();
        if (point !=null){
            Log.d("xyh2","point1: "+ point.toString());
        }
    }


    /**
     * The location display is stopped and the map view disposed before super.onDestroy runs.
     */
    @Override
    protected void onDestroy() {
        mMapView.getLocationDisplay().stop();
        mMapView.dispose();
        super.onDestroy();
    }

    /**
     * On success deviceInfoList holds the parsed devices; on any exception a toast is shown and
     * the list keeps its previous value, null on the first call, so loadUnitMarkerData then draws
     * nothing.
     */
    public void initDeviceInfo() {
        try {
            deviceInfoList = JSON.parseArray(GlobalContants.deviceJSON, QueryDeviceInfo.class);
            if (deviceInfoList != null) {
            }
        } catch (Exception e) {
            Toast.makeText(NewOverlayTiandituActivity.this, getResources().getString(R.string.feedback_map_11), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The "\\A" delimiter matches only at the start of input, so the whole stream is read as one
     * token; an empty stream gives null, and if close throws IOException the trace is printed and
     * the text already read is still returned.
     */
    private static String convertStreamToString(InputStream is) {
        String result = null;
        Scanner s = null;
        try {
            s = new Scanner(is, "UTF-8").useDelimiter("\\A");
            result = s.hasNext() ? s.next() : null;
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The overlay and the three scaled symbols are created before the null check, so an empty
     * overlay is still added when no device data was parsed.
     */
    private void loadUnitMarkerData() {
        //查询数据
        initDeviceInfo();
        //创建 GraphicsOverlay
        graphicsOverlayDevices = arcGisUtil.addGraphicsOverlay();

        //下面需要自己绘制marker 有信息的marker
        PictureMarkerSymbol pinSourceSymbolRed = new PictureMarkerSymbol(new BitmapDrawable(changeSize(R.drawable.local_red_1)));
        PictureMarkerSymbol pinSourceSymbolGreen = new PictureMarkerSymbol(new BitmapDrawable(changeSize(R.drawable.local_gree_1)));
        PictureMarkerSymbol pinSourceSymbolGray = new PictureMarkerSymbol(new BitmapDrawable(changeSize(R.drawable.local_gray_1)));

        graphicDevices = new ArrayList<>();
        if (deviceInfoList == null) {
            return;
        }
        for (QueryDeviceInfo deviceInfo : deviceInfoList) {
            // Each device's location is itself a JSON string parsed into a Location; a null
            // location or an empty latitude or longitude string means no marker for that device.
            Location location = JSON.parseObject(deviceInfo.getLocation(), Location.class);
            if (location != null && !StringUtils.isEmpty(location.getLatitude()) && !StringUtils.isEmpty(location.getLongitude())) {
                // A device is skipped only when both strings are exactly "0.0"; for example
                // latitude "0.0" with longitude "121.5" still gets a marker, and a value written
                // as "0" is not matched.
                if (!"0.0".equals(location.getLatitude()) || !"0.0".equals(location.getLongitude())) {
                    double lat = Double.valueOf(location.getLatitude());
                    double lon = Double.valueOf(location.getLongitude());
                    Point p = null;
                    //坐标偏移修正
                    p = new Point((lon - 0.01106805659000304), (lat - 0.0031826929530017764), wgs84);
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // The whole device record is serialised back to JSON as the snippet, which the
                    // click listener passes to the info window.
                    map.put("snippet", JSON.toJSONString(deviceInfo));
                    map.put("latitude", lat);
                    map.put("longitude", lon);
                    // An alert takes priority over connection state: an alerted device is red even
                    // when connected, a connected one is green, and every other value, including a
                    // missing flag, is gray.
                    if ("true".equals(deviceInfo.getIsAlerted())) {//红色
                        graphicDevices.add(new Graphic(p, map, pinSourceSymbolRed));
                    } else if ("true".equals(deviceInfo.getIsConnected())) {//绿色
                        graphicDevices.add(new Graphic(p, map, pinSourceSymbolGreen));
                    } else if ("false".equals(deviceInfo.getIsConnected())) {//灰色
                        graphicDevices.add(new Graphic(p, map, pinSourceSymbolGray));
                    } else {//灰色
                        graphicDevices.add(new Graphic(p, map, pinSourceSymbolGray));
                    }
                }
            }

        }

        // Graphics are collected in graphicDevices first and added to the overlay in a single
        // addAll.
        graphicsOverlayDevices.getGraphics().addAll(graphicDevices);
    }


    private void moveMapCenter(Point center) {
        /**
         * 第一个参数是中心点，
         * 第二个参数是缩放等级(比例尺级别)
         */
        mMapView.setViewpointCenterAsync(center, TianDiMapUtils.getSCALES()[2]);
    }




    /**
     * Scales the drawable so its height becomes 100 pixels while keeping its aspect ratio; a
     * 50x200 icon uses factor 0.5 and becomes 25x100, and a 40x50 icon is enlarged by a factor of
     * 2 to 80x100.
     */
    private Bitmap changeSize(@DrawableRes int resource) {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), resource);
        int h = icon.getHeight();
        int w = icon.getWidth();
        float scalewh = (float) 100 / h;
        Matrix m = new Matrix();
        m.postScale(scalewh, scalewh);
        return Bitmap.createBitmap(icon, 0, 0, w, h, m, true);
    }


    /**
     * 弹出窗里的点击事件
     *
     * @param v 被点击的按钮
     */
    public void buttonClick(View v, String snippet, String lat, String lon) {
        // The map button parses the lat and lon strings with Double.parseDouble, so a malformed
        // value throws NumberFormatException; the info popup stays open while the navigation sheet
        // shows, whereas the info button closes it after starting DeviceActivity.
        switch (v.getId()) {
            case R.id.map_device_info:
                DeviceActivity.actionStart(this, snippet);
                //关闭弹窗
                arcGisUtil.hidePop();
                break;
            case R.id.map_device_map:
                latx =Double.parseDouble(lat);
                laty =Double.parseDouble(lon);
                mAddress=snippet;
                dhPopupView();
                break;
            default:
                break;
        }
    }
    private Button baidu_btn,gaode_btn,cancel_btn2,tencent_btn;
    private PopupWindow window;
    /**
     * A new sheet and PopupWindow are built on each call and the window field keeps only the
     * latest one, which the cancel button dismisses.
     */
    private void dhPopupView() {
        View select_dh = getLayoutInflater().inflate(R.layout.map_navagation_sheet ,null);
        baidu_btn = (Button) select_dh.findViewById(R.id.baidu_map);
        gaode_btn = (Button)select_dh.findViewById(R.id.gaode_map);
        tencent_btn = (Button)select_dh.findViewById(R.id.tencent_map);
        cancel_btn2 = (Button)select_dh.findViewById(R.id.cancel_map);
        baidu_btn.setOnClickListener(this);
        gaode_btn.setOnClickListener(this);
        tencent_btn.setOnClickListener(this);
        cancel_btn2.setOnClickListener(this);
        window = new PopupWindow();
        window.setContentView(select_dh);//popupwindow 添加布局
        window.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#88323232")));//设置半透明色
        // Focusable together with outside-touchable lets a back press or a tap outside the sheet
        // close it.
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.update();
        window.setClippingEnabled(false);

        Rect visibleFrame = new Rect();
        NewOverlayTiandituActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        int heightNav = getWindow().getDecorView().getHeight();//获取当前窗口的高
        // The y offset lifts the bottom-anchored sheet above the part of the decor view lying
        // below the visible frame; for a decor height of 2340 and a visible bottom of 2208 it sits
        // 132 pixels up.
        window.showAtLocation(select_dh, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, heightNav - visibleFrame.bottom);
    }

    /**
     * Each navigation button first checks that its app is installed and otherwise shows a toast;
     * all three receive latx, laty and mAddress from the last buttonClick, and the sheet stays
     * open after a launch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.baidu_map://百度导航
                if (MapUtil.isBaiduMapInstalled(NewOverlayTiandituActivity.this))
                {
                    //百度地图
                    MapUtil.openBaiDuNavi(NewOverlayTiandituActivity.this,0,0,null,latx,laty,mAddress);
                }else {
                    Toast.makeText(NewOverlayTiandituActivity.this, getResources().getString(R.string.feedback_map_12),Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.gaode_map:
                if (MapUtil.isGdMapInstalled(NewOverlayTiandituActivity.this)) {
                    //高德地图
                    MapUtil.openGaoDeNavi(NewOverlayTiandituActivity.this,0,0,null,latx,laty,mAddress);

                }
                else
                {
                    Toast.makeText(NewOverlayTiandituActivity.this,  getResources().getString(R.string.feedback_map_13),Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tencent_map://腾讯导航
                if (MapUtil.isTencentMapInstalled(NewOverlayTiandituActivity.this))
                {
                    MapUtil.openTencentMap(NewOverlayTiandituActivity.this,0,0,null,latx,laty,mAddress);
                }
                else
                {
                    Toast.makeText(NewOverlayTiandituActivity.this,  getResources().getString(R.string.feedback_map_14),Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.cancel_map:
                if (window!= null) {
                    window.dismiss();
                }
                break;
        }
    }
}

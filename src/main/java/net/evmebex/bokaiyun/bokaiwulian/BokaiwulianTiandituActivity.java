/*
 * Shows managed devices as colour-coded markers on a web-tiled base map with an annotation layer,
 * and lets the user open a device's details or hand its coordinates to an installed navigation
 * app. onCreate builds the map, registers the marker click handler, asks for location permission
 * and then calls loadUnitMarkerData, which parses GlobalContants.deviceJSON into graphics. Tapping
 * a marker fills the shared infoWindow from the graphic's attributes. buttonClick stores the
 * chosen device's coordinates and address in fields, opens the chooser popup from dhPopupView, and
 * onClick reads those fields. Permission results come back through PermissionUtils to
 * onPermissionsAllGranted or onPermissionsDenied, which either start location display or centre
 * the map on the default point.
 */
package net.evmebex.bokaiyun.bokaiwulian;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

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
import net.evmebex.bokaiyun.activity.DeviceActivity;
import net.evmebex.bokaiyun.adapter.ArcgisMapInfoWindow;
import net.evmebex.bokaiyun.domain.DeviceCreatDataInfo;
import net.evmebex.bokaiyun.gisUtils.ArcGisUtil;
import net.evmebex.bokaiyun.gisUtils.PermissionUtils;
import net.evmebex.bokaiyun.gisUtils.TianDiMapUtils;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.util.MapUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_tianditu)
public class BokaiwulianTiandituActivity extends AppCompatActivity implements PermissionUtils.PermissionCallbacks, View.OnClickListener {
    @ViewInject(R.id.arc_map_btn_close)
    private ImageView btnClose;
    private Intent intent;
    private WebTiledLayer vectorBaseMap;
    private WebTiledLayer vectorBaseMapAnno;
    private ArcGisUtil arcGisUtil;
    private ArcGISMap map;
    private MapView mMapView;
    private LocationDisplay mLocationDisplay;

    private List<DeviceCreatDataInfo> deviceInfoList;//设备管理列表
    private List<Graphic> graphicDevices;
    private GraphicsOverlay graphicsOverlayDevices; //设备图层
    private ArcgisMapInfoWindow infoWindow;

    private static final int REQUEST_PERMISSION_CODE = 0;
    /**
     * Spatial reference for device markers and the default centre; the map itself is built in 4490
     * in onCreate, so points are given their reference explicitly.
     */
    final SpatialReference wgs84 = SpatialReference.create(4326);

    final SpatialReference wgs = SpatialReference.create(4490);
    /**
     * Fallback view centre, used when permission is denied or no location fix is available yet.
     */
    private Point center = new Point(121.481,31.227 , wgs84);
    private ArcgisMapInfoWindow curShowWindow;
    private Button baidu_btn;
    private Button gaode_btn;
    private Button tencent_btn;
    private Button cancel_btn2;
    /**
     * latx, laty and mAddress are written by buttonClick and read later by onClick, so they always
     * hold the last device chosen for navigation.
     */
    private Double latx=0.0;
    private Double laty=0.0;
    private String mAddress;
    /**
     * Holds the most recently shown navigation popup so the cancel button can dismiss it.
     */
    private PopupWindow window;

    /**
     * NEW_TASK lets this start from a non-Activity context; any failure to start is only printed,
     * not rethrown.
     */
    public static void actionStart(Context context, String language) {
        Intent intent = new Intent(context, BokaiwulianTiandituActivity.class);
        intent.putExtra("Language", language);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tianditu);
        btnClose=(ImageView)findViewById(R.id.arc_map_btn_close);

        mMapView = (MapView) findViewById(R.id.gis_map);
        arcGisUtil = new ArcGisUtil(this, mMapView);

        final SpatialReference spatialReference =  SpatialReference.create(4490);

        map = new ArcGISMap(spatialReference);
        vectorBaseMap = TianDiMapUtils.getTianDiMap(TianDiMapUtils.LayerType.TIANDITU_VECTOR_2000);
        intent = getIntent();
        String language = intent.getStringExtra("Language");

        // Language must be "CN" or "EN": no other value assigns vectorBaseMapAnno, which is added
        // and loaded below.
        if ("CN".equals(language)) {
            vectorBaseMapAnno = TianDiMapUtils.getTianDiMap(TianDiMapUtils.LayerType.TIANDITU_VECTOR_ANNOTATION_CHINESE_2000);
        } else if ("EN".equals(language)) {
            vectorBaseMapAnno =TianDiMapUtils.getTianDiMap(TianDiMapUtils.LayerType.TIANDITU_VECTOR_ANNOTATION_ENGLISH_2000);
        }

        List<WebTiledLayer> baseMaps = new ArrayList<>();
        baseMaps.add(vectorBaseMap);
        baseMaps.add(vectorBaseMapAnno);
        // Limits zoom-in to the last (largest-scale) entry of the tile scale table; the initial
        // view uses entry 3.
        map.setMaxScale(TianDiMapUtils.getSCALES()[TianDiMapUtils.getSCALES().length - 1]);
        map.getOperationalLayers().addAll(baseMaps);
        mMapView.setMap(map);
        mMapView.setViewpointScaleAsync(TianDiMapUtils.getSCALES()[3]);
        mMapView.setAttributionTextVisible(false);
        vectorBaseMap.loadAsync();
        vectorBaseMapAnno.loadAsync();

        //创建设备弹框
        infoWindow = new ArcgisMapInfoWindow(this, 2);
        arcGisUtil.setOnClickMapListener(new ArcGisUtil.OnClickMapListener() {
            @Override
            public void onClickMap(Graphic item, Point point) {
                // Only graphics carrying a "snippet" attribute open the popup; latitude and
                // longitude are the unshifted values stored by loadUnitMarkerData, not the
                // marker's displayed position.
                Object snippet = item.getAttributes().get("snippet");
                Double latitude = (Double) item.getAttributes().get("latitude");
                Double longitude = (Double) item.getAttributes().get("longitude");

                if (snippet != null) {
                    infoWindow.initData(2, snippet.toString(), latitude, longitude);
                    View initView = infoWindow.initView();
                    arcGisUtil.showPop(initView, point);
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        //1.检测当前是否有获取基站定位的权限
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("获取当前位置权限");
        builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        // Four paths: coarse and background both granted starts location at once; coarse only asks
        // for background alone (code 200); neither granted asks for coarse only from Android 11
        // (R) on, or coarse plus background below it (code 100). The negative button does nothing,
        // so no permission callback runs when it is chosen.
        boolean coarseGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (coarseGranted) {
            boolean backgroundGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (backgroundGranted) {
                startLocation();
            } else {
                // Both branches here show the same message and request the same array; the SDK
                // level makes no difference on this path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    builder.setMessage("需要提供位置权限, 用于显示当前设备与管理设备的相对位置显示，请在设置页面选择始终允许").setPositiveButton("确定", (dialogInterface, i) -> ActivityCompat.requestPermissions(this, permissions, 200));
                    builder.show();
                } else {
                    builder.setMessage("需要提供位置权限, 用于显示当前设备与管理设备的相对位置显示，请在设置页面选择始终允许").setPositiveButton("确定", (dialogInterface, i) -> ActivityCompat.requestPermissions(this, permissions, 200));
                    builder.show();
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setMessage("需要提供位置权限, 用于显示当前设备与管理设备的相对位置显示，请在设置页面选择始终允许").setPositiveButton("确定", (dialogInterface, i) -> ActivityCompat.requestPermissions(this, permissionsB, 100));
                builder.show();
            } else {
                builder.setMessage("需要提供位置权限, 用于显示当前设备与管理设备的相对位置显示，请在设置页面选择始终允许").setPositiveButton("确定", (dialogInterface, i) -> ActivityCompat.requestPermissions(this, permissionsA, 100));
                builder.show();
            }
        }

        // Markers load regardless of the permission outcome, because the dialog is asynchronous
        // and this runs straight after it is shown.
        loadUnitMarkerData();
    }


    /**
     * These arrays are instance fields, so they are initialised before onCreate runs even though
     * they are declared after it.
     */
    private String [] permissionsA = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    private String [] permissionsB = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passes this activity as the callbacks receiver, whose onPermissionsAllGranted and
        // onPermissionsDenied respond to the outcome.
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    String [] permissions = {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    @Override
    public void onPermissionsAllGranted(int requestCode, List<String> permission, boolean isAllGranted) {
        // A partial grant does nothing here; only isAllGranted starts location display.
        if (isAllGranted) {
            startLocation();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> permission) {
        //跳转到中心位置
        moveMapCenter(center);
    }

    /**
     * Auto-pan is off so the map does not follow the user; startAsync is asynchronous, so right
     * after it the location is usually still null and the map falls back to the default centre.
     */
    private void startLocation() {

        mLocationDisplay = mMapView.getLocationDisplay();
        mLocationDisplay.setAutoPanMode(LocationDisplay.AutoPanMode.OFF);
        mLocationDisplay.startAsync();
        Log.d("xyh1", "point: " + mLocationDisplay.getMapLocation());

        if (mLocationDisplay.getLocation() == null || mLocationDisplay.getLocation().getPosition() == null) {
            moveMapCenter(center);
        }

    }

    @Override
    protected void onDestroy() {
        // Location display is stopped and the MapView disposed before super.onDestroy so map
        // resources are released while the view still exists.
        mMapView.getLocationDisplay().stop();
        mMapView.dispose();
        super.onDestroy();
    }

    /**
     * 解析设备数据
     */
    public void initDeviceInfo() {
        try {

            // On a parse exception only a toast is shown and deviceInfoList keeps its previous
            // value (null on first load), which makes loadUnitMarkerData add no markers.
            deviceInfoList = JSON.parseArray(GlobalContants.deviceJSON, DeviceCreatDataInfo.class);
            if (deviceInfoList == null) { return;}

        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.feedback_map_11), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The "\\A" delimiter matches only the start of input, so the whole stream becomes one token;
     * an empty stream returns null. The stream is closed here whether or not it had content.
     */
    private static String convertStreamToString(InputStream is) {
        String s = null;
        try {
            Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
            if (scanner.hasNext()) {
                s = scanner.next();
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return s;
    }

    @Override
    public void onClick(View v) {
        // The three app cases send fixed 0.0, 0.0 and null as the first three arguments, then the
        // coordinates and address stored by buttonClick; a missing app only shows a toast.
        switch (v.getId()) {
            case R.id.baidu_map:
                if (MapUtil.isBaiduMapInstalled(this)) {
                    MapUtil.openBaiDuNavi(this, 0.0, 0.0, null, this.latx,this.laty, this.mAddress);
                } else {
                    Toast.makeText(this,getResources().getString(R.string.feedback_map_12), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.gaode_map:
                if (MapUtil.isGdMapInstalled(this)) {
                    MapUtil.openGaoDeNavi(this, 0.0, 0.0, null, this.latx,this.laty, this.mAddress);
                } else {
                    Toast.makeText(this,getResources().getString(R.string.feedback_map_13), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tencent_map:
                if (MapUtil.isTencentMapInstalled(this)) {
                    MapUtil.openTencentMap(this, 0.0, 0.0, null, this.latx,this.laty, this.mAddress);
                } else {
                    Toast.makeText(this,getResources().getString(R.string.feedback_map_14), Toast.LENGTH_SHORT).show();
                }
                break;
            // Cancel falls through to default, which just breaks.
            case R.id.cancel_map:
                if (window != null) {
                    window.dismiss();
                }
            default:
                break;

        }
    }


    /**
     * Depends on initDeviceInfo running first to fill deviceInfoList; the overlay is added even
     * when no device data exists, so it stays empty.
     */
    private void loadUnitMarkerData() {
        initDeviceInfo();
        graphicsOverlayDevices = arcGisUtil.addGraphicsOverlay();


        //报警
        PictureMarkerSymbol pictureMarkerSymbol_alarm = new PictureMarkerSymbol(new BitmapDrawable(changeSize(R.drawable.local_red_1)));
        //未报警在线
        PictureMarkerSymbol pictureMarkerSymbol_online = new PictureMarkerSymbol(new BitmapDrawable(changeSize(R.drawable.local_gree_1)));
        //离线显示
        PictureMarkerSymbol pictureMarkerSymbol_offline = new PictureMarkerSymbol(new BitmapDrawable(changeSize(R.drawable.local_gray_1)));

        graphicDevices = new ArrayList<>();
        if (deviceInfoList == null) {
            return;
        }

        for (DeviceCreatDataInfo unitDeviceInfo: deviceInfoList) {

            // Devices with an empty coordinate are skipped; only the exact strings "0.0" for both
            // values are treated as unset, so "0" or "0.00" still produce a marker.
            if (StringUtils.isEmpty(unitDeviceInfo.getDeviceLatitude()) || StringUtils.isEmpty(unitDeviceInfo.getDeviceLongitude())) {
                continue;
            } else if ("0.0".equals(unitDeviceInfo.getDeviceLatitude()) && "0.0".equals(unitDeviceInfo.getDeviceLongitude())) {
                //如果是0，0，略过
                continue;
            }
            // Double.valueOf throws on a non-numeric string, which would stop the whole loop.
            double latitude = Double.valueOf(unitDeviceInfo.getDeviceLatitude());
            double longitude = Double.valueOf(unitDeviceInfo.getDeviceLongitude());
            //坐标偏移修正
            Point point = new Point(longitude-0.01106805659000304,latitude-0.0031826929530017764, wgs84);

            HashMap<String, Object> attr = new HashMap<>();
            // The full device object is serialised as JSON so the click handler can pass it to the
            // info window without another lookup.
            attr.put("snippet", JSON.toJSONString(unitDeviceInfo));
            attr.put("latitude", latitude);
            attr.put("longitude", longitude);
            // Alarm status "1" wins over connection state and gets the red icon; otherwise
            // "online" gets green and "offline" or any other status gets grey.
            if ("1".equals(unitDeviceInfo.getDeviceAlarmStatus())) {
                //报警在线
                graphicDevices.add(new Graphic(point, attr, pictureMarkerSymbol_alarm));
            } else {
                if ("online".equals(unitDeviceInfo.getDeviceStatus().getStatus())) {
                    //未报警在线
                    graphicDevices.add(new Graphic(point, attr, pictureMarkerSymbol_online));
                } else if ("offline".equals(unitDeviceInfo.getDeviceStatus().getStatus())) {
                    //离线显示
                    graphicDevices.add(new Graphic(point, attr, pictureMarkerSymbol_offline));
                } else {
                    //离线显示
                    graphicDevices.add(new Graphic(point, attr, pictureMarkerSymbol_offline));

                }
            }

        }
        graphicsOverlayDevices.getGraphics().addAll(graphicDevices);
    }

    private void moveMapCenter(Point point) {
        //跳转到中心位置
        mMapView.setViewpointCenterAsync(point, TianDiMapUtils.getSCALES()[2]);
    }

    /**
     * Both factors are 100 / height, so the bitmap keeps its aspect ratio and ends 100 px tall,
     * e.g. 50x80 becomes about 62x100.
     */
    private Bitmap changeSize(@DrawableRes int drawableResId) {
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), drawableResId);
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int newHeight = 100;
        float scaleWidth = ((float) newHeight) / height;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
    }


    /**
     *
     * @param view 被点击的按钮
     * @param mAddress 设备地址
     * @param latx 纬度
     * @param laty 经度
     */
    public void buttonClick(View view, final String mAddress, String latx, String laty) {
        switch (view.getId()) {
            case R.id.map_device_info:
                //设备详情
                DeviceActivity.actionStart(this, mAddress);
                // The info window is closed after launching device details; the navigation case
                // leaves it open under the chooser.
                arcGisUtil.hidePop();
                break;
            case R.id.map_device_map:
                // These stored values are what onClick later passes to the navigation apps.
                this.latx =  Double.parseDouble(latx);
                this.laty =  Double.parseDouble(laty);
                this.mAddress = mAddress;
                dhPopupView();
                break;
            default:
                break;
        }
    }
    /**
     * 导航方式选择弹框
     *
     */
    private void dhPopupView() {
        // 设备下方显示弹框
        View view = getLayoutInflater().inflate(R.layout.map_navagation_sheet, null);

        // A fresh layout and popup are built on every call; the button fields and window are
        // overwritten, so onClick always acts on the latest popup.
        baidu_btn = (Button) view.findViewById(R.id.baidu_map);
        gaode_btn = (Button) view.findViewById(R.id.gaode_map);
        tencent_btn = (Button)  view.findViewById(R.id.tencent_map);
        cancel_btn2 = (Button)  view.findViewById(R.id.cancel_map);

        baidu_btn.setOnClickListener(this);
        gaode_btn.setOnClickListener(this);
        tencent_btn.setOnClickListener(this);
        cancel_btn2.setOnClickListener(this);

        window = new PopupWindow();
        window.setContentView(view);
        window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#88323232")));
        // Focusable plus outside-touchable lets a tap outside or the back key dismiss the popup
        // without the cancel button.
        window.setFocusable(true); //获取焦点
        window.setOutsideTouchable(true); //设置popwindow以外区域点击，触发popwindow去除事件
        window.update();
        // Clipping disabled allows the popup to extend over the screen edges.
        window.setClippingEnabled(false);//覆盖屏幕
        Rect outRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        // The y offset is decor height minus visible frame bottom, e.g. 2340 - 2214 = 126 px,
        // lifting the popup above the covered strip at the bottom.
        int screenHeight = getWindow().getDecorView().getHeight();
        //y轴偏移量为屏幕底部被遮挡的高度
        window.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, screenHeight - outRect.bottom);
    }

}

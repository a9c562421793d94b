/*
 * Shows every device from the global device JSON as a colour-coded marker on a Google Map and
 * centres the camera on a single fix of the user's position. Startup runs in this order: onCreate
 * asks for the map, onMapReady draws the device markers, and once location permission is held a
 * GoogleApiClient connects. onConnected then requests fused location updates, and
 * onLocationChanged places a green marker and stops the updates. Marker clicks, map clicks and the
 * info window adapter share curShowWindowMarker and infoWindowShown to decide when the open window
 * closes. onClick hands the stored target latx/laty and mAddress to an installed third-party
 * navigation app.
 */
package net.evmebex.bokaiyun.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.StringUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.adapter.GoogleMapInfoWindow;
import net.evmebex.bokaiyun.bokaiwulian.BokaiwulianOverlayGoogleMapActivity;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.permission.PermissionRequest;
import net.evmebex.bokaiyun.thingWorxClass.QueryDeviceInfo;
import net.evmebex.bokaiyun.util.MapUtil;

import org.xutils.view.annotation.Event;
import org.xutils.x;

/**
 * Registers itself as the map, location, client-connection, map-click and marker-click listener,
 * so the callbacks below all run on this one activity instance.
 */
public class NewOverlayGoogleMapActivity extends AppCompatActivity implements OnMapReadyCallback,
        View.OnClickListener,
        LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {


    /**
     *  请求单个权限的请求码
     */
    private static final int REQUEST_CODE_PERMISSION_SINGLE = 100;
    /**
     * 请求单个显示设置界面的请求码
     */
    private static final int REQUEST_CODE_SETTING = 300;
    /**
     * Rebuilt on every onStart, so the permission check repeats each time the activity becomes
     * visible.
     */
    private PermissionRequest permissionRequest;


    //图层管理 Fragment是谷歌地图的
    private GoogleApiClient mGoogleApiClient;              //公开的客户端主入口 Google Api客户端见
    private LocationRequest mLocationRequest;              //表示对fushedlocationproviderapi进行请求而维护的常量和参数的集合
    private GoogleMap mMap;
    private MapView mapView;
    private Marker mCurrLocationMarker;
    private Location mLastLocation;
    /**
     * onMarkerClick compares clicked markers against this value to tell the user's own marker
     * apart from device markers; it stays null until the first location fix.
     */
    private LatLng myLatLng;   //我的位置经纬度(实打实显示我的位置的经纬度信息)
    private static final String TAG = BokaiwulianOverlayGoogleMapActivity.class.getSimpleName();
    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this activity from a Context that is not an
     * Activity.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, NewOverlayGoogleMapActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    private Double latx = 0.0, laty = 0.0;    // 目标点经纬度
    private LinearLayout gmap_infowindow;    //覆盖图标
    private PopupWindow window;     //  选择百度、高德、腾讯地图弹出的pop

    private Button gaode_btn;
    private Button baidu_btn;
    private Button cancel_btn2;
    private Button tencent_btn;
    private String mAddress;

    /**
     *   map_infoWindow
     */
    private GoogleMapInfoWindow adapter;
    /**
     * The last device marker the user tapped; infoWindowClick and onMapClick hide its info window.
     */
    private Marker curShowWindowMarker;
    /**
     * False right after a marker tap; the first map click sets it to true and the second map click
     * closes the window.
     */
    private boolean infoWindowShown = false;

    private CameraPosition cameraPosition;

    /**
     * Bound to the close view by x.view().inject in onCreate; without that injection this handler
     * never fires.
     */
    @Event(value = R.id.close_new_activity)
    private void onClickClose(View v) {
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_overlay_google_map);
        // Must run after setContentView so that xUtils can find the views named in the @Event
        // annotations.
        x.view().inject(this);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.google_map);
        // The map loads asynchronously, so mMap stays null until onMapReady runs.
        mapFragment.getMapAsync(this);

    }
    @Override
    protected void onStart() {
        super.onStart();
        //添加获取权限检测 检查权限，没有权限会申请权限
        permissionRequest = new PermissionRequest(this, new PermissionRequest.PermissionCallback() {
            // Sets up location only when the map already exists and no client has been built yet.
            // This prevents a second client when onMapReady has already built one, or when onStart
            // runs again.
            @Override
            public void onSuccessful() {
                Toast.makeText(NewOverlayGoogleMapActivity.this, getResources().getString(R.string.feedback_map_1), Toast.LENGTH_LONG).show();
                if (mMap != null && mGoogleApiClient == null) {
                    buildGoogleApiClient();
                    mMap.setMyLocationEnabled(true);
                }
            }
            @Override
            public void onFailure() {
                Toast.makeText(NewOverlayGoogleMapActivity.this, getResources().getString(R.string.feedback_map_2), Toast.LENGTH_LONG).show();
            }
        });
        gmap_infowindow = (LinearLayout) LayoutInflater.from(NewOverlayGoogleMapActivity.this).inflate(R.layout.baidumap_infowindow, null);  // 将xml文件转换成View对象
        // The result arrives through onSuccessful or onFailure on the callback above.
        permissionRequest.request();    //检查权限 有就请求 无就不会请求
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {   //地图准备
        mMap = googleMap;  // 谷歌地图
        // Device markers are drawn first, so they appear even when location permission is missing.
        initDeviceInfo();
        // Below M, location permission is granted at install. On M and later, the client and the
        // blue dot are set up here if permission is already granted when the map becomes ready,
        // else once it is granted (onSuccessful).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
                mMap.setMyLocationEnabled(true);
            }
        }
        else {
            buildGoogleApiClient();
            mMap.setMyLocationEnabled(true);
        }
        // The info window adapter must be installed before markers are tapped, because it renders
        // the JSON snippet that initDeviceInfo stores on each marker.
        mMap.setOnMapClickListener(this);
        adapter = new GoogleMapInfoWindow(NewOverlayGoogleMapActivity.this);
        mMap.setOnMarkerClickListener(this);
        mMap.setInfoWindowAdapter(adapter);
        mMap.setOnInfoWindowClickListener(adapter);
    }

    /**
     * Connecting is asynchronous; requesting location updates waits for onConnected.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                /**
                 * ConnectionCallbacks 是 Google API 客户端在连接到 Google Play 服务时以及在意外断开连接后调用的回调接口
                 * OnConnectionFailedListener 是用于监听 Google Play 服务的连接失败的回调接口。如果未处理这些连接失败，应用的功能会受限。
                 * Api 为由 GoogleApiClient 管理的特定 API 指定一个或多个可选的 Api.ApiOptions。
                 */
                .addConnectionCallbacks(this)       // ConnectionCallbacks接口
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates are asked for every 1000 ms at balanced power accuracy, but onLocationChanged
        // removes them after the first fix.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Permission is checked again because requestLocationUpdates needs it at call time, and
        // the client may connect after permission has been revoked.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    public void initDeviceInfo(){
        List<QueryDeviceInfo> deviceArray;
        try {
            // Any exception in this block aborts the remaining devices and shows a toast. Examples
            // are malformed JSON, a null location object, or a coordinate string that is not a
            // number. Markers that were already added stay on the map.
            deviceArray = JSON.parseArray(GlobalContants.deviceJSON, QueryDeviceInfo.class);
            if (deviceArray == null){
                return;
            }
            int len = deviceArray.size();
            for (int i=0; i < len; i++){
                // Devices with a null or empty location string are skipped without a marker.
                if (!StringUtils.isEmpty(deviceArray.get(i).getLocation())) {
                    net.evmebex.bokaiyun.thingWorxClass.Location location = JSON.parseObject(deviceArray.get(i).getLocation(), net.evmebex.bokaiyun.thingWorxClass.Location.class);
                    // The coordinates are text inside a nested JSON string; Float.parseFloat
                    // rounds them to float precision before LatLng widens them to double.
                    float baidu_lat = Float.parseFloat(location.getLatitude());
                    // Both values must exceed 0.1 for a marker. For example, latitude 22.5 with
                    // longitude 113.9 is drawn, while latitude -33.8, or any value at zero, is
                    // not.
                    double baidu_lon = Float.parseFloat(location.getLongitude());
                    // A device whose longitude or latitude is 0.1 or less gets no marker.
                    if (baidu_lon > 0.1 && baidu_lat > 0.1){
                        LatLng latLng = new LatLng(baidu_lat, baidu_lon);

                        BitmapDescriptor bitmap_goal;
                        // The icon follows a precedence. An alert ("true") gives red, whatever the
                        // connection state. Otherwise isConnected "true" gives green. "false",
                        // null or any other value gives gray.
                        if ("true".equals(deviceArray.get(i).getIsAlerted())){
                            bitmap_goal = BitmapDescriptorFactory
                                    .fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.local_red_1));
                        }
                        else if("true".equals(deviceArray.get(i).getIsConnected())){
                            bitmap_goal = BitmapDescriptorFactory
                                    .fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.local_gree_1));
                        }
                        else if ("false".equals(deviceArray.get(i).getIsConnected())){
                            bitmap_goal = BitmapDescriptorFactory
                                    .fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.local_gray_1));
                        }
                        else {
                            bitmap_goal = BitmapDescriptorFactory
                                    .fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.local_gray_1));
                        }

                        // The whole device record is serialised into the snippet, so the info
                        // window adapter can show it and pass it on when the window is clicked.
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(latLng)
                                .snippet(JSONObject.toJSONString(deviceArray.get(i)))  /* 设备信息以 JSON 传给信息窗口 */
                                .icon(bitmap_goal)
                                .zIndex(9)
                                .draggable(true);
                        // The returned Marker is not kept, so these markers can later be matched
                        // only through click callbacks.
                        mMap.addMarker(markerOptions);
                    }
                }
            }
        }
        catch (Exception e){
            Toast.makeText(this, getResources().getString(R.string.feedback_map_11), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        //Place current location marker
        mLastLocation = location;

        // Each call adds a new marker without removing mCurrLocationMarker, but updates are
        // removed below, so normally only one fix arrives.
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);

        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        mCurrLocationMarker = mMap.addMarker(markerOptions);

        //move map camera
        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        // The camera first jumps to the fix and then animates to zoom level 11.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(11));
        // Stored so that onMarkerClick ignores taps on this marker; equals compares the exact
        // coordinates.
        myLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        //stop location updates
        if (mGoogleApiClient != null) {
            // Stops further updates after the first fix, which makes the centring a one-shot
            // action.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Closing takes two map clicks while a device info window is open. The first click only
        // sets the flag; the second click hides the window.
        if(curShowWindowMarker!=null
                && curShowWindowMarker.isInfoWindowShown() && !infoWindowShown) {
            // 判断infowindow是否已经显示 点击一次
            infoWindowShown = true;
        }
        else if (curShowWindowMarker != null && curShowWindowMarker.isInfoWindowShown() && infoWindowShown) {   //判断图标显示 和 窗口显示 则会关闭窗口 点击两次
            curShowWindowMarker.hideInfoWindow();
        }
    }

    /**
     * 初始显示不调用这个方法
     * 点击图层才会调用
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Taps on the own-location marker leave curShowWindowMarker unchanged, so that marker's
        // window is not tracked for closing.
        if (!marker.getPosition().equals(myLatLng)){
            curShowWindowMarker = marker;
            infoWindowShown=false;
        }
        // Returning false keeps the map's default marker-click behaviour, so it still opens the
        // info window.
        return false;
    }

    /**
     * 後台設備界面中詳情部分
     */
    public void infoWindowClick(String device){
        // Receives the device JSON from the info window and opens the detail screen, then hides
        // the window of the marker last recorded by onMarkerClick.
        DeviceActivity.actionStart(NewOverlayGoogleMapActivity.this, device);
        curShowWindowMarker.hideInfoWindow();
    }

    @Override
    public void onClick(View view) {
        // The 0, 0 and null arguments are passed unchanged to each MapUtil call; only latx, laty
        // and mAddress vary, and they keep their defaults of 0.0 and null unless they are
        // assigned.
        switch (view.getId()) {
            // 直接的经纬度 保存的
            case R.id.baidu_map:
                // Each navigation branch first checks that the app is installed, and otherwise
                // shows a toast naming the missing app.
                if (MapUtil.isBaiduMapInstalled(this)) {
                    MapUtil.openBaiDuNavi(NewOverlayGoogleMapActivity.this,
                            0,0,null,
                            latx,laty, mAddress);
                } else {
                    Toast.makeText(NewOverlayGoogleMapActivity.this, getResources().getString(R.string.feedback_map_12), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.gaode_map:
                if (MapUtil.isGdMapInstalled(this)) {
                    MapUtil.openGaoDeNavi(NewOverlayGoogleMapActivity.this,
                            0,0,null,
                            latx,laty, mAddress);
                } else {
                    Toast.makeText(NewOverlayGoogleMapActivity.this, getResources().getString(R.string.feedback_map_13), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tencent_map:
                if (MapUtil.isTencentMapInstalled(this)) {
                    MapUtil.openTencentMap(NewOverlayGoogleMapActivity.this,
                            0,0,null,
                            latx,laty, mAddress);
                } else {
                    Toast.makeText(NewOverlayGoogleMapActivity.this, getResources().getString(R.string.feedback_map_14), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.cancel_map:
                // window may still be null if the popup was never created, which is why it is
                // checked first.
                if (window != null)
                    window.dismiss();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (mGoogleApiClient != null) {
            // Ending the activity disconnects the client, which also ends any location updates
            // still pending on it.
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * A suspended connection is ignored; updates resume only if the client reconnects and
     * onConnected runs again.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * A failed connection is ignored, so no location marker appears and the camera stays where it
     * is, while the device markers remain.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }
}

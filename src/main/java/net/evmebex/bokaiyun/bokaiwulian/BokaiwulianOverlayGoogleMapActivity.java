/*
 * Shows the devices from a global JSON list as coloured markers on a Google map, and centres the
 * map once on the user's location. When the map fragment reports ready, initDeviceInfo adds one
 * marker for each device that has usable coordinates, with the device's JSON stored in the marker
 * snippet. Once location permission is available, a GoogleApiClient is built. Its onConnected asks
 * for fused location updates, and the first fix in onLocationChanged adds a green marker, moves
 * the camera and stops the updates. The client is built either in onMapReady, when permission is
 * already granted, or in the permission callback from onStart, when the map is already ready.
 * Marker clicks and map clicks share curShowWindowMarker and infoWindowShown to decide when a
 * device info window is hidden.
 */
package net.evmebex.bokaiyun.bokaiwulian;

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
import net.evmebex.bokaiyun.activity.DeviceActivity;
import net.evmebex.bokaiyun.adapter.GoogleMapInfoWindow;
import net.evmebex.bokaiyun.domain.DeviceCreatDataInfo;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.permission.PermissionRequest;
import net.evmebex.bokaiyun.util.MapUtil;

import org.xutils.view.annotation.Event;
import org.xutils.x;

public class BokaiwulianOverlayGoogleMapActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener, LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener{
    private static final String TAG = "BokaiwulianOverlayGoogleMapActivity";

    private MapView mapView;

    private GoogleMap mMap;
    /**
     * Set to the green marker of the latest fix; each onLocationChanged call adds a new marker
     * rather than moving this one.
     */
    private Marker mCurrLocationMarker;
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    private LocationRequest mLocationRequest;

    private LinearLayout gmap_infowindow;

    private PermissionRequest permissionRequest;

    /**
     * Position of the user's own marker; onMarkerClick compares clicked markers against it so that
     * this marker never becomes curShowWindowMarker.
     */
    private LatLng myLatLng;
    /**
     * Marker whose info window the last device click opened; together with infoWindowShown it lets
     * onMapClick keep the window open on the first map click and hide it on a later one.
     */
    private Marker curShowWindowMarker;
    private boolean infoWindowShown=false;

    private GoogleMapInfoWindow adapter;
    private CameraPosition cameraPosition;

    private Button baidu_btn,gaode_btn,tencent_btn,cancel_btn2;
    private PopupWindow window;

    /**
     * Destination handed to the external navigation apps in onClick; the start point passed there
     * is 0.0, 0.0 with no name.
     */
    private Double latx=0.0;
    private Double laty=0.0;
    private String mAddress;

    private static final int REQUEST_CODE_SETTING = 300;
    private static final int REQUEST_CODE_PERMISSION_SINGLE = 100;


    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a Context that is not an
     * Activity.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, BokaiwulianOverlayGoogleMapActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * xUtils binds this handler to the close view when x.view().inject(this) runs in onCreate.
     */
    @Event(R.id.close_new_activity)
    private void onClickClose(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_overlay_google_map);

        // Injection follows setContentView so that the @Event handler can find the close view in
        // the inflated layout.
        x.view().inject(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.google_map);
        // Map setup continues asynchronously in onMapReady; mMap stays null until then, which is
        // why the permission callback checks it.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new PermissionRequest is created on every onStart, so the request and its toasts
        // repeat each time the activity returns to the foreground.
        permissionRequest = new PermissionRequest(BokaiwulianOverlayGoogleMapActivity.this, new PermissionRequest.PermissionCallback() {
            @Override
            public void onSuccessful() {
                Toast.makeText(BokaiwulianOverlayGoogleMapActivity.this, getResources().getString(R.string.feedback_map_1), Toast.LENGTH_LONG).show();
                // Builds the client here only when the map is ready and no client exists yet; if
                // the map is not ready, onMapReady checks the permission itself and builds the
                // client, so either order of the two events ends with one client.
                if (mMap != null && mGoogleApiClient == null) {
                    buildGoogleApiClient();
                    mMap.setMyLocationEnabled(true);
                }
            }
            @Override
            public void onFailure() {
                Toast.makeText(BokaiwulianOverlayGoogleMapActivity.this, getResources().getString(R.string.feedback_map_2), Toast.LENGTH_LONG).show();
            }
        });

        gmap_infowindow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.baidumap_infowindow, null);

        permissionRequest.request();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // mMap must be assigned before initDeviceInfo, which adds markers to it.
        mMap = googleMap;
        initDeviceInfo();
        // Below Android M, permissions are granted at install time, so the client is built without
        // a runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
                mMap.setMyLocationEnabled(true);
            }

        } else {
            buildGoogleApiClient();
            mMap.setMyLocationEnabled(true);
        }
        mMap.setOnMapClickListener(this);
        // The same GoogleMapInfoWindow both renders the info windows and receives their clicks.
        adapter = new GoogleMapInfoWindow(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setInfoWindowAdapter(adapter);
        mMap.setOnInfoWindowClickListener(adapter);
    }

    /**
     * connect() is asynchronous; location updates are requested only in onConnected, after the
     * connection succeeds.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Asks for updates every 1000 ms at balanced accuracy, but onLocationChanged removes the
        // request after the first fix.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            // Rechecked because requestLocationUpdates needs the fine location permission at call
            // time; without it, no update arrives and the camera never moves to the user.
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }

    }

    /**
     * Adds a marker for each device whose latitude and longitude are both present and both above
     * 0.1. For example, 31.2/121.4 is plotted, while -33.9/18.4 or an empty latitude is skipped.
     * Any exception, such as unparsable JSON or a non-numeric coordinate, ends the loop and shows
     * a toast, and markers already added stay on the map.
     */
    public void initDeviceInfo() {
        try {
            List<DeviceCreatDataInfo> deviceList = JSON.parseArray(GlobalContants.deviceJSON,DeviceCreatDataInfo.class);
            if(deviceList == null) {
                return;
            }
            int size = deviceList.size();
            for(int i=0; i < size; i++) {

                if(StringUtils.isEmpty(deviceList.get(i).getDeviceLatitude()) || StringUtils.isEmpty(deviceList.get(i).getDeviceLongitude())) {
                    continue;
                }
                // Parsed as float, so each coordinate keeps only about seven significant digits
                // before it is widened back into a LatLng.
                float lat1 = Float.parseFloat(deviceList.get(i).getDeviceLatitude());
                float lng1 = Float.parseFloat(deviceList.get(i).getDeviceLongitude());
                if (lng1 > 0.1 && lat1 > 0.1) {
                    LatLng latLng = new LatLng(lat1, lng1);

                    // Alarm status "1" takes precedence over the connection state; every status
                    // other than online gets the gray icon.
                    BitmapDescriptor mBitmapDescriptor;

                    //报警时的点的颜色
                    if("1".equals(deviceList.get(i).getDeviceAlarmStatus())) {
                        mBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.local_red_1));
                    }
                    //是online的点的颜色
                    else if("online".equals(deviceList.get(i).getDeviceStatus().getStatus())) {
                        mBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.local_gree_1));
                    }
                    //是offline的点的颜色
                    else if("offline".equals(deviceList.get(i).getDeviceStatus().getStatus())) {
                        mBitmapDescriptor =  BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.local_gray_1));
                    }
                    //其他状态下点的颜色
                    else {
                        mBitmapDescriptor =  BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.local_gray_1));
                    }

                    // The whole device record is serialized into the snippet, so the device data
                    // travels with its marker.
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(latLng)
                            .snippet(JSONObject.toJSONString(deviceList.get(i)))
                            .icon(mBitmapDescriptor)
                            .zIndex(9)
                            .draggable(true);

                    mMap.addMarker(markerOptions);
                }
            }
        }catch (Exception e) {
            Toast.makeText(this,getResources().getString(R.string.feedback_map_11),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Null when the map never became ready or permission was never available; in that case
        // there is nothing to disconnect.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {

        mLastLocation = location;
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        mCurrLocationMarker = mMap.addMarker(markerOptions);

        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        // moveCamera centres the map instantly, then animateCamera zooms to level 11 around that
        // centre.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(11));
        myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (mGoogleApiClient != null) {
            // Removing updates after the first fix makes this a one-shot centring rather than
            // following the user.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Trace: click a device marker, and the flag becomes false; click the map, and the flag
        // becomes true while the window stays open; click the map again, and the window is hidden.
        if (curShowWindowMarker != null && curShowWindowMarker.isInfoWindowShown()&&!infoWindowShown){
            infoWindowShown=true;
            return;
        }
        if (curShowWindowMarker != null && curShowWindowMarker.isInfoWindowShown()&&infoWindowShown) {
            curShowWindowMarker.hideInfoWindow();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false in both branches keeps the map's default behaviour of opening the
        // marker's info window and centring on the marker.
        if (marker.getPosition().equals(myLatLng)){
            return false;
        }else {
            curShowWindowMarker = marker;
            infoWindowShown=false;
        }
        return false;
    }

    /**
     * Opens the device detail screen with the given info, then hides the tracked marker's window;
     * curShowWindowMarker must already have been set by a device marker click.
     */
    public void infoWindowClick(String info) {

        DeviceActivity.actionStart(this,info);
        curShowWindowMarker.hideInfoWindow();
    }

    @Override
    public void onClick(View view) {
        // Cancel dismisses the popup; each map button launches that app's navigation to
        // latx/laty/mAddress if the app is installed, and otherwise shows a toast.
        switch (view.getId()){
            case R.id.cancel_map:
                if(window!=null){
                    window.dismiss();
                }
                break;
            //百度地图
            case R.id.baidu_map:
                if (MapUtil.isBaiduMapInstalled(this)) {
                    MapUtil.openBaiDuNavi(this, 0.0, 0.0, null, latx, laty, mAddress);
                } else {
                    Toast.makeText(this,getResources().getString(R.string.feedback_map_12),Toast.LENGTH_SHORT).show();
                }
                break;
            //高德地图
            case R.id.gaode_map:
                if (MapUtil.isGdMapInstalled(this)) {
                    MapUtil.openGaoDeNavi(this, 0.0, 0.0, null, latx, laty, mAddress);
                } else {
                    Toast.makeText(this,getResources().getString(R.string.feedback_map_13),Toast.LENGTH_SHORT).show();
                }
                break;
            //腾讯地图
            case R.id.tencent_map:
                if (MapUtil.isTencentMapInstalled(this)) {
                    MapUtil.openTencentMap(this, 0.0, 0.0, null, latx, laty, mAddress);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.feedback_map_14), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

}

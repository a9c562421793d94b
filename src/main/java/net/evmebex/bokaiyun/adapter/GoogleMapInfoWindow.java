/*
 * Supplies the Google Maps info window for device markers and forwards info window clicks to the
 * owning activity. The marker snippet carries the device JSON. getInfoWindow parses it through
 * initData into shared fields, then initView builds a new view from those fields. The constructor
 * used fixes generation, which selects both the JSON record type and the activity that receives
 * clicks. The click handler reads the name left by the last window built, so it relies on the map
 * building a window before it is clicked.
 */
package net.evmebex.bokaiyun.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.StringUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.activity.NewOverlayGoogleMapActivity;
import net.evmebex.bokaiyun.base.MyApplication;
import net.evmebex.bokaiyun.bokaiwulian.BokaiwulianOverlayGoogleMapActivity;
import net.evmebex.bokaiyun.domain.DeviceCreatDataInfo;
import net.evmebex.bokaiyun.thingWorxClass.QueryDeviceInfo;

public class GoogleMapInfoWindow implements GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener{

    private Context mContext;
    private View deviceInfoTV;
    private TextView entnameTV;
    private TextView checkdeptTV;
    private TextView checkuserTV;
    private TextView checktimeTV;
    private LatLng latLng;
    private String snippet;
    private String name;
    private String type;
    private String model;
    private String status;
    private String lat;
    private String lng;
    private NewOverlayGoogleMapActivity activity_first;
    private BokaiwulianOverlayGoogleMapActivity activity;
    /**
     * Set by the constructor: decides the parsing and click routing of this window.
     */
    private int generation = 2;
    private String alarmStatus;


    /**
     * First activity kind; generation is fixed at 1, so snippets are parsed as the first record
     * type.
     */
    public GoogleMapInfoWindow(NewOverlayGoogleMapActivity activity) {
        this.mContext = MyApplication.getIntance().getBaseContext();
        this.activity_first = activity;
        this.generation = 1;
    }

    /**
     * 第二代
     */
    public GoogleMapInfoWindow(BokaiwulianOverlayGoogleMapActivity activity) {
        this.mContext = MyApplication.getIntance().getBaseContext();
        this.activity = activity;
        this.generation = 2;
    }

    /**
     * 自定义infoWinow窗口
     */
    @Override
    public View getInfoWindow(Marker marker) {
            // Returning null when the snippet is null or empty lets Google Maps fall back to
            // getInfoContents, which also returns null, so the default window is shown.
            if (StringUtils.isEmpty(marker.getSnippet())){
                return null;
            }
            initData(marker);
            return initView();
    }

    @Override
    public View getInfoContents(Marker marker) {
        // No custom contents view; getInfoWindow handles every marker that has a snippet.
        return null;
    }
    private void initData(Marker marker) {
        // The marker position is kept because first-generation coordinates are taken from the
        // marker, not from the JSON.
        this.latLng=marker.getPosition();
        this.snippet=marker.getSnippet();
        switch (generation) {
            case 1:
                QueryDeviceInfo queryDeviceInfo = JSON.parseObject(snippet, QueryDeviceInfo.class);
                name = queryDeviceInfo.getName();
                type = queryDeviceInfo.getAssetType();
                model = queryDeviceInfo.getModelNumber();
                // Only an exact "true" counts as connected or alerted; null and other values map
                // to "offline" and "0".
                status = "true".equals(queryDeviceInfo.getIsConnected()) ? "online" : "offline";
                alarmStatus = "true".equals(queryDeviceInfo.getIsAlerted()) ? "1" : "0";
                // Latitude and longitude are converted by plain double-to-string, e.g. 22.54 gives
                // "22.54".
                lat = latLng.latitude+"";
                lng = latLng.longitude+"";
                break;
            case 2:
                // Second-generation coordinates come from the JSON, not from the marker position.
                DeviceCreatDataInfo deviceCreatDataInfo = JSON.parseObject(snippet, DeviceCreatDataInfo.class);
                name = deviceCreatDataInfo.getDeviceName();
                lat = deviceCreatDataInfo.getDeviceLatitude();
                lng = deviceCreatDataInfo.getDeviceLongitude();
                type = deviceCreatDataInfo.getDeviceType();
                model = deviceCreatDataInfo.getDeviceModelNumber();
                // Any status other than "online" or "offline" is rendered as inactive.
                status = deviceCreatDataInfo.getDeviceStatus().getStatus();
                alarmStatus = deviceCreatDataInfo.getDeviceAlarmStatus();
                break;
        }
    }

    @NonNull
    private View initView() {
        // This layout has only the info view, and no click listeners are set on it; clicks arrive
        // through onInfoWindowClick instead.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(mContext).inflate(R.layout.googlemap_infowindow, null);
        deviceInfoTV = view.findViewById(R.id.map_device_info);
        entnameTV = view.findViewById(R.id.tv_entname);
        checkdeptTV = view.findViewById(R.id.tv_checkdept);
        checkuserTV = view.findViewById(R.id.tv_checkuser);
        checktimeTV = view.findViewById(R.id.tv_checktime);

        entnameTV.setText(mContext.getResources().getString(R.string.layout_device_name) + "  " + name);

        if ("online".equals(status)) {
            checkdeptTV.setText(mContext.getResources().getString(R.string.layout_device_status) + "  " + mContext.getResources().getString(R.string.show_online));
        } else if ("offline".equals(status)) {
            checkdeptTV.setText(mContext.getResources().getString(R.string.layout_device_status) + "  " + mContext.getResources().getString(R.string.show_offline));
        } else {
            checkdeptTV.setText(mContext.getResources().getString(R.string.layout_device_status) + "  " + mContext.getResources().getString(R.string.show_inactive));
        }

        // A null or empty model shows just the label.
        if (StringUtils.isEmpty(model)) {
            checkuserTV.setText(mContext.getResources().getString(R.string.layout_device_model_number));
        } else {
            checkuserTV.setText(mContext.getResources().getString(R.string.layout_device_model_number) + "  " + model);
        }

        // Any alarm value other than "1" shows the show_online string.
        if ("1".equals(alarmStatus)) {
            checktimeTV.setText(mContext.getResources().getString(R.string.layout_device_alert_status) + "  " + mContext.getResources().getString(R.string.show_alarm));
        } else {
            checktimeTV.setText(mContext.getResources().getString(R.string.layout_device_alert_status) + "  " + mContext.getResources().getString(R.string.show_online));
        }
        return view;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Routes the name stored by the most recent initData, which comes from the last window
        // built, to the activity matching generation.
        switch (generation) {
            case 1:
                activity_first.infoWindowClick(name);
                break;
            case 2:
                activity.infoWindowClick(name);
                break;
        }
    }


}

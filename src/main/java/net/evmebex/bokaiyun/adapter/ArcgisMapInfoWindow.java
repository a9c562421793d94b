/*
 * Shows one device as an info window on a map screen and forwards its button clicks to the
 * activity that created it. The constructor fixes which of two activity kinds is used. initData
 * then parses a device JSON into the name, status, model, alarm and coordinate fields, picking the
 * record type by its own generation argument. initView puts those fields into a freshly inflated
 * layout and makes this object the click listener of two inner views. onClick hands the stored
 * name and coordinates to the chosen activity, so initData has to run before initView and before
 * any click.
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

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.activity.NewOverlayTiandituActivity;
import net.evmebex.bokaiyun.base.MyApplication;
import net.evmebex.bokaiyun.bokaiwulian.BokaiwulianTiandituActivity;
import net.evmebex.bokaiyun.domain.DeviceCreatDataInfo;
import net.evmebex.bokaiyun.thingWorxClass.QueryDeviceInfo;

public class ArcgisMapInfoWindow implements View.OnClickListener {

    private Context mContext;
    private View deviceInfoTV;
    private View navigationTV;
    private TextView entnameTV;
    private TextView checkdeptTV;
    private TextView checkuserTV;
    private TextView checktimeTV;
    private String snippet;
    private String name;
    private String type;
    private String model;
    private String status;
    private String lat;
    private String lng;
    private NewOverlayTiandituActivity activity_first;
    private BokaiwulianTiandituActivity activity;
    /**
     * Set by the constructor: decides which activity onClick calls.
     */
    private int generation = 2;
    private String alarmStatus;


    /**
     * The Integer is unboxed into the field, so a null generation throws here.
     */
    public ArcgisMapInfoWindow(NewOverlayTiandituActivity activity, Integer generation) {
        // Inflation and string lookups use the application's base context, not the activity passed
        // in.
        this.mContext = MyApplication.getIntance().getBaseContext();
        this.activity_first = activity;
        this.generation = generation;
    }

    /**
     * Binds the second activity kind; onClick reaches it only when generation is 2.
     */
    public ArcgisMapInfoWindow(BokaiwulianTiandituActivity activity, Integer generation) {
        this.mContext = MyApplication.getIntance().getBaseContext();
        this.activity = activity;
        this.generation = generation;
    }

    /**
     * The switch unboxes the generation argument, so null throws; a value other than 1 or 2 leaves
     * every field as the previous call left it.
     */
    public void initData(Integer generation, String deviceJson, double pointx, double pointy){
        switch (generation) {
            case 1:
                QueryDeviceInfo queryDeviceInfo = JSON.parseObject(deviceJson, QueryDeviceInfo.class);
                name = queryDeviceInfo.getName();
                type = queryDeviceInfo.getAssetType();
                model = queryDeviceInfo.getModelNumber();
                // Only the exact string "true" counts as connected; null or any other value
                // becomes "offline", so this record kind never shows as inactive.
                status = "true".equals(queryDeviceInfo.getIsConnected()) ? "online" : "offline";
                alarmStatus = "true".equals(queryDeviceInfo.getIsAlerted()) ? "1" : "0";
                // pointx becomes the latitude text and pointy the longitude text by plain
                // double-to-string, e.g. 31.2 gives "31.2".
                lat = pointx + "";
                lng = pointy + "";
                break;
            case 2:
                DeviceCreatDataInfo deviceCreatDataInfo = JSON.parseObject(deviceJson, DeviceCreatDataInfo.class);
                name = deviceCreatDataInfo.getDeviceName();
                lat = deviceCreatDataInfo.getDeviceLatitude();
                lng = deviceCreatDataInfo.getDeviceLongitude();
                type = deviceCreatDataInfo.getDeviceType();
                model = deviceCreatDataInfo.getDeviceModelNumber();
                // The status string is kept as given; anything other than "online" or "offline" is
                // shown as inactive by initView.
                status = deviceCreatDataInfo.getDeviceStatus().getStatus();
                alarmStatus = deviceCreatDataInfo.getDeviceAlarmStatus();
                break;
        }
    }



    @NonNull
    public View initView() {
        // Inflated without a parent, so each call builds a new view and rebinds the view fields to
        // it.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(mContext).inflate(R.layout.arcgis_infowindow, null);
        deviceInfoTV = view.findViewById(R.id.map_device_info);
        navigationTV = view.findViewById(R.id.map_device_map);
        entnameTV = view.findViewById(R.id.tv_entname);
        checkdeptTV = view.findViewById(R.id.tv_checkdept);
        checkuserTV = view.findViewById(R.id.tv_checkuser);
        checktimeTV = view.findViewById(R.id.tv_checktime);

        // A null name is appended as the text "null".
        entnameTV.setText(mContext.getResources().getString(R.string.layout_device_name) + "  " + name);

        if ("online".equals(status)) {
            checkdeptTV.setText(mContext.getResources().getString(R.string.layout_device_status) + "  " + mContext.getResources().getString(R.string.show_online));
        } else if ("offline".equals(status)) {
            checkdeptTV.setText(mContext.getResources().getString(R.string.layout_device_status) + "  " + mContext.getResources().getString(R.string.show_offline));
        } else {
            checkdeptTV.setText(mContext.getResources().getString(R.string.layout_device_status) + "  " + mContext.getResources().getString(R.string.show_inactive));
        }

        // StringUtils.isEmpty is true for null and "", and in that case only the label is shown.
        if (StringUtils.isEmpty(model)) {
            checkuserTV.setText(mContext.getResources().getString(R.string.layout_device_model_number));
        } else {
            checkuserTV.setText(mContext.getResources().getString(R.string.layout_device_model_number) + "  " + model);
        }

        // Only "1" shows the alarm text; every other value, null included, shows the show_online
        // string.
        if ("1".equals(alarmStatus)) {
            checktimeTV.setText(mContext.getResources().getString(R.string.layout_device_alert_status) + "  " + mContext.getResources().getString(R.string.show_alarm));
        } else {
            checktimeTV.setText(mContext.getResources().getString(R.string.layout_device_alert_status) + "  " + mContext.getResources().getString(R.string.show_online));
        }

        // Both views share onClick, and the activity tells them apart by the View it receives.
        deviceInfoTV.setOnClickListener(this);
        navigationTV.setOnClickListener(this);
        return view;
    }



    @Override
    public void onClick(View v) {
        // Uses the constructor's generation, not the one passed to initData; an unmatched value
        // ignores the click.
        switch (generation) {
            case 1:
                // Passes the values from the latest initData call, so the window must be filled
                // before it is clicked.
                activity_first.buttonClick(v, name, lat, lng  );
                break;
            case 2:
                activity.buttonClick(v, name, lat, lng  );
                break;
        }
    }

}

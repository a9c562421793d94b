/*
 * Feeds a list of devices to a ListView, one row per device showing a connection icon, the device
 * name and its raw connection flag.
 */
package net.evmebex.bokaiyun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.thingWorxClass.QueryDeviceInfo;

public class DeviceAdapter extends BaseAdapter{

    private List<QueryDeviceInfo> deviceList;
    private LayoutInflater inflater;

    /**
     * Leaves the list and inflater null; getCount then reports 0, so no rows are requested.
     */
    public DeviceAdapter() {
    }

    public DeviceAdapter(List<QueryDeviceInfo> list, Context context) {
        this.deviceList = list;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return deviceList == null ? 0 : deviceList.size();
    }

    @Override
    public QueryDeviceInfo getItem(int position) {
        return deviceList.get(position);
    }

    /**
     * The recycled converView is replaced, so every call inflates a new row.
     */
    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        // 引入布局
        converView = inflater.inflate(R.layout.list_item, null);
        // 获取当前子项布局的数据源
        QueryDeviceInfo deviceInfo = getItem(position);

        // 实例化布局中的控件
        ImageView imageView = (ImageView) converView.findViewById(R.id.decie_image_photo);
        TextView tvName = (TextView) converView.findViewById(R.id.device_name);
        TextView tvAge = (TextView) converView.findViewById(R.id.device_age);



        // 将源引入控件，实现子项的动态显示
        if("true".equals(deviceInfo.getIsConnected() )){
            // The connected icon appears only when getIsConnected is exactly "true"; null or
            // anything else shows the disconnected icon.
            imageView.setImageResource(R.mipmap.connect2);
        }else {
            imageView.setImageResource(R.mipmap.disconnect2);
        }

        tvName.setText("设备名称：" + deviceInfo.getName());
        // Shows the connection flag string as stored, e.g. "true" or "false".
        tvAge.setText("连接状态：" + deviceInfo.getIsConnected());

        return converView;
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position.
        return position;
    }
}

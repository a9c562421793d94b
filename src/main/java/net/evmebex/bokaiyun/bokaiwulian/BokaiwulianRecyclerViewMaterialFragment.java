/*
 * Shows one category of devices in a scrolling list, taken from the device JSON held in
 * GlobalContants.deviceJSON. The newInstance factories store a type label and an optional search
 * key in the arguments. onViewCreated reads them, parses the JSON, narrows the devices by the key
 * if there is one, then keeps those matching the type label and hands the result to the adapter.
 * It relies on onCreateView having run first to set mRecyclerView. Tapping a row opens
 * DeviceActivity for that device's name.
 */
package net.evmebex.bokaiyun.bokaiwulian;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.ams.common.util.StringUtil;
import com.github.florent37.materialviewpager.header.MaterialViewPagerHeaderDecorator;

import java.util.ArrayList;
import java.util.List;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.activity.DeviceActivity;
import net.evmebex.bokaiyun.domain.DeviceCreatDataInfo;
import net.evmebex.bokaiyun.global.GlobalContants;

public class BokaiwulianRecyclerViewMaterialFragment extends Fragment {

    private static final int ITEM_COUNT = 10;

    /**
     * Stays null when deviceJSON is empty, and then the RecyclerView is left without an adapter or
     * click handling.
     */
    private BokaiwulianRecyclerViewAdapter adapter;
    private List<DeviceCreatDataInfo> deviceInfoList;
    /**
     * Holds the same list object given to the adapter, so a clicked row position indexes the same
     * device shown on screen.
     */
    private List<DeviceCreatDataInfo> onClickList;

    private RecyclerView mRecyclerView;

    private View view;
    private String type;
    private String key;

    public String getType() {
        return type;
    }

    /**
     * Only sets the field; onViewCreated overwrites it from the arguments whenever arguments
     * exist, even with null if "type" was never put.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Puts no "key" argument, so onViewCreated reads a null key and skips the search filter.
     */
    public static BokaiwulianRecyclerViewMaterialFragment newInstance(String type) {
        BokaiwulianRecyclerViewMaterialFragment myFragment = new BokaiwulianRecyclerViewMaterialFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        myFragment.setArguments(args);
        return myFragment;
    }

    public static BokaiwulianRecyclerViewMaterialFragment newInstance(String type, String key) {
        BokaiwulianRecyclerViewMaterialFragment myFragment = new BokaiwulianRecyclerViewMaterialFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("key", key);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching (false), since the fragment manager adds the returned view to
        // the container itself.
        view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments are read here rather than in onCreateView, so type and key are set just before
        // the filtering that uses them.
        final Bundle args = getArguments();
        if (args != null) {
            type = args.getString("type");
            key = args.getString("key");
        }

        deviceInfoList = new ArrayList<DeviceCreatDataInfo>();

        List<DeviceCreatDataInfo> dfList = new ArrayList<DeviceCreatDataInfo>();

        // An empty JSON string means no device list to show; everything below, including adapter
        // setup, is skipped.
        if (!"".equals(GlobalContants.deviceJSON)) {

            deviceInfoList = JSON.parseArray(GlobalContants.deviceJSON, DeviceCreatDataInfo.class);

            // A null or empty key counts as no search, and the full parsed list goes straight to
            // the type filter.
            if (key != null && !"".equals(key)) {
                // Match the search key against name, description, type, serial and model number
                List<DeviceCreatDataInfo> mList = new ArrayList<DeviceCreatDataInfo>();
                // The else-if chain stops at the first field that contains the key, so a device
                // matching several fields is added only once. Each field is tested as-is,
                // upper-cased and lower-cased, which makes the match case-insensitive. For
                // example, key "ab" against name "Lab-AB1" fails the plain test but matches
                // "LAB-AB1" after upper-casing both. Fields that are null or empty are skipped.
                for (int i = 0; i < deviceInfoList.size(); i++) {
                    if (!StringUtil.isEmpty(deviceInfoList.get(i).getDeviceName())
                            && (deviceInfoList.get(i).getDeviceName().indexOf(key) != -1
                            || deviceInfoList.get(i).getDeviceName().toUpperCase().indexOf(key.toUpperCase()) != -1
                            || deviceInfoList.get(i).getDeviceName().toLowerCase().indexOf(key.toLowerCase()) != -1)
                    ) {
                        System.out.println("hello : getDeviceName");

                        System.out.println(deviceInfoList.get(i).getDeviceName());
                        System.out.println(key);
                        mList.add(deviceInfoList.get(i));
                    } else if (!StringUtil.isEmpty(deviceInfoList.get(i).getDeviceDesc())
                            && (deviceInfoList.get(i).getDeviceDesc().indexOf(key) != -1
                            || deviceInfoList.get(i).getDeviceDesc().toUpperCase().indexOf(key.toUpperCase()) != -1
                            || deviceInfoList.get(i).getDeviceDesc().toLowerCase().indexOf(key.toLowerCase()) != -1)
                    ) {
                        mList.add(deviceInfoList.get(i));
                        System.out.println("hello : getDeviceDesc");

                        System.out.println(deviceInfoList.get(i).getDeviceDesc());
                        System.out.println(key);
                    } else if (!StringUtil.isEmpty(deviceInfoList.get(i).getDeviceType())
                            && (deviceInfoList.get(i).getDeviceType().indexOf(key) != -1
                            || deviceInfoList.get(i).getDeviceType().toUpperCase().indexOf(key.toUpperCase()) != -1
                            || deviceInfoList.get(i).getDeviceType().toLowerCase().indexOf(key.toLowerCase()) != -1)
                    ) {
                        mList.add(deviceInfoList.get(i));
                        System.out.println("hello : getDeviceType");

                        System.out.println(deviceInfoList.get(i).getDeviceType());
                        System.out.println(key);
                    } else if (!StringUtil.isEmpty(deviceInfoList.get(i).getDeviceSerialNumber())
                            && (deviceInfoList.get(i).getDeviceSerialNumber().indexOf(key) != -1
                            || deviceInfoList.get(i).getDeviceSerialNumber().toUpperCase().indexOf(key.toUpperCase()) != -1
                            || deviceInfoList.get(i).getDeviceSerialNumber().toLowerCase().indexOf(key.toLowerCase()) != -1)
                    ) {
                        mList.add(deviceInfoList.get(i));
                        System.out.println("hello : getDeviceSerialNumber");

                        System.out.println(deviceInfoList.get(i).getDeviceSerialNumber());
                        System.out.println(key);
                    } else if (!StringUtil.isEmpty(deviceInfoList.get(i).getDeviceModelNumber())
                            && (deviceInfoList.get(i).getDeviceModelNumber().indexOf(key) != -1
                            || deviceInfoList.get(i).getDeviceModelNumber().toUpperCase().indexOf(key.toUpperCase()) != -1
                            || deviceInfoList.get(i).getDeviceModelNumber().toLowerCase().indexOf(key.toLowerCase()) != -1)
                    ) {
                        mList.add(deviceInfoList.get(i));
                        System.out.println("hello : getDeviceModelNumber");

                        System.out.println(deviceInfoList.get(i).getDeviceModelNumber());
                        System.out.println(key);
                    }

                }
                // Only devices that passed the search are filtered by type here. A type that
                // equals none of the three labels leaves dfList empty, so an empty list is shown.
                int mSize = mList.size();

                dfList = new ArrayList<DeviceCreatDataInfo>();
                System.out.println("hello : mList.size()" + mList.size());

                if ("在线设备".equals(type)) {
                    for (int i = 0; i < mSize; i++) {
                        // The status check calls getDeviceStatus().getStatus() on each device, so
                        // each parsed device is expected to carry a status object.
                        if ("online".equals(mList.get(i).getDeviceStatus().getStatus())) {
                            dfList.add(mList.get(i));
                        }
                    }
                } else if ("离线设备".equals(type)) {
                    for (int i = 0; i < mSize; i++) {
                        if ("offline".equals(mList.get(i).getDeviceStatus().getStatus())) {
                            dfList.add(mList.get(i));
                        }
                    }
                } else if ("异常设备".equals(type)) {
                    for (int i = 0; i < mSize; i++) {
                        // A device falls in this third category when its alarm status is the
                        // string "1" or its reported status is null. So a device can appear here
                        // and in one of the other two lists.
                        if ("1".equals(mList.get(i).getDeviceAlarmStatus()) || mList.get(i).getDeviceStatus().getStatus() == null) {
                            dfList.add(mList.get(i));
                        }
                    }
                }

                // Uses the application context rather than the activity, so the adapter does not
                // hold on to the fragment's activity.
                adapter = new BokaiwulianRecyclerViewAdapter(getActivity().getApplicationContext(), dfList);

                onClickList = dfList;

            } else {

                // Same three-way type filter as the search branch, applied to every parsed device.
                int mSize = deviceInfoList.size();
                if ("在线设备".equals(type)) {
                    for (int i = 0; i < mSize; i++) {
                        if ("online".equals(deviceInfoList.get(i).getDeviceStatus().getStatus())) {
                            dfList.add(deviceInfoList.get(i));
                        }
                    }
                } else if ("离线设备".equals(type)) {
                    for (int i = 0; i < mSize; i++) {
                        if ("offline".equals(deviceInfoList.get(i).getDeviceStatus().getStatus())) {
                            dfList.add(deviceInfoList.get(i));
                        }
                    }
                } else if ("异常设备".equals(type)) {
                    for (int i = 0; i < mSize; i++) {
                        if ("1".equals(deviceInfoList.get(i).getDeviceAlarmStatus()) || deviceInfoList.get(i).getDeviceStatus().getStatus() == null) {
                            dfList.add(deviceInfoList.get(i));
                        }
                    }
                }

                adapter = new BokaiwulianRecyclerViewAdapter(getActivity().getApplicationContext(), dfList);

                onClickList = dfList;


            }

        }

        // Layout manager, decoration, adapter and listener are set together. Any exception during
        // this setup is caught below and reported with a toast.
        if (adapter != null) {

            try {

                mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                mRecyclerView.setHasFixedSize(true);
                // The decorator makes room for the collapsing header of the surrounding material
                // view pager above the first row.
                mRecyclerView.addItemDecoration(new MaterialViewPagerHeaderDecorator());
                mRecyclerView.setAdapter(adapter);

                adapter.setOnItemClickListener(new BokaiwulianRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Passes only the device name to DeviceActivity, so the next screen
                        // receives the name and not the device object.
                        DeviceActivity.actionStart(getActivity(), onClickList.get(position).getDeviceName());
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                        // Long clicks only show the row position in a toast; no device data is
                        // used.
                        Toast.makeText(view.getContext(),
                                "long click " + position + " item",
                                Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception ex) {

                // Uses the view parameter of onViewCreated (not the field) for the toast context.
                // The error text comes from string resources.
                Toast.makeText(view.getContext(), getResources().getString(R.string.bkwl_recycler_system_error), Toast.LENGTH_SHORT).show();

            }
        }
    }

    private static final boolean GRID_LAYOUT = false;

}

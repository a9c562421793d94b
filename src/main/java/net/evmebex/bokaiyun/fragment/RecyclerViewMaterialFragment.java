/*
 * Shows a filtered list of devices in a RecyclerView on a MaterialViewPager page. A factory method
 * stores a tab type and an optional search key in the fragment arguments. onViewCreated reads them
 * back and parses the device list from the shared GlobalContants.deviceJSON string. It keeps only
 * devices that match the key, then drops entries whose connection or alert flag does not fit the
 * type. The remaining list goes to the adapter and is also kept in onClickList, so a tapped
 * position opens DeviceActivity for that same device.
 */
package net.evmebex.bokaiyun.fragment;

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
import net.evmebex.bokaiyun.adapter.TestRecyclerViewAdapter;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.thingWorxClass.QueryDeviceInfo;

public class RecyclerViewMaterialFragment extends Fragment {


    private static final int ITEM_COUNT = 10;
    /**
     * Devices parsed from the shared JSON. Without a search key, this list is filtered in place
     * and becomes the displayed list.
     */
    private List<QueryDeviceInfo> deviceInfoList;

    private RecyclerView mRecyclerView;

    private View view;

    private TestRecyclerViewAdapter adapter;

    /**
     * The same list instance the adapter displays, so a click position indexes it directly.
     */
    private List<QueryDeviceInfo> onClickList;

    /**
     * Compared against the three status strings below. Any other value, including null, applies no
     * status filter.
     */
    private String type;
    private String key;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    private static final boolean GRID_LAYOUT = false;

    /**
     * Only type is stored, so key reads back as null and the search filter is skipped.
     */
    public static RecyclerViewMaterialFragment newInstance(String title) {
        RecyclerViewMaterialFragment fragment = new RecyclerViewMaterialFragment();
        Bundle args = new Bundle();
        args.putString("type", title);
        fragment.setArguments(args);
        return fragment;
    }

    public static RecyclerViewMaterialFragment newInstance(String title, String key) {
        RecyclerViewMaterialFragment fragment = new RecyclerViewMaterialFragment();
        Bundle args = new Bundle();
        args.putString("type", title);
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The root view and RecyclerView are kept in fields so that onViewCreated and the catch
        // block can use them.
        view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When arguments exist, type is reassigned here, so a value set earlier through setType is
        // replaced.
        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getString("type");
            key = bundle.getString("key");
        }

        // Starts non-null, but when deviceJSON is empty nothing is parsed and no adapter is built.
        deviceInfoList = new ArrayList<>();
        List<QueryDeviceInfo> list;
        if (!"".equals(GlobalContants.deviceJSON)) {

            deviceInfoList = JSON.parseArray(GlobalContants.deviceJSON, QueryDeviceInfo.class);
            if (key != null && !"".equals(key)) {
                // keep devices whose name, asset type, serial or model number contains the key
                list = new ArrayList<>();
                for (int i = 0; i < deviceInfoList.size(); i++) {
                    // Comparing both the upper-cased and the lower-cased forms makes the match
                    // case-insensitive. The else-if chain adds each device at most once, even if
                    // several fields match.
                    if (deviceInfoList.get(i).getName().toUpperCase().indexOf(key.toUpperCase()) != -1
                            || deviceInfoList.get(i).getName().toLowerCase().indexOf(key.toLowerCase()) != -1) {
                        list.add(deviceInfoList.get(i));
                    } else if (!StringUtil.isEmpty(deviceInfoList.get(i).getAssetType())
                            && (deviceInfoList.get(i).getAssetType().toUpperCase().indexOf(key.toUpperCase()) != -1
                            || deviceInfoList.get(i).getAssetType().toLowerCase().indexOf(key.toLowerCase()) != -1)) {
                        list.add(deviceInfoList.get(i));
                    } else if (!StringUtil.isEmpty(deviceInfoList.get(i).getSerialNumber())
                            && (deviceInfoList.get(i).getSerialNumber().toUpperCase().indexOf(key.toUpperCase()) != -1
                            || deviceInfoList.get(i).getSerialNumber().toLowerCase().indexOf(key.toLowerCase()) != -1)) {
                        list.add(deviceInfoList.get(i));
                    } else if (!StringUtil.isEmpty(deviceInfoList.get(i).getModelNumber())
                            && (deviceInfoList.get(i).getModelNumber().toUpperCase().indexOf(key.toUpperCase()) != -1
                            || deviceInfoList.get(i).getModelNumber().toLowerCase().indexOf(key.toLowerCase()) != -1)) {
                        list.add(deviceInfoList.get(i));
                    }
                }

                // size tracks the shrinking list. After each remove, both i and size step back so
                // the element shifted into slot i is checked next. For example, with [A false, B
                // false, C true], i=0 removes A, then B now sits at 0 and is removed, and C at 0
                // stays, leaving size 1.
                int size = list.size();
                // isConnected is a string and only an exact "false" is removed here. A null or
                // other value therefore survives this filter and the "true" filter below alike.
                if ("在线设备".equals(type)) {
                    for (int i = 0; i < size; i++) {
                        if ("false".equals(list.get(i).getIsConnected())) {
                            list.remove(i);
                            i--;
                            size--;
                        }
                    }
                } else if ("离线设备".equals(type)) {
                    for (int i = 0; i < size; i++) {
                        if ("true".equals(list.get(i).getIsConnected())) {
                            list.remove(i);
                            i--;
                            size--;
                        }
                    }
                } else if ("异常设备".equals(type)) {
                    // A null isAlerted is dropped as well, as without a search key below.
                    for (int i = 0; i < size; i++) {
                        if ("false".equals(list.get(i).getIsAlerted()) || list.get(i).getIsAlerted() == null) {
                            list.remove(i);
                            i--;
                            size--;
                        }
                    }
                }
                // The adapter receives the application context, while the layout manager below
                // receives the activity.
                adapter = new TestRecyclerViewAdapter(getActivity().getApplicationContext(), list);
                // Keeps the filtered search result, not the full parsed list, for click lookups.
                onClickList = list;
            } else {
                // With no key, the full parsed list is status-filtered in place, using the same
                // step-back removal as the search branch.
                int size = deviceInfoList.size();
                if ("在线设备".equals(type)) {
                    for (int i = 0; i < size; i++) {
                        if ("false".equals(deviceInfoList.get(i).getIsConnected())) {
                            deviceInfoList.remove(i);
                            i--;
                            size--;
                        }
                    }
                } else if ("离线设备".equals(type)) {
                    for (int i = 0; i < size; i++) {
                        if ("true".equals(deviceInfoList.get(i).getIsConnected())) {
                            deviceInfoList.remove(i);
                            i--;
                            size--;
                        }
                    }
                } else if ("异常设备".equals(type)) {
                    for (int i = 0; i < size; i++) {
                        // Here a null isAlerted is dropped as well, as in the search branch
                        // above.
                        if ("false".equals(deviceInfoList.get(i).getIsAlerted()) || deviceInfoList.get(i).getIsAlerted() == null) {
                            deviceInfoList.remove(i);
                            i--;
                            size--;
                        }
                    }
                }
                adapter = new TestRecyclerViewAdapter(getActivity().getApplicationContext(), deviceInfoList);
                // Here onClickList and deviceInfoList refer to the same filtered instance.
                onClickList = deviceInfoList;
            }
        }

        // adapter is null when deviceJSON was empty, so the RecyclerView then gets no layout
        // manager, decoration or adapter.
        if (adapter != null) {
            try {
                mRecyclerView.setLayoutManager(
                        new LinearLayoutManager(getActivity()));
                mRecyclerView.setHasFixedSize(true);
                // Adds the MaterialViewPager header spacing so the first row is not hidden under
                // the pager header.
                mRecyclerView.addItemDecoration(new MaterialViewPagerHeaderDecorator());
                mRecyclerView.setAdapter(adapter);
                adapter.setOnItemClickListener(new TestRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The position is resolved against onClickList, the list the adapter
                        // shows, and only the device name is passed on to DeviceActivity.
                        DeviceActivity.actionStart(getActivity(), onClickList.get(position).getName());
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        // Long press only shows a toast with the pressed position.
                        Toast.makeText(view.getContext(), "long click " + position + " item", Toast.LENGTH_SHORT).show();
                    }

                });
            } catch (Exception e) {
                // Any exception while wiring the RecyclerView or its listener ends setup here.
                // Steps already done stay applied, and the user sees a toast.
                Toast.makeText(view.getContext(), "系统网络状态异常，请重新登录！", Toast.LENGTH_SHORT).show();
            }
        }

    }
}

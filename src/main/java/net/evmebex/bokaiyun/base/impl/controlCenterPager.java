/*
 * Lists the controllable properties of one device as rows of switches and sends each flip to the
 * server. initData shows a spinner and starts a background thread that fetches the property list
 * from /bokaiyun/control. The thread reports the outcome to mHandler as a Message. Only on success
 * does the handler build the adapter and add the list to the content frame. Each switch change
 * starts its own thread that calls /bokaiyun/controlDevice, then on the UI thread either records
 * the new state or puts the switch back. controlPropertiesList is written by the fetch thread and
 * read by the adapter, so the adapter must not be built before the fetch succeeds.
 */
package net.evmebex.bokaiyun.base.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.List;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.activity.DeviceActivity;
import net.evmebex.bokaiyun.base.BasePager;
import net.evmebex.bokaiyun.base.MyApplication;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.thingWorxClass.ControlProperties;
import net.evmebex.bokaiyun.thingWorxClass.QueryControl;
import net.evmebex.bokaiyun.thingWorxClass.ReadInfo;
import net.evmebex.bokaiyun.util.OkHttpUtil;

/**
 * 控制中心页面
 */
public class controlCenterPager extends BasePager {
    protected static final int CODE_GET_CONTRO_ERROR = 0;
    protected static final int CODE_GET_CONTRO_SUCCESS = 1;
    protected static final int CODE_GET_CONTRO_TIME = 2;
    protected static final int CODE_GET_CONTRO_NO_PROPERTIES = 4;
    private static final String TAG = "controlCenterPager";
    private Context mContext = MyApplication.getIntance().getBaseContext();

    private String deviceName;
    private String message;
    private RecyclerView mRecyclerView;
    private List<ControlProperties> controlPropertiesList;
    private String control = "false";//开关状态
    private ProgressDialog progressDialog;

    /**
     * Receives the fetch thread's result; it is created when the pager is constructed, so
     * handleMessage runs on that thread's looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CODE_GET_CONTRO_SUCCESS:
                    // The adapter is created here rather than in initData because its field
                    // initializers and constructor read controlPropertiesList, which is set only
                    // on success.
                    SwitchRecyclerAdapter adapter = new SwitchRecyclerAdapter();

                    mRecyclerView.setAdapter(adapter);
                    mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
                    // The RecyclerView is added to the frame only on success; the error and
                    // no-properties codes just show a toast and leave the frame empty.
                    init();

                    break;
                case CODE_GET_CONTRO_ERROR:
                    Toast.makeText(mActivity, mContext.getResources().getString(R.string.pager_no_permission), Toast.LENGTH_SHORT).show();
                    break;
                case CODE_GET_CONTRO_NO_PROPERTIES:
                    Toast.makeText(mActivity, mContext.getResources().getString(R.string.pager_on_control_device), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    public controlCenterPager(Activity activity, String deviceName) {
        super(activity);
        this.deviceName = deviceName;
    }

    @Override
    public void initData() {
        DeviceActivity.currentTitle = "error";
        // The view is built now but attached to flContent only after the property list arrives.
        mRecyclerView = new RecyclerView(mActivity);
        // DividerItemDecoration.VERTICAL draws a divider between stacked rows.
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL));
        showProgressDialog();
        initControlPropertie();
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(mContext.getResources().getString(R.string.pager_getData));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }


    private void initControlPropertie() {
        // One Message is filled in by whichever branch runs and sent once from the finally block;
        // its default what is 0, the same value as CODE_GET_CONTRO_ERROR.
        final Message msg = Message.obtain();
        System.currentTimeMillis();
        new Thread() {
            public void run() {
                try {
                    //请求服务器，获取控制属性

                    String response = OkHttpUtil.getFromServer(GlobalContants.ServerIP,
                            "/bokaiyun/control?tocken=" + GlobalContants.tocken+"&deviceName=" + Uri.encode(deviceName));

                    // A literal "ERROR" response is reported as the no-permission case.
                    if ("ERROR".equals(response)) {

                        msg.what = CODE_GET_CONTRO_ERROR;

                    } else {
                        QueryControl controlObject = JSON.parseObject(response, QueryControl.class);
                        message=controlObject.getMessage();
                        // For a response whose status is "success", the property list is kept and
                        // code 1 is sent; any other status sends code 4 (no controllable
                        // properties).
                        if ("success".equals(controlObject.getStatus())) {
                            controlPropertiesList = controlObject.getControlPropertiesList();
                            msg.what = CODE_GET_CONTRO_SUCCESS;
                        }else {
                            msg.what = CODE_GET_CONTRO_NO_PROPERTIES;
                        }

                    }

                } catch (Exception e) {
                    msg.what = CODE_GET_CONTRO_ERROR;
                    e.printStackTrace();
                } finally {
                    // Running in finally closes the spinner and sends the message whether the
                    // request succeeded, got a bad status, or threw.
                    progressDialog.cancel();
                    mHandler.sendMessage(msg);  //用消息传给主线程
                }
            }
        }.start();
    }


    public void init() {
        flContent.addView(mRecyclerView);
    }

    private class SwitchRecyclerAdapter extends RecyclerView.Adapter<SwitchViewHolder> {
        /**
         * Field initializers run before the constructor body, so controlPropertiesList must
         * already be non-null here; its size is only the initial capacity.
         */
        List<String> properts = new ArrayList<>(controlPropertiesList.size());
        List<Boolean> mSbStates = new ArrayList<>(controlPropertiesList.size());

        public SwitchRecyclerAdapter() {
            // A name is added for every property, but a state is added only when the value is
            // exactly "true" or "false".
            for (int i = 0; i < controlPropertiesList.size(); i++) {
                if ("true".equals(controlPropertiesList.get(i).getValue())) {
                    mSbStates.add(true);
                } else if ("false".equals(controlPropertiesList.get(i).getValue())) {
                    mSbStates.add(false);
                }
                properts.add(controlPropertiesList.get(i).getPropertie());
            }
        }

        @Override
        public SwitchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_recycler_item, parent, false);
            return new SwitchViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SwitchViewHolder holder, final int position) {
            Message.obtain();
            Log.i(TAG, "onBindViewHolder: " + mContext.getResources().getString(R.string.pager_length) + position);
            // Clearing the listener before setting the state stops a recycled row from firing the
            // previous binding's listener and sending a control request.
            holder.sb.setOnCheckedChangeListener(null);//避免被覆盖
            holder.sb.setCheckedImmediately(mSbStates.get(position));
            holder.tv.setText(mContext.getResources().getString(R.string.pager_control_property_name) + properts.get(position));
            holder.sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    Log.i(TAG, "onCheckedChanged: ");
                    if (isChecked) {
                        control = "true";
                    } else {
                        control = "false";
                    }

                    new Thread() {
                        public void run() {
                            try {
                                // For property "pump" switched on, this builds
                                // "&properties=pump&value=true"; the property name is appended
                                // without encoding.
                                String params = "&properties=" + properts.get(position) + "&value=" + isChecked;
                                final String response = OkHttpUtil.getFromServer(GlobalContants.ServerIP,
                                        "/bokaiyun/controlDevice?tocken=" + GlobalContants.tocken + "&deviceName=" + Uri.encode(deviceName) + params);
                                // The response is parsed on this background thread, and an "ERROR"
                                // response gives a null flag, so the UI runnable only compares
                                // strings.
                                final String flag = "ERROR".equals(response) ? null : JSON.parseObject(response, ReadInfo.class).getFlag();

                                // toasts and switch changes must run on the UI thread
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On failure the switch goes back to its previous position
                                        // without firing the listener, so no second request is
                                        // sent; mSbStates stays at the old value.
                                        if ("ERROR".equals(response)) {
                                            Toast.makeText(mActivity, mContext.getResources().getString(R.string.pager_control_fail), Toast.LENGTH_SHORT).show();
                                            ((SwitchButton) buttonView).setCheckedNoEvent(!isChecked);
                                        } else {
                                            if ("success".equals(flag)) {
                                                Toast.makeText(mActivity, mContext.getResources().getString(R.string.pager_control_success), Toast.LENGTH_SHORT).show();
                                                // Storing the confirmed state means the row shows it
                                                // again when it is rebound after scrolling.
                                                mSbStates.set(position, isChecked);
                                            } else {
                                                Toast.makeText(mActivity, mContext.getResources().getString(R.string.pager_control_fail), Toast.LENGTH_SHORT).show();
                                                ((SwitchButton) buttonView).setCheckedNoEvent(!isChecked);
                                            }

                                        }
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                                // Network and JSON parsing exceptions both end up here and are
                                // handled like a failed response: a toast plus a silent revert of
                                // the switch.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mActivity, mContext.getResources().getString(R.string.pager_control_fail), Toast.LENGTH_SHORT).show();
                                        ((SwitchButton) buttonView).setCheckedNoEvent(!isChecked);
                                    }
                                });
                            }
                        }
                    }.start();


                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count comes from controlPropertiesList, not from the adapter's own properts
            // or mSbStates lists.
            return controlPropertiesList.size();
        }
    }

    /**
     * Caches the label and switch found in layout_recycler_item, so binding does not look them up
     * on every call.
     */
    private class SwitchViewHolder extends RecyclerView.ViewHolder {
        TextView tv;
        SwitchButton sb;

        public SwitchViewHolder(View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.recycler_item_tv);
            sb = itemView.findViewById(R.id.recycler_item_sb);
        }
    }


}

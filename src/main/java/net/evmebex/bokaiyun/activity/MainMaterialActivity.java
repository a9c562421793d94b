/*
 * Main screen that lists devices in three swipeable pages (online, offline, abnormal), each a
 * RecyclerViewMaterialFragment whose tab title shows the count that
 * StringUtils.getDeviceNumByStatus returns for that status. onCreate injects views, builds the
 * pager through initViemPage, wires the drawer items in initView and registers push tags in
 * aliyunAlarm. A search query goes through mHandler, which swaps in an adapter whose fragments and
 * counts are given the key; collapsing the search rebuilds the unfiltered pager. Refreshing or
 * coming back to the screen calls enterHome, which replaces this activity with a new instance so
 * every count is read again. GlobalContants holds the token, device JSON and account data shared
 * with other screens.
 */
package net.evmebex.bokaiyun.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.github.florent37.materialviewpager.MaterialViewPager;
import com.github.florent37.materialviewpager.header.HeaderDesign;

import net.evmebex.bokaiyun.MainActivity;
import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.base.BuildConfig;
import net.evmebex.bokaiyun.fragment.ItemView;
import net.evmebex.bokaiyun.fragment.RecyclerViewMaterialFragment;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.internationalUtils.GoogleServiceUtils;
import net.evmebex.bokaiyun.internationalUtils.ResourceUtils;
import net.evmebex.bokaiyun.util.PrefUtils;
import net.evmebex.bokaiyun.util.StringUtils;
import net.evmebex.bokaiyun.util.ToastUtil;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * xUtils reads this annotation, but onCreate also calls setContentView with the same layout before
 * injecting the views.
 */
@ContentView(R.layout.activity_main_material)
public class MainMaterialActivity extends DrawerActivity {
    /**
     * Message codes for mHandler; in this file only CODE_ENTER_SEACHER is sent, by the search
     * submit listener.
     */
    protected static final int CODE_NET_ERROR = 0x000;
    protected static final int CODE_ENTER_HOME = 0x001;
    protected static final int CODE_NO_DEEIVE = 0x002;
    protected static final int CODE_ENTER_SEACHER = 0x004;
    /**
     * Replaced by each showProgressDialog call; mHandler and updateDevice's onFinished cancel
     * whichever dialog is current, so it must be set before either runs.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Last submitted search query, written just before CODE_ENTER_SEACHER is sent and read when
     * the search adapter is built and each search fragment is created.
     */
    private String key;//搜索关键字
    private SDKReceiver mReceiver;
    /**
     * Assigned in aliyunAlarm, which onCreate calls, so turnOffPush relies on onCreate having run
     * first.
     */
    private CloudPushService mPushService;
    private MaterialViewPager mViewPager;
    /**
     * Assigned in onCreateOptionsMenu; the search branch of mHandler clears its focus, so that
     * branch needs the menu to exist.
     */
    private SearchView searchView;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the UI thread, so handleMessage may touch views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs for every message code, so a dialog must already have been shown by
            // showProgressDialog before any message is sent.
            progressDialog.cancel();
            switch (msg.what) {
                case CODE_NET_ERROR:
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.main_material_search_fail),
                            Toast.LENGTH_SHORT).show();
                    break;
                case CODE_ENTER_HOME:// 跳转到主页面
                    progressDialog.cancel();
                    enterHome();
                    break;
                case CODE_ENTER_SEACHER://对传过来的key进行查找
                    // Replaces the whole adapter instead of filtering the current fragments, so
                    // each page gets a new fragment that carries the key.
                    mViewPager.getViewPager()
                            .setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
                                // These counts are computed once, when the adapter is built, so
                                // the titles keep the counts for this search until a new adapter
                                // replaces it.
                                int online = StringUtils.getDeviceNumByStatus(MainMaterialActivity.this, "在线设备", key);
                                int offline = StringUtils.getDeviceNumByStatus(MainMaterialActivity.this, "离线设备", key);
                                int abnormal = StringUtils.getDeviceNumByStatus(MainMaterialActivity.this, "异常设备", key);

                                @Override
                                public int getCount() {
                                    return 3;
                                }

                                @Override
                                public Fragment getItem(int position) {
                                    // With getCount fixed at 3, positions are 0 to 2, so the
                                    // modulo leaves them unchanged and the trailing null is not
                                    // reached for valid positions.
                                    switch (position % 3) {
                                        case 0:
                                            return RecyclerViewMaterialFragment.newInstance("在线设备", key);
                                        case 1:
                                            return RecyclerViewMaterialFragment.newInstance("离线设备", key);
                                        case 2:
                                            return RecyclerViewMaterialFragment.newInstance("异常设备", key);
                                    }
                                    return null;
                                }

                                @Override
                                public CharSequence getPageTitle(int position) {
                                    switch (position % 3) {

                                        case 0:
                                            return getResources().getString(R.string.layout_device_online) + "(" + online + ")";
                                        case 1:
                                            return getResources().getString(R.string.layout_device_offline) + "(" + offline + ")";
                                        case 2:
                                            return getResources().getString(R.string.layout_device_error) + "(" + abnormal + ")";
                                    }
                                    return "";
                                }
                            });
                    // A page limit equal to the page count (3) keeps every fragment alive, so
                    // swiping does not destroy and rebuild the device lists.
                    mViewPager.getViewPager().setOffscreenPageLimit(mViewPager.getViewPager().getAdapter().getCount());
                    // Binding the title strip again makes it read the titles from the new adapter;
                    // without this it would keep showing the old counts.
                    mViewPager.getPagerTitleStrip().setViewPager(mViewPager.getViewPager());
                    progressDialog.cancel();
                    // Clearing focus hides the soft keyboard once results are shown.
                    searchView.clearFocus();
                    break;
                case CODE_NO_DEEIVE:
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_material_no_devices), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Called on logout only when the app is not in trial mode, the same condition under which
     * aliyunAlarm binds the account and tag.
     */
    private void turnOffPush() {
        mPushService.turnOffPushChannel(new CommonCallback() {
            @Override
            public void onSuccess(String s) {
            }

            @Override
            public void onFailed(String code, String message) {
                // Only failure is reported; the text is the localized setup failure message
                // followed by the SDK's message.
                Toast.makeText(MainMaterialActivity.this, getResources().getString(R.string.feedback_setup_failed) + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The fields below are filled by x.view().inject in onCreate, which must run before initView
     * uses them.
     */
    @ViewInject(R.id.h_back)
    private ImageView mHBack;
    @ViewInject(R.id.h_head)
    private ImageView mHHead;
    @ViewInject(R.id.company_name)
    private TextView companyName;
    @ViewInject(R.id.device_update)
    private ItemView deviceUpdate;
    @ViewInject(R.id.device_local)
    private ItemView deviceLocal;
    @ViewInject(R.id.client_function)
    private ItemView clinetFunction;
    @ViewInject(R.id.about)
    private ItemView about;
    @ViewInject(R.id.login_out)
    private ItemView loginOut;
    private TextView textNname;
    private Button button;

    //设备更新
    private void updateDevice() {
        // The dialog is closed in onFinished, which xUtils calls after success, error and cancel
        // alike.
        showProgressDialog(getResources().getString(R.string.bkwl_main_updating));
        // The token goes in the query string; the body is sent as JSON because setAsJsonContent is
        // on.
        RequestParams requestParams = new RequestParams(BuildConfig.APP_SERVER + "/api/app/queryDevice" + "?token=" + GlobalContants.token);
        requestParams.setAsJsonContent(true);
        // A 30-second read timeout, longer than the 10 seconds used for the client function
        // request.
        requestParams.setReadTimeout(30000);
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject jsonObject = JSON.parseObject(result);
                int code = jsonObject.getInteger("code");
                // Code 0 means the device list arrived: the "data" array is stored as a JSON
                // string in GlobalContants.deviceJSON, and enterHome then restarts the screen so
                // the new instance reads the refreshed list.
                if (code == 0) {
                    JSONArray data = jsonObject.getJSONArray("data");
                    GlobalContants.deviceJSON = data.toJSONString();
                    enterHome();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.bkwl_main_update_success), Toast.LENGTH_LONG).show();

                } else if (40020 == code) {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.bkwl_main_account_error), Toast.LENGTH_LONG).show();
                    NewLoginActivity.actionStart(MainMaterialActivity.this);

                } else {
                    // Any other code shows the server's "msg" text as it is.
                    String msg = jsonObject.getString("msg");
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                Toast.makeText(getApplicationContext(), throwable.toString(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancelled(CancelledException e) {
                Toast.makeText(getApplicationContext(), "onCancelled", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinished() {
                progressDialog.cancel();
            }
        });
    }

    /**
     * Back does not finish the activity; it starts the home screen with CATEGORY_HOME, leaving
     * this screen in the background, and returns true so the default back handling does not run.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launcherIntent.addCategory(Intent.CATEGORY_HOME);
            startActivity(launcherIntent);
            return true;

        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Binds the push account to GlobalContants.mobile and the tag GlobalContants.companyAppkey,
     * with target type 1, only when the user is not in trial mode; every callback body is empty,
     * so a binding failure is not reported.
     */
    public void aliyunAlarm() {
        //推送注册
        mPushService = PushServiceFactory.getCloudPushService();
        if (!GlobalContants.isTryUse) {
            mPushService.bindAccount(GlobalContants.mobile, new CommonCallback() {
                @Override
                public void onSuccess(String s) {
                }

                @Override
                public void onFailed(String s, String s1) {
                }

            });
            mPushService.bindTag(1, new String[]{GlobalContants.companyAppkey}, null, new CommonCallback() {
                @Override
                public void onSuccess(String s) {
                }

                @Override
                public void onFailed(String s, String s1) {
                }
            });
        }

    }

    /**
     * 初始化控件
     */
    private void initView() {
        // GlobalContants.companyName must already be set, by login, before this screen opens.
        companyName.setText(GlobalContants.companyName);
        /**
         * 五个按钮的点击事件
         *     deviceUpdate 设备更新 deviceLocal设备分布 clinetFunction 用户自定义
         *     about 关于 loginOut 退出
         */
        //设备更新
        deviceUpdate.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String text) {
                updateDevice();
            }
        });
        //设备地图
        deviceLocal.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String text) {
                // The map screen is chosen by the app_current_language resource: "CN" always opens
                // NewOverlayTiandituActivity, "EN" opens NewOverlayGoogleMapActivity only when
                // Google services are present and otherwise the same overlay activity with "EN";
                // any other value does nothing.
                if ("CN".equals(getResources().getString(R.string.app_current_language))) {
                    NewOverlayTiandituActivity.actionStart(getApplication(), "CN");
                } else if ("EN".equals(getResources().getString(R.string.app_current_language))) {
                    if (GoogleServiceUtils.isSupportGoogleService()) {
                        NewOverlayGoogleMapActivity.actionStart(getApplication());
                    } else {
                        NewOverlayTiandituActivity.actionStart(getApplication(), "EN");
                    }
                }

            }
        });
        clinetFunction.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String text) {
                // The endpoint is built from StringUtils.getServe and getAddFun plus the token;
                // unlike updateDevice no progress dialog is shown, which is why onFinished is
                // empty.
                String server = StringUtils.getServe(MainMaterialActivity.this);
                String addFun = StringUtils.getAddFun(MainMaterialActivity.this);
                RequestParams requestParams = new RequestParams(server + addFun + "?token=" + GlobalContants.token);
                requestParams.setAsJsonContent(true);
                requestParams.setReadTimeout(10000);
                x.http().post(requestParams, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        JSONObject jsonObject = JSON.parseObject(result);
                        int code = jsonObject.getInteger("code");
                        // On code 0 the returned funName is shown briefly and its url is handed to
                        // ClientFunActivity as the "url" extra.
                        if (code == 0) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            String funName = data.getString("funName");
                            Toast.makeText(getApplicationContext(), funName, Toast.LENGTH_LONG).show();
                            Intent funIntent = new Intent(MainMaterialActivity.this, ClientFunActivity.class);
                            funIntent.putExtra("url", data.getString("url"));
                            startActivity(funIntent);
                        } else if (40020 == code) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.bkwl_main_account_error), Toast.LENGTH_LONG).show();
                            NewLoginActivity.actionStart(MainMaterialActivity.this);
                        } else {
                            String msg = jsonObject.getString("msg");
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean b) {
                        Toast.makeText(getApplicationContext(), throwable.toString(), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onCancelled(CancelledException e) {
                        Toast.makeText(getApplicationContext(), "onCancelled", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFinished() {
                    }
                });

            }
        });
        about.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String text) {
                NewAboutActivity.actionStart(MainMaterialActivity.this);
            }
        });
        loginOut.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String text) {
                // Logout overwrites the stored token, mobile and password with "nono", clears the
                // shared device JSON and user, and empties every key in the "targetUrl"
                // preferences before opening MainActivity.
                Intent loginOutIntent = new Intent(MainMaterialActivity.this, MainActivity.class);
                PrefUtils.setString(MainMaterialActivity.this, "bokaiyun", "bokaiyun_tocken", "nono");
                GlobalContants.deviceJSON = "";
                GlobalContants.user = null;
                PrefUtils.setString(MainMaterialActivity.this, "user_mobile", "nono");
                PrefUtils.setString(MainMaterialActivity.this, "user_password", "nono");
                SharedPreferences preferences = getSharedPreferences("targetUrl", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("token", "");
                editor.putString("loginType", "");
                editor.putString("password", "");
                editor.putString("username", "");
                editor.putString("expireTime", "");
                // apply writes to disk in the background, so the cleared values are already in
                // memory when MainActivity starts.
                editor.apply();
                // Push is turned off only for accounts that aliyunAlarm bound, that is, outside
                // trial mode.
                if (!GlobalContants.isTryUse) {
                    turnOffPush();
                }
                startActivity(loginOutIntent);
            }
        });
    }

    @Event(R.id.about)
    private void onCilcLeftBg(View view) {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before x.view().inject, so the injected and looked-up views exist when
        // the rest of onCreate runs.
        setContentView(R.layout.activity_main_material);
        x.view().inject(this);
        mViewPager = (MaterialViewPager) findViewById(R.id.materialViewPager);
        View drawerLayout = findViewById(R.id.drawer_layout);
        ImageView noBg = (ImageView) drawerLayout.findViewById(R.id.logo_white);
        // The English logo resources are used when ResourceUtils.needToGetEnRes is true; in that
        // case the logo height is also set to 180 pixels.
        noBg.setImageResource(ResourceUtils.needToGetEnRes(this) ? R.mipmap.bkwl_logo_da_en : R.mipmap.bkwl_logo_xiao);
        if (ResourceUtils.needToGetEnRes(MainMaterialActivity.this)){
            noBg.getLayoutParams().height = 180;
        }
        ImageView mccgHeader =  (ImageView)drawerLayout.findViewById(R.id.h_head);
        mccgHeader.setImageResource(ResourceUtils.needToGetEnRes(this) ? R.mipmap.bkwl_logo_xiao_en : R.mipmap.bkwl_logo_xiao);
        setTitle("");
        // ButterKnife binds after the xUtils injection; both work on the layout set above.
        ButterKnife.bind(this);
        IntentFilter actionFilter = new IntentFilter();
        mReceiver = new SDKReceiver();
        // The filter has no actions added, and the receiver is unregistered in onDestroy.
        registerReceiver(mReceiver, actionFilter);
        //设置Toolbar
        Toolbar toolbar = mViewPager.getToolbar();
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        //用于判断设备有否
        int online = StringUtils.getDeviceNumByStatus(this, "在线设备");
        int offline = StringUtils.getDeviceNumByStatus(this, "离线设备");
        int abnormal = StringUtils.getDeviceNumByStatus(this, "异常设备");
        if (online == 0 && offline == 0 && abnormal == 0) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.show_net_error), Toast.LENGTH_SHORT).show();
            Intent loginIntent = new Intent(this, NewLoginActivity.class);
            PrefUtils.setString(this, "bokaiyun", "userBokaiyun", "");
            GlobalContants.deviceJSON = "";
            GlobalContants.user = null;
            startActivity(loginIntent);
        }
        // The adapter must exist before setOffscreenPageLimit below, which reads
        // getAdapter().getCount().
        initViemPage(online, offline, abnormal);
        mViewPager.setMaterialViewPagerListener(new MaterialViewPager.Listener() {
            @Override
            public HeaderDesign getHeaderDesign(int page) {
                // The ImageViews exist only to load the drawables; just getDrawable is passed to
                // HeaderDesign.
                ImageView onlineImage = new ImageView(MainMaterialActivity.this);
                onlineImage.setImageResource(R.drawable.device_bg);
                ImageView offImage = new ImageView(MainMaterialActivity.this);
                offImage.setImageResource(R.drawable.bg_light_bule_gree);
                ImageView abnoramalImage = new ImageView(MainMaterialActivity.this);
                abnoramalImage.setImageResource(R.drawable.bg_device_three);
                switch (page) {
                    case 0:
                        return HeaderDesign.fromColorResAndDrawable(
                                R.color.green,
                                onlineImage.getDrawable());
                    case 1:
                        return HeaderDesign.fromColorResAndDrawable(
                                R.color.gray,
                                offImage.getDrawable());
                    case 2:
                        return HeaderDesign.fromColorResAndDrawable(
                                R.color.green,
                                abnoramalImage.getDrawable());
                }
                return null;

            }
        });
        /**
         * 预加载的页面数设为适配器的页面总数
         */
        mViewPager.getViewPager().setOffscreenPageLimit(mViewPager.getViewPager().getAdapter().getCount());
        mViewPager.getPagerTitleStrip().setViewPager(mViewPager.getViewPager());

        View logo = findViewById(R.id.logo_white);
        if (logo != null) {
            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the logo makes the header redraw with the current page's design.
                    mViewPager.notifyHeaderChanged();

                }
            });
        }
        initView();

        // Runs last, so mPushService is set only after the view setup above has finished.
        aliyunAlarm();

    }

    /**
     * Builds the unfiltered three-page adapter; the counts passed in become the numbers in
     * brackets in each tab title, for example an online count of 5 gives the online label followed
     * by "(5)".
     */
    public void initViemPage(int mOnline, int moffline, int mAbnormal) {
        mViewPager.getViewPager()
                .setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {

                    @Override
                    public Fragment getItem(int position) {
                        // Same mapping as the search adapter, but the fragments are created
                        // without a key.
                        switch (position % 3) {
                            case 0:
                                return RecyclerViewMaterialFragment.newInstance("在线设备");
                            case 1:
                                return RecyclerViewMaterialFragment.newInstance("离线设备");
                            case 2:
                                return RecyclerViewMaterialFragment.newInstance("异常设备");
                        }
                        return null;
                    }

                    @Override
                    public int getCount() {
                        return 3;
                    }

                    @Override
                    public CharSequence getPageTitle(int position) {
                        switch (position % 3) {
                            case 0:
                                return getResources().getString(R.string.layout_device_online) + "(" + mOnline + ")";
                            case 1:
                                return getResources().getString(R.string.layout_device_offline) + "(" + moffline + ")";
                            case 2:
                                return getResources().getString(R.string.layout_device_error) + "(" + mAbnormal + ")";
                        }
                        return "";
                    }
                });
    }

    /**
     * Coming back to this screen from another activity restarts it through enterHome, so the
     * counts and lists are read again rather than shown stale.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        enterHome();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 跳转到主页面
     */
    private void enterHome() {
        Intent intent = new Intent(getApplicationContext(), MainMaterialActivity.class);
        startActivity(intent);
        // 关闭当前活动
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; the receiver is registered once per instance
        // and released here.
        unregisterReceiver(mReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu_layout, menu);
        // 搜索按钮
        MenuItem mSearchItem = menu.findItem(R.id.action_search);
        // The search item's action view is an androidx SearchView, which the cast requires.
        searchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
        searchView.setQueryHint(getResources().getString(R.string.show_search_placeholder));
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                ToastUtil.show(MainMaterialActivity.this, "关闭啦~", Toast.LENGTH_SHORT);
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(mSearchItem, new MenuItemCompat.OnActionExpandListener() {
            // 当SearchView消失时会调用此方法
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search repeats the onCreate check: the counts are read without a
                // key and, if all are 0, the user is sent to login, then the unfiltered adapter
                // replaces the search one.
                int online = StringUtils.getDeviceNumByStatus(MainMaterialActivity.this, "在线设备");
                int offline = StringUtils.getDeviceNumByStatus(MainMaterialActivity.this, "离线设备");
                int abnormal = StringUtils.getDeviceNumByStatus(MainMaterialActivity.this, "异常设备");
                if (online == 0 && offline == 0 && abnormal == 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.show_net_error), Toast.LENGTH_SHORT).show();
                    Intent loginIntent = new Intent(MainMaterialActivity.this, NewLoginActivity.class);
                    PrefUtils.setString(MainMaterialActivity.this, "bokaiyun", "userBokaiyun", "");
                    GlobalContants.deviceJSON = "";
                    GlobalContants.user = null;
                    startActivity(loginIntent);
                }
                initViemPage(online, offline, abnormal);
                // Same reason as in onCreate: keep all three pages alive and rebind the title
                // strip so it shows the unfiltered counts.
                mViewPager.getViewPager().setOffscreenPageLimit(mViewPager.getViewPager().getAdapter().getCount());
                mViewPager.getPagerTitleStrip().setViewPager(mViewPager.getViewPager());
                return true; // 返回true表示可以消失
            }

            // 当SearcnView显示时会调用此方法
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // 返回true表示可以显示
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The dialog is shown before the message is sent, because mHandler cancels
                // progressDialog first on every message.
                showProgressDialog(getResources().getString(R.string.show_searching));
                // 发送消息
                Message message = Message.obtain();
                message.what = CODE_ENTER_SEACHER;
                // The key is stored before sending, since the handler builds the adapter from the
                // field rather than from the message.
                key = query;
                mHandler.sendMessage(message);
                // Returning false lets SearchView also perform its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    public class SDKReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 获取Action, 用于判断返回消息
            String action = intent.getAction();
        }
    }

    /**
     * Each call creates a new dialog and overwrites the field; touches outside it do not dismiss
     * it, so it stays until the handler or a request callback cancels it.
     */
    private void showProgressDialog(String message) {
        progressDialog = new ProgressDialog(MainMaterialActivity.this);
        progressDialog.setMessage(message);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }
}

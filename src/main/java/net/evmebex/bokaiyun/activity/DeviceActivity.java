/*
 * Shows one device's screens, named by the "deviceName" extra, as four tabs in a pager driven by a
 * bottom radio group. Tab 0 is a WebView that loads the server's device page with the device name
 * and session token as query parameters. Tabs 1 to 3 show the root views of pager objects whose
 * initData runs when they are selected. Each onStart rebuilds the WebView, the pull-to-refresh
 * setup, the adapter and the listeners, then loads the home page. The page title recorded after
 * each load is kept in a static field and decides whether back and pull-to-refresh act on the web
 * history or on the activity. A JavaScript alert carrying either of two account messages clears
 * the stored user and opens the login screen.
 */
package net.evmebex.bokaiyun.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

import net.evmebex.bokaiyun.LoginActivity;
import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.base.BasePager;
import net.evmebex.bokaiyun.base.CustomViewPager;
import net.evmebex.bokaiyun.base.impl.ControlPage;
import net.evmebex.bokaiyun.base.impl.HistoryServicePager;
import net.evmebex.bokaiyun.base.impl.HomePager;
import net.evmebex.bokaiyun.base.impl.SettingPager;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.util.PrefUtils;
import net.evmebex.bokaiyun.util.StringUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_device)
public class DeviceActivity extends Activity {

    @ViewInject(R.id.rg_device_group)  // 底部切换总控件
    private RadioGroup rgGroup;
    /**
     * Tab objects whose list index equals their pager position; filled again on every onStart by
     * initData.
     */
    private ArrayList<BasePager> mPagerList;  // 页面填充类
    /**
     * Looked up in onStart, so it must not be used before the first onStart runs.
     */
    private CustomViewPager mViewPager;

    /**
     * Static, so it is shared by every instance of this activity. It is set after each page load
     * finishes and compared with the device_data_monitor string by both back handlers and by the
     * refresh check.
     */
    public static String currentTitle;              // webView 标题
    /**
     * Static index of the selected tab, 0 to 3, written only by the radio group listener.
     */
    public static int currentPage;
    @ViewInject(R.id.content_test_title)
    public TextView tvTitle;                             // webview Title
    /**
     * Recreated in every onStart and shown by ContentAdapter at pager position 0.
     */
    private WebView webView;                        // 加载HTML页面控件

    private Intent intent;
    /**
     * Read from the launching Intent in onStart and passed to every pager and into both request
     * URLs.
     */
    String deviceName;

    private static final String TAG = "DeviceActivity";
    private PtrClassicFrameLayout mPtrFrame;


    /**
     * Toolbar back action. On the data-monitor page with web history it steps the WebView back one
     * page. In every other case, including a null view, the activity finishes.
     */
    @Event(R.id.action_back)
    private void onClick(View v) {
        if (v != null) {
            if (webView.canGoBack()) {
                if (getResources().getString(R.string.device_data_monitor).equals(currentTitle)) {
                    webView.goBack();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } else {
            //异常结束
            finish();
        }
    }

    /**
     * Starts this screen for one device; NEW_TASK is set so a context that is not an Activity can
     * launch it.
     */
    public static void actionStart(Context context, String deviceName) {
        Intent intent = new Intent(context, DeviceActivity.class);
        intent.putExtra("deviceName", deviceName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保证键盘不会挤压布局
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_device);
        // Binds rgGroup, tvTitle and the back-button handler from their annotations, so their
        // views must already be in the content view set above.
        x.view().inject(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        intent = getIntent();
        // A WebView left from an earlier start is detached from the pager and destroyed before a
        // fresh one replaces it, so the field never holds a destroyed instance.
        if (webView != null) {
            mViewPager.removeView(webView);
            webView.destroy();
        }
        webView = new WebView(this);
        //清理缓存
        webView.clearCache(true);
        //获取主界面传递参数
        deviceName = intent.getStringExtra("deviceName");
        // The label string is followed by the device name and three spaces; for a name of "Pump1"
        // the title ends in "Pump1   ".
        tvTitle.setText(getResources().getString(R.string.layout_device_name) + deviceName + "   ");

        mViewPager = (CustomViewPager) findViewById(R.id.vp_devcie_content);
        mViewPager.setScanScroll(false);
        //刷新工具

        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.view_device_pager_ptr_frame);
        // Ties the header's last-update time to this activity.
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            // 这个页面不让使用下拉刷新
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling is blocked while the data-monitor page is open. Elsewhere it is allowed
                // only when the library's default check finds the WebView scrolled to its top.
                if (getResources().getString(R.string.device_data_monitor).equals(currentTitle)) {
                    return false;
                }
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, webView, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // Releasing a pull reloads the device URL through updateData.
                updateData();
            }
        });

        mPtrFrame.setLastUpdateTimeRelateObject(this);
        // Resistance 1.7 slows the drag, and the header must be pulled to 1.2 times its height to
        // trigger. The frame closes over 200 ms and the header over 1000 ms. Refresh fires on
        // release rather than during the pull, and the header stays shown while refreshing.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);

        // The 100 ms delay lets layout settle first; autoRefresh then runs onRefreshBegin, so
        // updateData loads the URL once per start.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);

        //初始化数据
        initData();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 用户按下返回键   4. KEYCODE_BACK
        if (webView != null) {   //如果 有 webView 且 可以后退
            // A back press is consumed here only when the WebView has history and the data-monitor
            // page is open.
            if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                if (getResources().getString(R.string.device_data_monitor).equals(currentTitle)) {
                    webView.goBack(); // 退回上一级页面
                    return true;      // 不执行 Activity 的返回键,退回上一级界面

                }
            }
        }

        // Any other key, or back outside that case, gets the default handling; for back this
        // closes the activity.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 刷新显示数据
     */
    private void updateData() {
        // Builds the same URL as initHomePage: server base, then display path, then "?deviceName="
        // with the encoded name, then "&token=" with the token. A name "A B" is sent as "A%20B".
        String SmallUrl = "?deviceName=" + Uri.encode(deviceName) + "&token=" + GlobalContants.token;
        String url = StringUtils.getServe(this);
        url = url + StringUtils.getDisplayDeviece(this) + SmallUrl;

        webView.loadUrl(url);
        // Runs right after loadUrl is queued, so the header closes without waiting for the page;
        // the progress dialog from onPageStarted shows the load itself.
        mPtrFrame.refreshComplete();
    }

    /**
     * 初始化页面数据
     */
    public void initData() {
        // 默认选中首页
        rgGroup.check(R.id.rb_device_home);
        // 初始化4个标签页面
        mPagerList = new ArrayList<>();
        // The list order must match the tab positions and getCount of 4. Index 0 is created, but
        // the adapter shows the WebView at position 0, and onPageSelected never calls its
        // initData.
        mPagerList.add(new HomePager(this, deviceName));           //首页
        mPagerList.add(new ControlPage(this,deviceName));           //总控页
        mPagerList.add(new HistoryServicePager(this,deviceName));   //历史页
        mPagerList.add(new SettingPager(this,deviceName));           //设置页

        // viewpager设置适配器
        mViewPager.setAdapter(new ContentAdapter());

        /**
         * mRadioGroup的监听
         */
        rgGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Each tab button maps to pager position 0 to 3, switched without animation. Home
                // is checked before this listener is attached, so on the first start that check
                // fires no callback and the pager stays at position 0.
                switch (checkedId) {              //RadioGroup 标签选中监听
                    case R.id.rb_device_home:     //首页
                        currentPage = 0;
                        mViewPager.setCurrentItem(0);// 切换到对应的页面
                        mViewPager.setCurrentItem(0, false); //false 代表对应位置切换左右无动画
                        break;
                    case R.id.rb_device_contoral: //总控页
                        currentPage = 1;
                        mViewPager.setCurrentItem(1, false); // false 代表对应位置切换左右无动画
                        break;
                    case R.id.rb_device_history:  // 历史
                        currentPage = 2;
                        mViewPager.setCurrentItem(2, false);
                        break;
                    case R.id.rb_device_alert:    //提示
                        currentPage = 3;
                        mViewPager.setCurrentItem(3, false);
                        break;
                    default:
                        break;

                }
            }
        });


        /**
         * viewPager 页面监听 当页面改变时触发
         */
        mViewPager.clearOnPageChangeListeners();
        // initData runs on every onStart, so earlier page listeners are cleared first and only
        // this one stays attached.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            /**
             * 页面滑动的回调
             *
             * @param position             当前滑动页面的位置
             * @param positionOffset       页面滑动百分比
             * @param positionOffsetPixels 对应滑动百分比  的像素
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            /**
             * 一个页面被选中
             *
             * @param position 就是当前被选中页面的位置
             */
            @Override
            public void onPageSelected(int position) {
                // Returning to tab 0 re-enables pull-to-refresh and reloads the page through
                // initHomePage. Other tabs disable the frame and reload their own data each time
                // they are selected.
                if (position == 0) {
                    mPtrFrame.setEnabled(true);  //刷新工具可用
                    initHomePage();
                } else {
                    mPtrFrame.setEnabled(false); //刷新工具不可用
                    BasePager page = mPagerList.get(position);
                    page.initData(); // 当初始化下一个页面时, 初始化对应页面数据
                }
            }

            /**
             *  页面状态 变化回调
             * @param state 当前状态
             */
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Loads the web page for the first display, since the page listener does not run for the
        // starting position.
        initHomePage();  //把第一页的内容展示出来
    }


    /**
     * 切换到第一页 后加载数据
     */
    public void initHomePage() {
        // One dialog per call, shared by the client's onPageStarted, onPageFinished and
        // onReceivedError below.
        final ProgressDialog progress = new ProgressDialog(this);
        String SmallUrl = "?deviceName=" + Uri.encode(deviceName) + "&token=" + GlobalContants.token;
        String url = StringUtils.getServe(this);
        url = url + StringUtils.getDisplayDeviece(this) + SmallUrl;
        // 日志中不输出带 token 的参数
        Log.i(TAG, "run2: " + url.substring(0, url.length() - SmallUrl.length()));

        Log.i(TAG, "run2: " + url.substring(0, url.length() - SmallUrl.length()));
        Log.i(TAG, "run2: " + url.substring(0, url.length() - SmallUrl.length()));
        Log.i(TAG, "run2: " + url.substring(0, url.length() - SmallUrl.length()));
        //设置 加载网页的地址 (运行时需要连接 网络许可)
        webView.loadUrl(url);

        // WebView 设置
        WebSettings webSettings = webView.getSettings();
        //设置支持js
        webSettings.setJavaScriptEnabled(true);
        //启用 DOM 存储
        webSettings.setDomStorageEnabled(true);
        // Lets page scripts open windows without a user gesture.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //自适应屏幕
        webSettings.setUseWideViewPort(true);
        // With a wide viewport and overview mode, the page is zoomed out to fit the screen width.
        webSettings.setLoadWithOverviewMode(true);
        //支持缩放
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);
        //不使用缓存
        webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );

        // 监听网页标题
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                // 记录网页标题
                currentTitle = title;
            }
        });
        // Keeps links inside this WebView, drives the loading dialog and records the title used by
        // the back and refresh logic.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) { //7，0以前
                // Loads the link in this WebView; returning true stops the system from handing it
                // to another app.
                view.loadUrl(url);
                return true;
            }

            // Shown when each page load starts and cancelled in onPageFinished or onReceivedError;
            // touching outside the dialog does not dismiss it.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setMessage(getResources().getString(R.string.client_fun_loading));
                progress.setCanceledOnTouchOutside(false); //设置点击进度对话框外面不会取消进度对话框
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.show();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Reports the error and closes the dialog so the screen is not left blocked.
                Toast.makeText(DeviceActivity.this, getResources().getString(R.string.client_fun_server_error) + error.toString(), Toast.LENGTH_SHORT).show();
                progress.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {//兼容7，0以后
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Loads the requested link in this same WebView.
                    view.loadUrl(request.getUrl().toString());
                } else {
                    view.loadUrl(request.toString());
                }

                return true;
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                progress.cancel();
                // The finished page's title becomes currentTitle, which the back handlers and
                // checkCanDoRefresh compare with the data-monitor string.
                currentTitle = view.getTitle();
            }
        });


        // 处理网页的 alert
        webView.setWebChromeClient(new WebChromeClient() {

            ProgressBar progressBar = new ProgressBar(DeviceActivity.this);

            //获取前端js alert时的参数
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                // Two messages, matched exactly against string resources, mean the account is
                // invalid or expired. The alert is confirmed, the saved user and global device
                // data are cleared, the login screen opens and this activity finishes.
                if (getResources().getString(R.string.device_account_error).equals(message) || getResources().getString(R.string.device_account_overdue).equals(message)) {
                    Toast.makeText(DeviceActivity.this, message, Toast.LENGTH_SHORT).show();
                    result.confirm();
                    Intent intent = new Intent(DeviceActivity.this, NewLoginActivity.class);
                    PrefUtils.setString(DeviceActivity.this, "bokaiyun", "userBokaiyun", "");
                    GlobalContants.deviceJSON = "";     //清理 用户设备
                    GlobalContants.user = null;         //清空 用户信息
                    startActivity(intent);
                    DeviceActivity.this.finish();
                    return true;
                } else {
                    //弹出对话框 显示网页里的alert
                    AlertDialog.Builder b = new AlertDialog.Builder(DeviceActivity.this);
                    // Any other alert goes to a dialog that cannot be cancelled, so the page's
                    // script waits until OK calls confirm.
                    b.setTitle(getResources().getString(R.string.client_fun_message));
                    b.setMessage(message);
                    b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm(); // 通知网页已确认
                        }
                    });
                    b.setCancelable(false);
                    b.create().show();

                }

                // Returning true tells the WebView the alert was handled, so it shows no dialog of
                // its own.
                return true;
            }

        });


    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from the pager and destroyed before super.onDestroy runs.
        mViewPager.removeView(webView);
        webView.removeAllViews();
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Clears the saved user string, the global device JSON and the user object, then opens
     * LoginActivity and finishes. These are the same steps as the alert logout, but with a
     * different target screen.
     */
    public void loginPage() {
        Intent intent = new Intent(this, LoginActivity.class);
        PrefUtils.setString(this, "bokaiyun", "userBokaiyun", "");
        GlobalContants.deviceJSON = "";     //清理 用户设备
        GlobalContants.user = null;         //清空 用户信息
        startActivity(intent);
        finish();
    }

    /**
     * Opens MainMaterialActivity and closes this screen.
     */
    public void indexPage() {
        startActivity(new Intent(this, MainMaterialActivity.class));
        finish();
    }


    /**
     * Position 0 is the WebView and positions 1 to 3 are the pagers' root views; each is added to
     * the container when instantiated and removed again in destroyItem.
     */
    class ContentAdapter extends PagerAdapter {

        // 3. 指定复用的判断逻辑 , 固定写法
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the view itself as the
            // page key.
            return view == object;
        }

        // 2. 返回 条目总数量
        @Override
        public int getCount() {

            // Fixed at four; positions 1 to 3 index mPagerList directly, so the list must hold at
            // least four entries.
            return 4;
        }

        // 1. 当要展示一个view对象时, 会调用这个方法, 这个方法用于返回 要展示的view对象.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            if (position == 0) {
                // Shows the refresh frame whenever the web page is instantiated.
                mPtrFrame.setVisibility(View.VISIBLE);
                container.addView(webView);
                return webView;

            } else {
                // The same pager object is reused, so its root view is added back each time its
                // position is re-created.
                BasePager bp = mPagerList.get(position); //判断位置,并添加那个 视图
                // 0是webview的容器
                container.addView(bp.mRootView);
                return bp.mRootView; //返回的是新建的View
            }

        }

        // 将当前view对象移除
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only removes the view; the WebView and pager root views stay in fields and are added
            // again later.
            container.removeView((View) object);
        }

    }
}

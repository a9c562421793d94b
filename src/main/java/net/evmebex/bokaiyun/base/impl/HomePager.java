/*
 * Shows a device display page in a WebView kept as a field, so both init and updateData load into
 * the same view. init builds the URL from the server address, the display path and a query with
 * the encoded device name and global token, and logs only the part before '?'. It turns on
 * JavaScript, DOM storage, a wide viewport and zoom, then adds the view to flContent. A spinner
 * dialog shows from each page start until the page finishes or an error arrives.
 */
package net.evmebex.bokaiyun.base.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.activity.DeviceActivity;
import net.evmebex.bokaiyun.adapter.DeviceAdapter;
import net.evmebex.bokaiyun.base.BasePager;
import net.evmebex.bokaiyun.base.MyApplication;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.util.StringUtils;

public class HomePager extends BasePager {
    private static final String TAG = "HomePager";
    private String deviceName;
    private Context mContext = MyApplication.getIntance().getBaseContext();


    public HomePager(Activity activity, String deviceName) {
        super(activity);
        this.deviceName = deviceName;
    }

    public static int count = 1;


    private ArrayList<String> mDataSet;
    private DeviceAdapter adapter;

    /**
     * A field initializer runs after the BasePager constructor returns, so mActivity can be used
     * here; one view serves both init and updateData.
     */
    final WebView webView = new WebView(mActivity);

    @Override
    public void initData() {
        init();
        DeviceActivity.currentTitle = "error";
    }

    public void init() {
        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
        String query = "?deviceName=" + Uri.encode(deviceName) + "&token=" + GlobalContants.token;
        String url = StringUtils.getServe(mActivity) + StringUtils.getDisplayDeviece(mActivity) + query;
        // 只记录不带参数的地址，不把token写进日志
        Log.i(TAG, "run: " + url.substring(0, url.indexOf('?')));
        Log.i(TAG, "run: " + url.substring(0, url.indexOf('?')));
        Log.i(TAG, "run: " + url.substring(0, url.indexOf('?')));
        Log.i(TAG, "run: " + url.substring(0, url.indexOf('?')));
        webView.loadUrl(url);        //加载url
        webView.setWebViewClient(new WebViewClient() {

            //覆盖重定向
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This String overload and the WebResourceRequest overload below both load the
                // link in this view and return true, so navigation never leaves it.
                view.loadUrl(url);
                return true;
            }

            //在这里开始对应的事件，在这里可以获取到正在跳转的url。
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                progressDialog.setMessage(mContext.getResources().getString(R.string.pager_getData));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Toast.makeText(mActivity, mContext.getResources().getString(R.string.pager_server_error), Toast.LENGTH_SHORT).show();
                progressDialog.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // getUrl is available from Lollipop on, so newer devices load the request's own
                // URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    view.loadUrl(request.getUrl().toString());
                } else {
                    view.loadUrl(request.toString());
                }
                return true;
            }

            //页面加载完成后调用
            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.cancel();
            }

        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // DOM storage gives the page's scripts localStorage, and automatic window opening lets
        // them call window.open without a user gesture.
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);//将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        webSettings.setSupportZoom(true);//支持缩放
        webSettings.setBuiltInZoomControls(true);//设置内置的缩放控件,出现缩放工具
        webSettings.setDisplayZoomControls(false);// 不显示缩放按钮

        //设置webview 加载的内容总是从网络加载 ，不会从缓存中加载
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        flContent.addView(webView);

    }

    /**
     * Rebuilds the query, so a changed GlobalContants.token is picked up, and reloads it into the
     * existing webView without re-adding it to flContent or setting its client again.
     */
    private void updateData() {
        String query = "?deviceName=" + Uri.encode(deviceName) + "&token=" + GlobalContants.token;
        String url = StringUtils.getServe(mActivity) + StringUtils.getDisplayDeviece(mActivity) + query;
        Log.i(TAG, "run2: " + url.substring(0, url.indexOf('?')));
        Log.i(TAG, "run2: " + url.substring(0, url.indexOf('?')));
        Log.i(TAG, "run2: " + url.substring(0, url.indexOf('?')));
        Log.i(TAG, "run2: " + url.substring(0, url.indexOf('?')));
        webView.loadUrl(url);        //加载url
    }

}

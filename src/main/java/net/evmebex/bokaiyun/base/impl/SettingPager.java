/*
 * Shows a server-hosted page for one device inside the pager's content frame. The URL is the
 * server address plus the display path, with the device name and token appended as query
 * parameters, and it is loaded into a fresh WebView with caching off. A spinner dialog covers each
 * page load and is dismissed when the page finishes or a resource error arrives. JavaScript alerts
 * are turned into native UI: two specific account messages log the user out and open the login
 * screen, and any other text appears in a modal dialog.
 */
package net.evmebex.bokaiyun.base.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.activity.DeviceActivity;
import net.evmebex.bokaiyun.activity.NewLoginActivity;
import net.evmebex.bokaiyun.base.BasePager;
import net.evmebex.bokaiyun.base.MyApplication;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.util.PrefUtils;
import net.evmebex.bokaiyun.util.StringUtils;

public class SettingPager extends BasePager {

    private String deviceName;
    /**
     * Only used to look up string resources, so it comes from the application rather than the
     * hosting activity.
     */
    private Context mContext = MyApplication.getIntance().getBaseContext();

    public SettingPager(Activity activity, String deviceName) {
        super(activity);
        this.deviceName = deviceName;
    }


    @Override
    public void initData() {
        init();
        DeviceActivity.currentTitle = "error";
    }

    public void init() {

        final WebView webView = new WebView(mActivity);
        // Together with LOAD_NO_CACHE below, this makes each visit fetch the page from the server
        // again.
        webView.clearCache(true);

        final ProgressDialog progressDialog = new ProgressDialog(mActivity);

        // Uri.encode escapes the device name, so a name containing a space or '&' stays one
        // parameter value; the token is appended without encoding.
        String query = "?deviceName=" + Uri.encode(deviceName) + "&token=" + GlobalContants.token;

        String baseUrl = StringUtils.getServe(mActivity) + StringUtils.getDisplayAlarm(mActivity);
        String url = baseUrl + query;

        // the query string carries the token, so only the base address is logged
        Log.i("测试", "init: " + baseUrl);
        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in this same WebView keeps navigation inside the pager;
                // returning true tells the WebView the load has been handled.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload fires for failures of any resource on the page, not just the main
                // document, and each one shows a toast and closes the spinner.
                Toast.makeText(mActivity, mContext.getResources().getString(R.string.pager_server_error), Toast.LENGTH_SHORT).show();
                progressDialog.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The same dialog is set up and shown again at the start of every navigation;
                // onPageFinished or onReceivedError closes it.
                progressDialog.setMessage(mContext.getResources().getString(R.string.pager_getData));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.cancel();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            ProgressBar progressBar = new ProgressBar(mActivity);

            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                // The alert text must exactly equal one of two localized strings to trigger the
                // logout path; any other text goes to the dialog branch.
                if (mContext.getResources().getString(R.string.pager_account_error).equals(message) ||
                        mContext.getResources().getString(R.string.pager_account_overdue).equals(message)) {
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                    // Confirming first lets the page's alert() call return before this activity
                    // finishes.
                    result.confirm();
                    Intent intent = new Intent(mActivity, NewLoginActivity.class);
                    // Clearing the saved user entry, the cached device JSON and the user object
                    // stops stale credentials from being reused after login.
                    PrefUtils.setString(mActivity, "bokaiyun", "userBokaiyun", "");
                    GlobalContants.deviceJSON = "";
                    GlobalContants.user = null;
                    mActivity.startActivity(intent);
                    mActivity.finish();

                } else {
                    AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
                    b.setTitle(mContext.getResources().getString(R.string.pager_message_title));
                    b.setMessage(message);
                    b.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            });
                    // The dialog cannot be dismissed without pressing OK, so result.confirm()
                    // always runs and the page's alert() can return.
                    b.setCancelable(false);
                    b.create().show();
                }
                // Returning true tells the WebView that the app will resolve the JsResult itself
                // instead of showing the default alert.
                return true;
            }


        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        flContent.addView(webView);
    }
}

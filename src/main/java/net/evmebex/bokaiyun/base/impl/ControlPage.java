/*
 * Shows a device's control page from the server in a WebView added to flContent. initData calls
 * init, which builds the URL from the server address, the control path and a query carrying the
 * device name and the global token. A WebViewClient shows a spinner dialog for each page load, and
 * a WebChromeClient turns JavaScript alerts into native dialogs. An account error or overdue alert
 * logs the user out to the login screen, and a property-name alert reloads the stored controlUrl
 * once confirmed.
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

public class ControlPage extends BasePager {
    private String deviceName;
    private Context mContext = MyApplication.getIntance().getBaseContext();

    public ControlPage(Activity activity, String deviceName) {
        super(activity);
        this.deviceName = deviceName;
    }

    /**
     * Set by init and read again by the alert dialog's OK handler, so a reload goes back to the
     * same device and token the page was first opened with.
     */
    public String controlUrl;

    @Override
    public void initData() {
        init();
        DeviceActivity.currentTitle = "error";
    }

    public void init() {
        final WebView webView = new WebView(mActivity);

        final ProgressDialog progressDialog = new ProgressDialog(mActivity);

        // Uri.encode percent-encodes the device name, so a name such as "pump 1" becomes
        // "pump%201" and a '&' inside it cannot split the query.
        String query = "?deviceName=" + Uri.encode(deviceName) + "&token=" + GlobalContants.token;
        controlUrl = StringUtils.getServe(mActivity) + StringUtils.getDisplayControl(mActivity) + query;
        webView.loadUrl(controlUrl);
        webView.setWebViewClient(new WebViewClient() {
            // Loading the URL in this view and returning true keeps link navigation inside this
            // WebView instead of handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Toast.makeText(mActivity, mContext.getResources().getString(R.string.pager_server_error), Toast.LENGTH_SHORT).show();
                progressDialog.cancel();
                // Only a failed main-frame load removes and destroys the view; a failing image or
                // script just shows the toast and closes the spinner.
                if (request.isForMainFrame()) {
                    flContent.removeView(webView);
                    webView.destroy();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The one dialog made in init is reused for every page start and cannot be
                // dismissed by an outside touch, only by onPageFinished or an error.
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
            ProgressBar progressBar = new ProgressBar(mActivity); // 进度条

            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                // Returning true below means the app owns the alert, so the page's script waits
                // until result.confirm is called on one of the two paths.
                if (mContext.getResources().getString(R.string.pager_account_error).equals(message)
                        || mContext.getResources().getString(R.string.pager_account_overdue).equals(message)) {
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                    result.confirm();
                    // Clearing the stored user name (the preference file and key match
                    // USER_PREF_NAME and USER_NAME), the cached device JSON and the global user
                    // before opening NewLoginActivity leaves no signed-in state behind.
                    Intent intent = new Intent(mActivity, NewLoginActivity.class);
                    PrefUtils.setString(mActivity, "bokaiyun", "userBokaiyun", "");
                    GlobalContants.deviceJSON = "";
                    GlobalContants.user = null;
                    mActivity.startActivity(intent);
                    mActivity.finish();
                } else {
                    AlertDialog.Builder localBuilder = new AlertDialog.Builder(mActivity);

                    localBuilder.setTitle(mContext.getResources().getString(R.string.pager_message_title));
                    localBuilder.setMessage(message);
                    localBuilder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    result.confirm();
                                    // The page is reloaded from controlUrl only when the alert
                                    // text equals the control-property message, and only after the
                                    // alert is confirmed.
                                    if (mContext.getResources().getString(R.string.pager_control_property_name).equals(message)) {
                                        webView.loadUrl(controlUrl);
                                    }
                                }
                            });
                    // Not cancelable, so OK is the only way out and result.confirm always runs.
                    localBuilder.setCancelable(false);
                    localBuilder.create().show();
                }
                return true;

            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        //设置webview 加载的内容总是从网络加载 ，不会从缓存中加载
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        flContent.addView(webView);
    }

}

/*
 * Shows a device's history page from the server in a WebView added to flContent. initData marks
 * DeviceActivity.currentTitle and then calls init, which builds the URL from the server address,
 * the history path and a query holding the encoded device name and the global token. A
 * WebViewClient shows a spinner dialog from each page start until it finishes or fails. A
 * WebChromeClient turns JavaScript alerts into native dialogs, and account error or overdue alerts
 * log the user out to the login screen. initSelect separately builds a filter panel with a date
 * button and two spinners.
 */
package net.evmebex.bokaiyun.base.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.ThemeManager;
import com.rey.material.widget.Spinner;

import java.text.SimpleDateFormat;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.activity.DeviceActivity;
import net.evmebex.bokaiyun.activity.NewLoginActivity;
import net.evmebex.bokaiyun.base.BasePager;
import net.evmebex.bokaiyun.base.MyApplication;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.util.PrefUtils;
import net.evmebex.bokaiyun.util.StringUtils;

public class HistoryServicePager extends BasePager {

    private String deviceName;
    private Context mContext = MyApplication.getIntance().getBaseContext();

    public HistoryServicePager(Activity activity, String deviceName) {
        super(activity);
        this.deviceName = deviceName;
    }


    @Override
    public void initData() {

        DeviceActivity.currentTitle = "error";
        init();

    }

    /**
     * Inflates select_log and adds it to flContent: a start-time button that prepares a date
     * picker, and two spinners filled with placeholder rows.
     */
    public void initSelect() {
        //按键
        View selectLog = View.inflate(mActivity, R.layout.select_log, null);

        Spinner spnLabel = (Spinner) selectLog.findViewById(R.id.spinner_label);
        Spinner spnNoArrow = (Spinner) selectLog.findViewById(R.id.spinner_no_arrow);
        Button btnStartTime = (Button) selectLog.findViewById(R.id.btn_start_time);
        btnStartTime.setOnClickListener(new View.OnClickListener() {
            // The theme is read once, when the listener is created; theme 0 selects the light
            // date-picker style, any other value the dark one.
            boolean isLightTheme = ThemeManager.getInstance().getCurrentTheme() == 0;
            Dialog.Builder builder = null;

            @Override
            public void onClick(View v) {
                // A new builder is made on each click and replaces the one held in the field.
                builder = new DatePickerDialog.Builder(isLightTheme ? R.style.Material_App_Dialog_DatePicker_Light : R.style.Material_App_Dialog_DatePicker) {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                        // The picked date is formatted with the default-locale date format, and
                        // that same text is toasted and written onto the button.
                        String date = dialog.getFormattedDate(SimpleDateFormat.getDateInstance());
                        Toast.makeText(mActivity, "Date is " + date, Toast.LENGTH_SHORT).show();
                        btnStartTime.setText(date);
                        super.onPositiveActionClicked(fragment);
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {
                        Toast.makeText(mActivity, "Cancelled", Toast.LENGTH_SHORT).show();
                        super.onNegativeActionClicked(fragment);
                    }
                };

                builder.positiveAction("OK")
                        .negativeAction("CANCEL");
            }
        });


        // spinner
        String[] items = new String[10];
        // Index i holds "Item " + (i + 1), so items[0] is "Item 1" and items[9] is "Item 10".
        for (int i = 0; i < items.length; i++)
            items[i] = "Item " + (i + 1);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.row_spn, items);
        adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        spnLabel.setAdapter(adapter);
        // Both spinners share one adapter, so they list the same ten rows.
        spnNoArrow.setAdapter(adapter);


        flContent.addView(selectLog);
    }

    public void init() {
        final WebView webView = new WebView(mActivity);
        // clearCache(true) also deletes cached files on disk, and together with LOAD_NO_CACHE
        // below each load of this page goes to the network.
        webView.clearCache(true);
        webView.setBackgroundColor(Color.TRANSPARENT);//支持透明
        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
        // Uri.encode percent-encodes the device name, so "pump 1" is sent as "pump%201" and a '&'
        // in the name cannot split the query.
        String query = "?deviceName=" + Uri.encode(deviceName) + "&token=" + GlobalContants.token;
        String url = StringUtils.getServe(mActivity) + StringUtils.getDisplayHistory(mActivity) + query;
        webView.loadUrl(url);


        // 只记录不带参数的地址，不把token写进日志
        Log.i("测试", "init: " + url.substring(0, url.indexOf('?')));
        webView.setWebViewClient(new WebViewClient() {

            //覆盖重定向
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the URL here keeps navigation inside this WebView.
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
                // Here an error leaves the WebView in place for main-frame and subresource
                // failures alike; it only toasts and closes the spinner.
                Toast.makeText(mActivity, mContext.getResources().getString(R.string.pager_server_error), Toast.LENGTH_SHORT).show();
                progressDialog.cancel();
            }

            //页面加载完成后调用
            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.cancel();
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {

            ProgressBar progressBar = new ProgressBar(mActivity); // 进度条

            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                // Returning true below makes the app own the alert, so the page's script waits
                // until result.confirm runs, either right away on logout or when OK is pressed.
                if (mContext.getResources().getString(R.string.pager_account_error).equals(message)
                        || mContext.getResources().getString(R.string.pager_account_overdue).equals(message)) {
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                    result.confirm();
                    Intent intent = new Intent(mActivity, NewLoginActivity.class);
                    // Clearing the stored user name (the file and key match USER_PREF_NAME and
                    // USER_NAME), the cached device JSON and the global user before opening
                    // NewLoginActivity drops the signed-in state.
                    PrefUtils.setString(mActivity, "bokaiyun", "userBokaiyun", "");
                    GlobalContants.deviceJSON = "";
                    GlobalContants.user = null;
                    mActivity.startActivity(intent);
                    mActivity.finish();
                } else {
                    AlertDialog.Builder localBuilder = new AlertDialog.Builder(mActivity);
                    localBuilder.setTitle(mContext.getResources().getString(R.string.pager_message_title));
                    localBuilder.setMessage(message);
                    localBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // OK only confirms the alert; no reload follows here.
                            result.confirm();
                        }
                    });
                    // Not cancelable, so OK is the only way to close it and confirm the alert.
                    localBuilder.setCancelable(false);
                    localBuilder.create().show();
                }

                return true;
            }
        });


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        //不使用缓存，总是从网络加载
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        flContent.addView(webView);
    }


}

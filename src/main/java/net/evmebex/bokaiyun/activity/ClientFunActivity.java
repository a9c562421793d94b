/*
 * Shows the page whose address arrives in the intent extra "url", in a WebView with JavaScript and
 * DOM storage turned on. The WebViewClient keeps link navigation inside the same WebView. It shows
 * one shared ProgressDialog while a page loads and cancels it when the page finishes or an error
 * is reported. A WebChromeClient turns JavaScript alert calls into native dialogs. Both clients
 * are installed before loadUrl, so the first load already goes through them.
 */
package net.evmebex.bokaiyun.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 用户自定义功能页面: 在 WebView 中显示 intent 传入的 "url"
 */
@ContentView(R.layout.activity_client_fun)
public class ClientFunActivity extends BaseActivity {

    /**
     * Filled by xUtils injection in BaseActivity.onCreate, so it can only be used after
     * super.onCreate has run.
     */
    @ViewInject(R.id.client_fun_webview)
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first: it runs the xUtils injection that sets the layout and assigns webView,
        // which is still null before it.
        super.onCreate(savedInstanceState);
        // One dialog serves every page load, so repeated onPageStarted calls reuse it instead of
        // stacking new dialogs.
        final ProgressDialog progress = new ProgressDialog(this);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Wide viewport together with overview mode lays the page out at its viewport width and
        // zooms out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Loading the URL here and returning true keeps the navigation in this WebView
                // instead of handing it to another app.
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setMessage(getResources().getString(R.string.client_fun_loading));
                progress.setCanceledOnTouchOutside(false);
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.show();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The error text is appended to the localized message; cancelling the dialog stops
                // the spinner from blocking the screen after a failure.
                Toast.makeText(ClientFunActivity.this, getResources().getString(R.string.client_fun_server_error) + error.toString(), Toast.LENGTH_SHORT).show();
                progress.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.cancel();
            }
        });

        // 弹出对话框显示网页里的 alert
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder b = new AlertDialog.Builder(ClientFunActivity.this);
                b.setTitle(getResources().getString(R.string.client_fun_message));
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // confirm releases the page script that is waiting on the alert; the
                        // dialog is not cancelable, so OK is the only way to close it.
                        result.confirm();
                    }
                });
                b.setCancelable(false);
                b.create().show();
                // true tells the WebView the alert was handled here, so it does not show its own
                // dialog.
                return true;
            }
        });

        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}

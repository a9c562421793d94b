/*
 * Shows an about screen listing the signed-in company and user details, the installed version and
 * several links. It also lets the user toggle push delivery, check for and install an update, or
 * close the account. onCreate injects the views and wires each item's click listener, and onStart
 * sets the logo and reads the push channel status to label the alarm item. An update runs through
 * checkVerson, which stores the server's version fields, then showUpdateDailog, a storage
 * permission request, a Handler message, download, and installApp, which checks package name and
 * signatures before handing the file to the system installer. Closing the account posts to the
 * server, then overwrites stored credentials and globals and starts MainActivity.
 */
package net.evmebex.bokaiyun.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.evmebex.bokaiyun.MainActivity;
import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.base.BuildConfig;
import net.evmebex.bokaiyun.fragment.ItemView;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.internationalUtils.ResourceUtils;
import net.evmebex.bokaiyun.internationalUtils.ServerUrlUtils;
import net.evmebex.bokaiyun.util.PrefUtils;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_new_about)
public class NewAboutActivity extends Activity {
    /**
     * Each ItemView is found by its id during injection and stays null before that, which is why
     * initView has to run after x.view().inject.
     */
    @ViewInject(R.id.about_appkey)
    private ItemView companyAppkey;
    @ViewInject(R.id.about_company_name)
    private ItemView companyName;
    @ViewInject(R.id.about_username)
    private ItemView username;
    @ViewInject(R.id.about_mobile)
    private ItemView userMobile;
    @ViewInject(R.id.about_help)
    private ItemView aboutHelp;
    @ViewInject(R.id.about_version)
    private ItemView aboutVersion;
    @ViewInject(R.id.about_bokaiyun)
    private ItemView aboutBokaiyun;
    @ViewInject(R.id.about_record_number)
    private ItemView aboutRecordNumber;
    @ViewInject(R.id.about_privacy)
    private ItemView aboutPrivacy;
    @ViewInject(R.id.about_alarm)
    private ItemView aboutAlarm;
    @ViewInject(R.id.about_close_account)
    private ItemView aboutCloseAccount;


    /**
     * Details of the newer release, filled by checkVerson's success callback. showUpdateDailog
     * reads mVersionName and mDesc, and download reads mVersionCode and mDownloadUrl, so both
     * depend on that callback having run first.
     */
    private int mVersionCode;
    private String mVersionName;
    private String mDesc;
    private String mDownloadUrl;
    /**
     * Message codes for mHandler. handleMessage acts on CODE_UPDATE_DIALOG, CODE_NET_ERROR,
     * CODE_NO_SERVER_SET, CODE_NEXT_PAGE, CODE_PERMISS_SUCCESS and CODE_PERMISS_ERROR, and any
     * other code passes through the switch with no action.
     */
    protected static final int CODE_NET_ERROR = 2;
    protected static final int CODE_JSON_ERROR = 7;
    protected static final int CODE_NO_SERVER_SET = 6;
    protected static final int CODE_UPDATE_DIALOG = 8;
    protected static final int CODE_NEXT_PAGE = 9;
    protected static final int CODE_PERMISS_SUCCESS = 10;
    protected static final int CODE_PERMISS_ERROR = 11;
    protected static final int CODE_UPDATE_ERROR = 12;
    protected static final int CODE_UPDATE_SUCCESS = 13;
    /**
     * Created anew by each download call and shared by that download's progress callbacks and its
     * cancel listeners.
     */
    private ProgressDialog progressDialog;
    /**
     * Passed to AndPermission and checked again in permissionListener to recognise the storage
     * request. REQUEST_CODE_SETTING tags the settings screen whose return onActivityResult
     * handles.
     */
    private static final int REQUEST_CODE_PERMISSION_SINGLE = 100;
    private static final int REQUEST_CODE_SETTING = 300;

    /**
     * Set in initView and used there only to read the version name.
     */
    private PackageManager packageManager;
    /**
     * Assigned in onStart. turnOnPush and turnOffPush call it, so they rely on onStart having run,
     * which holds for clicks on a visible screen and for closeAccount.
     */
    private CloudPushService mPushService;

    /**
     * xUtils binds this private method to the back button's click during injection.
     */
    @Event(R.id.bt_newabout_back)
    private void onClickClose(View view){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before any content is set. Inject sets the layout
        // from @ContentView, so this call has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        x.view().inject(this);
        // Relies on the injected ItemView fields, so it follows the inject call.
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, so the logo and the push label are
        // refreshed after returning from another screen as well.
        View rootView = findViewById(R.id.activity_new_about);
        ImageView appLogoImageView = (ImageView) rootView.findViewById(R.id.h_head);
        // needToGetEnRes chooses between the two logo resources for the current language.
        appLogoImageView.setImageResource(ResourceUtils.needToGetEnRes(this)?R.mipmap.bkwl_logo_xiao_en:R.mipmap.bkwl_logo_xiao);
        //阿里云推送
        mPushService = PushServiceFactory.getCloudPushService();
        // The status arrives asynchronously. "off" and "on" set the alarm label, and any other
        // value leaves the label as it was. The alarm click handler reads this label to decide
        // which way to toggle.
        mPushService.checkPushChannelStatus(new CommonCallback() {
            @Override
            public void onSuccess(String status) {
                if("off".equals(status)) {  // 判断是否已打开消息推送
                    aboutAlarm.setRightDesc(getResources().getString(R.string.show_close));  // 显示为关闭
                } else{
                    if("on".equals(status)) {
                        aboutAlarm.setRightDesc(getResources().getString(R.string.show_open));  // 显示为打开
                    }
                }
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                // On failure the SDK's own error message is shown, and the label keeps its layout
                // default.
                Toast.makeText(NewAboutActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Static entry point. It adds FLAG_ACTIVITY_NEW_TASK so callers may pass a non-Activity
     * context such as an application or service context.
     */
    public static void actionStart(Context context){
        Intent intent=new Intent(context,NewAboutActivity.class);
        //非activity启动 需要添加，否则出现异常 android.util.AndroidRuntimeException: Calling startActivity from outside of an Activity  context requires the FLAG_ACTIVITY_NEW_TASK
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Fills the read-only items from GlobalContants values and installs the click listeners. The
     * company, user name, appkey and mobile items hide their arrows and get empty listeners, so
     * tapping them does nothing.
     */
    private void initView() {
        companyName.setShowRightArrow(false);  // 不显示右边的箭头
        companyName.setRightDesc(GlobalContants.companyName);
        companyName.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String desc) {
            }
        });

        username.setShowRightArrow(false);  // 不显示右边的箭头
        username.setRightDesc(GlobalContants.userName);
        username.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String desc) {

            }
        });

        companyAppkey.setRightDesc(GlobalContants.companyAppkey);
        companyAppkey.setShowRightArrow(false);
        companyAppkey.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String desc) {

            }
        });

        userMobile.setRightDesc(GlobalContants.mobile);
        userMobile.setShowRightArrow(false);
        userMobile.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String desc) {

            }
        });

        packageManager =this.getPackageManager();
        //获取包信息
        try {
            // Flags 0 are enough because only versionName is read. On NameNotFoundException the
            // version item keeps its layout default.
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            aboutVersion.setRightDesc(packageInfo.versionName); // 设置版本名称
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        // Tapping the version item starts the network version check.
        aboutVersion.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String desc) {
                checkVerson();
            }
        });

        // The site, filing-record and help items each open a fixed address in whatever app handles
        // ACTION_VIEW.
        aboutBokaiyun.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String desc) {
                Uri uri = Uri.parse("http://vendor-home.example");//在浏览器中打开
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
            }
        });
        aboutRecordNumber.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String desc) {
                Uri uri = Uri.parse("https://beian.miit.gov.cn/");//在浏览器中打开
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
            }
        });
        aboutHelp.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String desc) {
                Uri uri = Uri.parse("http://www.maker-site.example");//在浏览器中打开
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
            }
        });
        aboutAlarm.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String desc) {
                // The toggle direction comes from the label text set by onStart or by the last
                // toggle. An open label turns push off, and a closed label turns it on. Any other
                // text, such as the layout default before the status callback returns, makes the
                // click do nothing.
                if(getResources().getString(R.string.show_open).equals(aboutAlarm.getRightDesc())){
                    turnOffPush();
                }else if(getResources().getString(R.string.show_close).equals(aboutAlarm.getRightDesc())){
                    turnOnPush();
                }
            }
        });
        aboutPrivacy.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String desc) {
                // The privacy address is read from a string resource, so the resource set for the
                // current locale decides which page opens.
                Uri uri = Uri.parse(getResources().getString(R.string.url_user_privacy_agreement2));//在浏览器中打开
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
            }
        });
        aboutCloseAccount.setItemClickListener(new ItemView.itemClickListener() {
            @Override
            public void itemClick(String desc) {
                // Asks for confirmation first. closeAccount only runs from the dialog's positive
                // button.
                showCloseAccountDialog();
            }
        });
    }

    /**
     * 检测版本更新
     */
    private void checkVerson() {
        // The appkey travels in the query string, while the body is sent as JSON content. xUtils
        // posts asynchronously and delivers these callbacks on the main thread, which lets them
        // show toasts and dialogs directly.
        RequestParams params = new RequestParams(BuildConfig.APP_SERVER + "/api/app/version?appkey=YOUR_APP_KEY");
        //设置请求参数的方法：
        params.setAsJsonContent(true);
        //请求数据的超时时间设置：
        params.setReadTimeout(10000);
        //请求方式：get，post，put，delete…
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Expects a JSON object with code, msg and data fields, where code 0 means success
                // and data carries the release fields.
                JSONObject jsonObject = JSON.parseObject(result);
                Integer code = jsonObject.getInteger("code");
                if(code==0){
                    //获取数据
                    JSONObject data = jsonObject.getJSONObject("data");
                    Integer versionCode = data.getInteger("versionCode");
                    // Compares the server's versionCode with the installed one. For example,
                    // server 15 against installed 14 stores the four fields and shows the dialog,
                    // while 14 against 14 only shows the up-to-date toast. getVersionCode returns
                    // -1 on failure, so any non-negative server code then counts as newer.
                    if (versionCode>getVersionCode()){
                        //版本有变化 弹窗提示用户
                        mVersionCode = versionCode;
                        mVersionName = data.getString("versionName");
                        mDesc = data.getString("addFun");
                        mDownloadUrl = data.getString("apkUrl");
                        showUpdateDailog();
                    }else {
                        // 没有新版本
                        Toast.makeText(NewAboutActivity.this, getResources().getString(R.string.feedback_update_1), Toast.LENGTH_LONG).show();
                    }
                }else {
                    // A non-zero code shows the server's msg text instead.
                    Toast.makeText(NewAboutActivity.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network or parsing failures show the exception message.
                Toast.makeText(NewAboutActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }
            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Confirmation for closing the account. The positive button calls closeAccount, and the
     * negative button only shows a toast.
     */
    protected void showCloseAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.close_account));
        builder.setMessage(getResources().getString(R.string.is_confirm_close_account));
        builder.setPositiveButton(getResources().getString(R.string.confirm_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeAccount();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(NewAboutActivity.this, getResources().getString(R.string.canceled), Toast.LENGTH_SHORT).show();
            }
        });
        builder.show();
    }

    private void closeAccount(){
        // The API path is first passed through ServerUrlUtils.internationalServerUrl, then
        // appended to the base server address, with the session token added as the token query
        // parameter.
        String internationalServerUrl = ServerUrlUtils.internationalServerUrl(getApplicationContext(), "/api/v1/app/closeAccount");
        RequestParams params = new RequestParams(BuildConfig.BOKAIWULIAN_APP_SERVER + internationalServerUrl+"?token="+GlobalContants.token);
        //设置请求参数的方法：
        params.setAsJsonContent(true);
        //请求数据的超时时间设置：
        params.setReadTimeout(10000);
        //请求方式：get，post，put，delete…
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject jsonObject = JSON.parseObject(result);
                Integer code = jsonObject.getInteger("code");
                // On success the saved token, mobile and password preferences are overwritten, and
                // the cached device JSON and user are cleared, all before MainActivity is started.
                if(code==0){
                    Toast.makeText(NewAboutActivity.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(NewAboutActivity.this, MainActivity.class);
                    //清除token
                    PrefUtils.setString(NewAboutActivity.this, "bokaiyun", "bokaiyun_tocken", "nono");
                    GlobalContants.deviceJSON = "";
                    GlobalContants.user = null;
                    PrefUtils.setString(NewAboutActivity.this, "user_mobile", "nono");
                    PrefUtils.setString(NewAboutActivity.this, "user_password", "nono");
                    // Push is turned off only outside trial use. turnOffPush is asynchronous, so
                    // its toast may appear after MainActivity has already started.
                    if(!GlobalContants.isTryUse){  // 不是试用，才关掉推送
                        //关闭推送
                        turnOffPush();
                    }
                    startActivity(intent);
                }else {
                    Toast.makeText(NewAboutActivity.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(NewAboutActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }
            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 弹出更新提示窗口
     */
    protected void showUpdateDailog() {
        // The title appends mVersionName to a resource prefix and the message is the server's
        // addFun text, so checkVerson must have filled these fields before this dialog is built.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.feedback_update_2)+mVersionName);
        builder.setMessage(mDesc);
        builder.setPositiveButton(getResources().getString(R.string.feedback_update_3), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Agreeing does not download directly. It requests storage permission under
                // REQUEST_CODE_PERMISSION_SINGLE, and permissionListener carries the flow on to
                // the handler and download.
                AndPermission.with(NewAboutActivity.this)
                        .requestCode(REQUEST_CODE_PERMISSION_SINGLE)
                        .permission(Permission.STORAGE)
                        .callback(permissionListener)
                        // rationale作用是：用户拒绝一次权限，再次申请时先征求用户同意，再打开授权对话框；
                        // 这样避免用户勾选不再提示，导致以后无法申请权限。
                        // 你也可以不设置。
                        .rationale(new RationaleListener() {
                            @Override
                            public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                                AndPermission.rationaleDialog(NewAboutActivity.this, rationale).show();
                            }
                        })
                        .start();
            }
        });
        // Declining and cancelling the dialog, by back press or by touching outside it, both show
        // the same toast and start nothing.
        builder.setNegativeButton(getResources().getString(R.string.feedback_update_4), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(NewAboutActivity.this, getResources().getString(R.string.feedback_update_5), Toast.LENGTH_SHORT).show();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(NewAboutActivity.this, getResources().getString(R.string.feedback_update_5), Toast.LENGTH_SHORT).show();
            }
        });
        builder.show();
    }
    /**
     * A Handler created with no Looper argument binds to the thread that builds this activity, the
     * main thread, so handleMessage can touch views. CODE_PERMISS_SUCCESS is the step that starts
     * download.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CODE_UPDATE_DIALOG: // 显示更新对话框
                    showUpdateDailog();
                    break;

                case CODE_NET_ERROR: // 联网失败
                    Toast.makeText(NewAboutActivity.this,getResources().getString(R.string.feedback_update_14),  Toast.LENGTH_SHORT).show();

                    break;
                case CODE_NO_SERVER_SET: // url没设置
                    Toast.makeText(NewAboutActivity.this,getResources().getString(R.string.feedback_update_15),  Toast.LENGTH_SHORT).show();
                    break;
                case CODE_NEXT_PAGE:
                    Toast.makeText(NewAboutActivity.this, getResources().getString(R.string.feedback_update_13), Toast.LENGTH_SHORT).show();
                    break;
                case CODE_PERMISS_SUCCESS:
                    download();
                    break;
                case CODE_PERMISS_ERROR:
                    Toast.makeText(NewAboutActivity.this,getResources().getString(R.string.feedback_update_12),  Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Receives the result of the storage request. Success posts CODE_PERMISS_SUCCESS so download
     * runs from the handler, and failure posts CODE_PERMISS_ERROR.
     */
    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
            // 权限申请成功回调。

            // 这里的requestCode就是申请时设置的requestCode。
            // 和onActivityResult()的requestCode一样，用来区分多个不同的请求。
            if (requestCode == REQUEST_CODE_PERMISSION_SINGLE) {
                // Each branch shows its own toast first and then posts a message, so the user sees
                // two toasts in a row.
                Toast.makeText(NewAboutActivity.this,getResources().getString(R.string.feedback_update_16),  Toast.LENGTH_SHORT).show();
                Message message = Message.obtain();
                message.what = CODE_PERMISS_SUCCESS;
                mHandler.sendMessage(message);
            }
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            // 权限申请失败回调。
            if (requestCode == REQUEST_CODE_PERMISSION_SINGLE) {
                Toast.makeText(NewAboutActivity.this,getResources().getString(R.string.feedback_update_17),  Toast.LENGTH_SHORT).show();
                Message message = Message.obtain();
                message.what = CODE_PERMISS_ERROR;
                mHandler.sendMessage(message);

            }

            // 是否有不再允许的权限。
            if (AndPermission.hasAlwaysDeniedPermission(NewAboutActivity.this, deniedPermissions)) {
                // 用自定义的提示语。
                AndPermission.defaultSettingDialog(NewAboutActivity.this, REQUEST_CODE_SETTING)
                        .setTitle(getResources().getString(R.string.feedback_update_18))
                        .setMessage(getResources().getString(R.string.feedback_update_19))
                        .setPositiveButton(getResources().getString(R.string.feedback_update_20))
                        .show();
            }
        }
    };
    /**
     * 下载新版本
     */
    public void download() {
        // 下载APK
        // xUtils
        // 判断sd卡是否可用
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // sd卡可用
            String target = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator+"AutoUpdate"+mVersionCode+".apk";
            // The target path sits at the external storage root and is named after mVersionCode.
            // For example, version 15 becomes AutoUpdate15.apk, so a repeat download of the same
            // version writes to the same path. setCancelable(true) allows back-press cancelling,
            // which is handled below.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
            RequestParams request = new RequestParams(mDownloadUrl);
            request.setSaveFilePath(target);
            // The returned Cancelable is captured by the cancel button and the cancel listener set
            // after this call, which stop the transfer.
            Callback.Cancelable cancelable = x.http().get(request, new Callback.ProgressCallback<File>() {
                /**
                 * 下载的回调的方法都在主线程
                 */
                @Override
                public void onLoading(long total, long current, boolean isDownloading) {
                    // onLoading fires repeatedly, and each call reapplies the style and message
                    // and calls show. The label converts bytes to megabytes, so 5242880 of
                    // 10485760 bytes shows as 5.00M/10.00M. Max and progress are the raw byte
                    // counts cast to int.
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setProgressNumberFormat(String.format("%.2fM/%.2fM", current/1024f/1024f, total/1024f/1024f));
                    progressDialog.setMessage(getResources().getString(R.string.feedback_update_6));
                    progressDialog.show();
                    progressDialog.setMax((int) total);
                    progressDialog.setProgress((int) current);
                }

                @Override
                public void onSuccess(File result) {
                    // The dialog is dismissed before installApp, so the installer screen is not
                    // covered by it.
                    Toast.makeText(NewAboutActivity.this, getResources().getString(R.string.feedback_update_7), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    // apk下载完成后，调用系统的安装方法
                    installApp(result);
                }
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // The error toast is shown, CODE_UPDATE_ERROR is posted to the handler, and
                    // the dialog is closed.
                    ex.printStackTrace();
                    Toast.makeText(NewAboutActivity.this, getResources().getString(R.string.feedback_update_8), Toast.LENGTH_SHORT).show();
                    Message message = Message.obtain();
                    message.what = CODE_UPDATE_ERROR;
                    mHandler.sendMessage(message);
                    progressDialog.dismiss();
                }
                @Override
                public void onCancelled(Callback.CancelledException cex) {
                }
                @Override
                public void onFinished() {
                }
                @Override
                public void onWaiting() {
                }
                @Override
                public void onStarted() {
                }
            });
            // 添加对话框点击事件监听器
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,getResources().getString(R.string.feedback_update_9),new DialogInterface.OnClickListener() {
                // The positive button acts as a cancel control: it closes the dialog and stops the
                // transfer through the captured Cancelable.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog.dismiss();
                    cancelable.cancel(); // 取消下载
                    Toast.makeText(NewAboutActivity.this, getResources().getString(R.string.feedback_update_10), Toast.LENGTH_SHORT).show();
                }
            });
            // A back press on the progress dialog behaves exactly like the cancel button.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progressDialog.dismiss();
                    cancelable.cancel(); // 取消下载
                    Toast.makeText(NewAboutActivity.this,getResources().getString(R.string.feedback_update_10),  Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Without mounted external storage nothing is requested, and only a toast is shown.
            Toast.makeText(this, getResources().getString(R.string.feedback_update_11), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 安装应用
     */
    private void installApp(File result) {
        // Refuses a missing file. It also deletes and rejects any file whose package name or
        // signatures differ from this app's before the system installer is asked.
        if(!result.exists()){
            Toast.makeText(this, getResources().getString(R.string.feedback_update_21), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isSignedLikeThisApp(result)) {
            result.delete();
            Toast.makeText(this, getResources().getString(R.string.feedback_update_8), Toast.LENGTH_SHORT).show();
            return;
        }

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            //这里的authority必须和清单文件中设置的一模一样
            Uri contentUri = FileProvider.getUriForFile(this, "net.evmebex.bokaiyun.fileProvider", result);
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.addCategory(Intent.CATEGORY_DEFAULT);
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            startActivity(installIntent);
        } else  {
            // Before N a plain file Uri is allowed. setData clears the type set just before it,
            // and setDataAndType then sets both, so that final pair is what the installer
            // receives.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
//                     文件作为数据源
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setType("application/vnd.android.package-archive");
//                    设置安装的路径
            intent.setData(Uri.fromFile(result));
            intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * 检查安装包的包名和签名是否与当前应用一致
     */
    private boolean isSignedLikeThisApp(File apk) {
        // Reads the archive's package name and signing certificates with GET_SIGNATURES and
        // compares them with those of the installed app.
        PackageManager pm = getPackageManager();
        try {
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // A null archiveInfo means the file could not be parsed as a package. A different
            // package name fails at once.
            if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSignatures = archiveInfo.signatures;
            Signature[] installedSignatures = installedInfo.signatures;
            // Missing or empty signature arrays count as a mismatch, so two empty sets are never
            // treated as equal.
            if (archiveSignatures == null || archiveSignatures.length == 0
                    || installedSignatures == null || installedSignatures.length == 0) {
                return false;
            }
            // Compared as sets, so order and repeated entries do not matter. For example, archive
            // {A} against installed {A} passes, while {A,B} against {A} fails.
            return new HashSet<Signature>(Arrays.asList(archiveSignatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installedSignatures)));
        } catch (NameNotFoundException e) {
            // If the installed package cannot be found, the archive is treated as not matching.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 尝试去打开设置的权限是否开启了
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the return from the settings screen opened by the permission dialog is handled, and
        // it just shows a toast.
        if (requestCode == REQUEST_CODE_SETTING) {
//             你可以在这里检查你需要的权限是否被允许，并做相应的操作。
            Toast.makeText(this,getResources().getString(R.string.feedback_update_22), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 获取当前版本号
     */
    private int  getVersionCode(){
        // Returns the installed versionCode, or -1 if the package lookup fails. checkVerson
        // compares the server's code against this value.
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    private void turnOnPush() {
        // The label changes only on success, so it keeps matching the channel state. A failure
        // shows nothing and leaves the label unchanged.
        mPushService.turnOnPushChannel(new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                Toast.makeText(NewAboutActivity.this, getResources().getString(R.string.feedback_open_success), Toast.LENGTH_LONG).show();
                aboutAlarm.setRightDesc(getResources().getString(R.string.show_open));  // 显示为打开
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {

            }
        });
    }
    /**
     * Also called from closeAccount. A failure shows the setup-failed text followed by the SDK's
     * message and leaves the label unchanged.
     */
    private void turnOffPush(){
        mPushService.turnOffPushChannel(new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                Toast.makeText(NewAboutActivity.this, getResources().getString(R.string.feedback_close_success), Toast.LENGTH_LONG).show();
                aboutAlarm.setRightDesc(getResources().getString(R.string.show_close));
            }
            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Toast.makeText(NewAboutActivity.this,getResources().getString(R.string.feedback_setup_failed)+errorMessage,Toast.LENGTH_LONG).show();
            }
        });
    }
}

/*
 * Sets up the server address and authorization code before login, or starts a trial session
 * instead. Each button shows a progress dialog and does its HTTP work on a new thread through
 * OkHttpUtil.getFromServer, treating the result string ERROR as a failed call. Each thread posts
 * one Message carrying a CODE_ value to mHandler, which closes the dialog and reacts on the main
 * thread. A successful authorization stores the server, the code and the returned ThingWorx
 * address in preferences and offers the login screen; a successful trial fills GlobalContants and
 * opens the main screen. onCreate writes a default server address when none is saved.
 */
package net.evmebex.bokaiyun.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import net.evmebex.bokaiyun.LoginActivity;
import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.thingWorxClass.ReadInfo;
import net.evmebex.bokaiyun.thingWorxClass.TryUse;
import net.evmebex.bokaiyun.thingWorxClass.User;
import net.evmebex.bokaiyun.util.OkHttpUtil;
import net.evmebex.bokaiyun.util.PrefUtils;
import net.evmebex.bokaiyun.util.ToastUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.server_set)
public class ServerSetActivity extends Activity {

    /**
     * Equals 0, the what value of a fresh message from Message.obtain, so any path that sets no
     * code is handled as a network error.
     */
    protected static final int CODE_NET_ERROR = 0;//出现异常

    protected static final int CODE_SUCESS = 1;//获取成功
    protected static final int CODE_TOCKEN_ERROR=2;//服务认证连接错误
    protected static final int CODE_NO_TOCKEN=3;//服务端没找到该认证标识
    protected static final int CODE_NO_TRY_USE=4;//服务端没有试用配置
    protected static final int CODE_ENTER_HOME=5;//进入主界面
    @ViewInject(R.id.Sever_IP)
    private EditText tockenText;
    @ViewInject(R.id.ThingWorx_IP)
    private EditText serverText;
    @ViewInject(R.id.try_use)
    private TextView tryUseTextView;
    private static final String TAG = "ServerSetActivity";
    /**
     * Created by showProgressDialog and cancelled by mHandler for every message.
     */
    private ProgressDialog progressDialog;


    /**
     * 启动这个Activity的Helper方法
     * @param context
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, ServerSetActivity.class);
        // FLAG_ACTIVITY_NEW_TASK allows starting this screen from a context that is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Event(R.id.close)
    private void onClick(View view){
        finish();
    }
    @Event(R.id.try_use)
    private void onClickTryUse(View view){
        // "no" is the default returned when no server is saved; onCreate stores a default in that
        // case, before the try-use control can be tapped.
        final  String mServerIP = PrefUtils.getString(this, "serverIP", "no");
        if ("no".equals(mServerIP)) {
            Toast.makeText(ServerSetActivity.this, getResources().getString(R.string.show_server_url_blank), Toast.LENGTH_SHORT).show();
            return;
        } else {
            /* 显示进度条对话框 */
            showProgressDialog(getResources().getString(R.string.show_get_auth));
            /* 开启子线程 */
            new Thread() {
                @Override
                public void run() {
                    // what starts at 0 (CODE_NET_ERROR), so a reply whose status is neither error
                    // nor success ends as a network error.
                    Message message = Message.obtain();
                    try {
                        String  TryUseResult =OkHttpUtil.getFromServer(mServerIP,"/bokaiyun/try/use");
                        if ("ERROR".equals(TryUseResult)){
                            message.what =CODE_NET_ERROR;
                        }else {
                            // The trial reply is parsed into TryUse. A status of error shows its
                            // message; success copies its account, token, device list and
                            // ThingWorx server into GlobalContants.
                            TryUse tryUse = JSON.parseObject(TryUseResult, TryUse.class);
                            if ("error".equals(tryUse.getStatus())){
                                final String errorMessage = tryUse.getMessage();
                                /* Toast只能在主线程显示 */
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ServerSetActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                // CODE_NO_TRY_USE has no case in mHandler, so after the toast only
                                // the dialog is closed.
                                message.what = CODE_NO_TRY_USE;
                            }else if ("success".equals(tryUse.getStatus())){
                                // The device list is kept as a JSON string, not as a list.
                                GlobalContants.deviceJSON=JSON.toJSONString(tryUse.getDeviceInfoList());
                                GlobalContants.user=new User(tryUse.getUser(),tryUse.getPassword());
                                GlobalContants.tocken= tryUse.getTocken();
                                GlobalContants.ServerIP= mServerIP;
                                GlobalContants.ThingWorxSever= tryUse.getThingWorxServer();
                                message.what = CODE_ENTER_HOME;
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, including a parse failure, becomes CODE_NET_ERROR.
                        message.what = CODE_NET_ERROR;
                        Log.i(TAG, "run: "+e.toString());
                    } finally {
                        /* 关闭进度条对话框 */
                        mHandler.sendMessage(message);
                    }
                }
            }.start();
        }

    }


    /**
     * 界面更新
     */
    private Handler mHandler = new Handler() {
        // The handler is built while the activity is constructed on the main thread, so this runs
        // on that thread and may update views.
        @Override
        public void handleMessage(Message msg) {
            // Closed first for every code, including codes with no case below.
            progressDialog.cancel();
            /* 获取消息标识 */
            int what = msg.what;
            /* 处理 */
            switch (what) {
                /* 成功 */
                case CODE_SUCESS:
                    // Authorization succeeded; the dialog lets the user go on to login.
                    showNormalDialog();
                    break;
                /* 网络错误 */
                case CODE_NET_ERROR:
                    Toast.makeText(ServerSetActivity.this, getResources().getString(R.string.server_set_url_error), Toast.LENGTH_SHORT).show();
                    break;
                case CODE_TOCKEN_ERROR :
                    break;
                /* 登录出错 */
                case CODE_NO_TOCKEN:
                    Toast.makeText(ServerSetActivity.this, getResources().getString(R.string.server_set_code_error), Toast.LENGTH_SHORT).show();
                    break;
                case CODE_ENTER_HOME:
                    // Trial succeeded: opens the main screen and finishes this one, so Back does
                    // not return here.
                    Intent intentHome = new Intent(ServerSetActivity.this, MainMaterialActivity.class);
                    ServerSetActivity.this.startActivity(intentHome);
                    ServerSetActivity.this.finish();
                    break;
            }
        }
    };

    @Event(R.id.Sever_Login)
    private void onLoginClick(View view) {
        // serverText holds the server address and tockenText the authorization code.
        final String mServerIP = serverText.getText().toString();
        final String mAuthorizationCode = tockenText.getText().toString();
        // Only the code is checked for emptiness before the request is sent.
        if (mAuthorizationCode == null || "".equals( mAuthorizationCode )) {
            /* 授权码为空 */
            ToastUtil.show(this, this.getResources().getString(R.string.server_set_auth_code_blank));
            return;
        }
        /* 显示进度条对话框 */
        showProgressDialog(getResources().getString(R.string.server_set_auth_service));
        /* 开启子线程 */
        new Thread(){
        @Override
        public void run() {
            Message message = Message.obtain();
        try {
                    // The first call checks that the server answers /bokaiyun/index with flag
                    // success; only then is the code looked up.
                    String indexResult = OkHttpUtil.getFromServer(mServerIP, "/bokaiyun/index");
                    if ("ERROR".equals(indexResult)){
                        message.what =CODE_NET_ERROR ;
                    }else if ("success".equals(JSON.parseObject(indexResult, ReadInfo.class).getFlag())){
                        // The code is appended as a path segment without encoding.
                        String tockenResult =OkHttpUtil.getFromServer(mServerIP, "/bokaiyun/queryTocken/Android/ThingWorx/" + mAuthorizationCode);
                        if ("ERROR".equals(tockenResult)){
                            message.what = CODE_TOCKEN_ERROR;
                        }
                        ReadInfo readInfo = JSON.parseObject(tockenResult, ReadInfo.class);
                        // On success the server, the code and the returned message (saved as
                        // thingWorxIP) are stored before the finally block posts the message.
                        if ("success".equals(readInfo.getFlag())){
                            message.what=CODE_SUCESS;
                            PrefUtils.setString(ServerSetActivity.this, "serverIP", mServerIP);
                            PrefUtils.setString(ServerSetActivity.this, "tockenNmae", mAuthorizationCode);
                            PrefUtils.setString(ServerSetActivity.this, "thingWorxIP", readInfo.getMessage());
                        }else if("error".equals(readInfo.getFlag())){
                            // Flag error means the server did not find the code; any other flag
                            // leaves what at 0, which is handled as a network error.
                            message.what=CODE_NO_TOCKEN;
                        }
                    }else {
                        message.what=CODE_NET_ERROR;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    message.what = CODE_NET_ERROR;
                } finally {
                    /* 关闭进度条对话框 */
                    mHandler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * The positive button opens LoginActivity and closes this screen; the negative button only
     * dismisses the dialog.
     */
    private void showNormalDialog() {
        final AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(this);
        normalDialog.setTitle(getResources().getString(R.string.server_set_code_successs));
        normalDialog.setMessage(getResources().getString(R.string.server_set_login));
        normalDialog.setPositiveButton(getResources().getString(R.string.server_set_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ServerSetActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
        normalDialog.setNegativeButton(getResources().getString(R.string.server_set_close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // 显示
        normalDialog.show();
    }

    /**
     * 创建一个进度条对话框
     *
     * @param mgs 进度条显示信息
     */
    private void showProgressDialog(String mgs) {
        /* 创建进度条对象 */
        progressDialog = new ProgressDialog(ServerSetActivity.this);
        progressDialog.setMessage(mgs);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout and runs xUtils injection here, so the @ViewInject fields are filled
        // before the lines below use them.
        this.setContentView(R.layout.server_set);
        x.view().inject(this);
         String mServerIP = PrefUtils.getString(this, "serverIP", "no");
         String mTockenName = PrefUtils.getString(this, "tockenNmae", "no");
        // With no saved server ("no" or empty), the default is stored and shown and the try-use
        // link stays visible; with a saved server both fields are filled and try-use is hidden.
        if ("no".equals(mServerIP)||"".equals(mServerIP)){
            PrefUtils.setString(this,"serverIP","http://app-server.example:8080");
             mServerIP = PrefUtils.getString(this, "serverIP","" );
            serverText.setText(mServerIP);
        }else {
        tockenText.setText(mTockenName);
        serverText.setText(mServerIP);
            tryUseTextView.setVisibility(View.GONE);
        }
    }
}

/*
 * Launch screen that decides where the app goes next. onStart runs once per instance: on a first
 * run it shows the terms dialog; otherwise, as after "agree", it starts initInfo. initInfo checks
 * or refreshes the saved token and queries the user, then posts a result code to mHandler no
 * sooner than two seconds after it began. mHandler opens the guide or login page, or fetches the
 * device list and calls spalsh. spalsh may show a remote splash image for a countdown before
 * enterHome opens the main page matching the saved "server_type". Most results go into
 * GlobalContants static fields and preferences for later pages.
 */
package net.evmebex.bokaiyun;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.ams.common.util.StringUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import net.evmebex.bokaiyun.activity.MainMaterialActivity;
import net.evmebex.bokaiyun.activity.NewLoginActivity;
import net.evmebex.bokaiyun.activity.ServerSetActivity;
import net.evmebex.bokaiyun.base.BaseActivity;
import net.evmebex.bokaiyun.base.BuildConfig;
import net.evmebex.bokaiyun.base.MyApplication;
import net.evmebex.bokaiyun.bokaiwulian.BokaiwulianMainMaterialActivity;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.internationalUtils.ResourceUtils;
import net.evmebex.bokaiyun.internationalUtils.ServerUrlUtils;
import net.evmebex.bokaiyun.thingWorxClass.QueryLoginDevice;
import net.evmebex.bokaiyun.thingWorxClass.User;
import net.evmebex.bokaiyun.util.OkHttpUtil;
import net.evmebex.bokaiyun.util.PrefUtils;
import net.evmebex.bokaiyun.util.StringUtils;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 启动页
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {

    /**
     * Result codes carried in Message.what to mHandler; 0 doubles as the default what of a freshly
     * obtained Message, so a worker that never assigns a code ends on the login page.
     */
    protected static final int CODE_USER_NULL = 0;  //连接失败/跳转到登陆页面
    protected static final int CODE_NET_ERROR = 2;//url错误/页面异常/网络异常
    protected static final int CODE_NEXT_GUIDE = 3; //进入引导页
    protected static final int CODE_ENTER_HOME = 4;//进入主页
    protected static final int CODE_NO_DEEIVE = 5;//没有设备信息
    protected static final int CODE_NO_SERVER_SET = 6;//没有服务端设置
    protected static final int CODE_JSON_ERROR = 7;//解析json失败
    protected static final int CODE_UPDATE_DIALOG = 8;
    protected static final int CODE_NEXT_PAGE = 9;
    protected static final int CODE_PERMISS_SUCCESS = 10;
    protected static final int CODE_PERMISS_ERROR = 11;
    protected static final int CODE_UPDATE_ERROR = 12;
    protected static final int CODE_UPDATE_SUCCESS = 13;

    /**
     * Log tag used by the network callbacks when they log the response code.
     */
    private static final String TAG = "MainActivity";
    private static final int REQUEST_CODE_PERMISSION_SINGLE = 100;

    /**
     * Splash countdown; created only in enterSpalsh and cancelled in onDestroy.
     */
    private MyCountDownTimer mc;
    @ViewInject(R.id.main_iv_advertising)
    public ImageView imageView;
    @ViewInject(R.id.main_tv_second)
    public TextView tvSecond;
    @ViewInject(R.id.main_layout_skip)
    public LinearLayout layoutSkip;

    @Event(R.id.main_tv_second)
    private void onClickTvSecond(View v) {
        enterHome();
    }

    @Event(R.id.main_layout_skip)
    private void onClickSkip(View v) {
        enterHome();
    }


    /**
     * Root view that startAnim animates.
     */
    RelativeLayout rlRoot;

    /**
     * Format of the "expireTime" preference, parsed by updateToken to decide whether the cached
     * token is still valid.
     */
    String pattern = "yyyy-MM-dd HH:mm:ss";
    /**
     * SimpleDateFormat is not thread-safe; it is only used from updateToken, which initInfo calls
     * on its own worker thread.
     */
    SimpleDateFormat sdf = new SimpleDateFormat(pattern);

    private boolean flag = true;

    private int mVersionCode;

    /**
     * Created by updateToken just before it sends a re-login request and counted down in that
     * request's onFinished, so initInfo can block until the new token is stored.
     */
    private CountDownLatch tokenUpdated;

    /**
     * Guards onStart, which runs each time the activity becomes visible again, so the dialog or
     * the start-up chain is only launched once per instance.
     */
    private boolean started;

//开始加载

    @Override
    protected void onStart() {
        super.onStart();
        // A second onStart, for example after returning from the browser opened by a terms link,
        // must not start another worker thread or dialog.
        if (started) return;
        started = true;
        // The guide flag is read as the first-run marker, so first start asks for consent to the
        // terms before any SDK is initialised.
        if (!PrefUtils.getBoolean(MainActivity.this, "is_user_guide_showed", false)) { //若未展示引导界面
            startDialog();
        } else {
            // SDK start-up happens only on this path or after the user agrees in startDialog.
            MyApplication.getIntance().initSdk();
            //隐藏一些控件
            imageView.setVisibility(View.INVISIBLE);
            layoutSkip.setVisibility(View.INVISIBLE);
            // The countdown text stays unclickable until enterSpalsh enables it, so tapping it
            // cannot skip straight to the main page early.
            tvSecond.setClickable(false);
            //设置主界面背景
            findViewById(R.id.rl_root).setBackgroundResource(ResourceUtils.needToGetEnRes(this) ? R.drawable.new_spy_2_en : R.drawable.new_spy_2);
            jumpNextPage();

            // Cleared right after the worker starts; a successful user-info response in initInfo
            // assigns it again.
            GlobalContants.companyAppkey = "";
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a pending onFinish from calling enterHome after this activity is gone.
        if (mc != null) {
            mc.cancel();
        }
        super.onDestroy();
    }

    /**
     * Shows the remote splash image and counts down displayTime milliseconds, then
     * MyCountDownTimer.onFinish calls enterHome; the skip view and countdown text can end it
     * earlier.
     */
    private void enterSpalsh(int displayTime, String photoUrl) {
        //1.放出启动页面
        imageView.setVisibility(View.VISIBLE);
        layoutSkip.setVisibility(View.VISIBLE);
        tvSecond.setVisibility(View.VISIBLE);
        tvSecond.setClickable(true);
        // The placeholder picks the English or Chinese image from the same locale check as the
        // root background, so the screen does not flash a different image while Glide loads.
        RequestOptions options = new RequestOptions()
                .placeholder(ResourceUtils.needToGetEnRes(this)?R.drawable.new_spy_2_en:R.drawable.new_spy_2);
        Glide.with(this).load(photoUrl).apply(options).into(imageView); //网络图片使用glide加载 无网条件下加载指定图片
        //设置窗口背景 无需glide加载
        getWindow().setBackgroundDrawableResource(!ResourceUtils.needToGetEnRes(this)? R.drawable.new_spy_2 : R.drawable.new_spy_2_en);
        //2.创建计时器
        mc = new MyCountDownTimer(
                displayTime,
                1000);
        // With displayTime 5000 and an interval of 1000, onTick runs about once a second and
        // onFinish after five seconds.
        mc.start();
    }


    /**
     * Asks the server whether to show a splash. A "code" of 0 plus a "cmd" of 1 leads to
     * enterSpalsh with the returned time and image URL. Any other code or cmd, and any error or
     * cancel, goes straight to enterHome, so the start-up chain always moves on.
     */
    private void spalsh() {
        String server = PrefUtils.getString(this, "server_type", "bokaiyun");
        String url = "";
        // Uses the current BOKAIWULIAN_APP_SERVER, which initInfo may have replaced with the saved
        // server URL plus "/gateway", and the token initInfo stored in GlobalContants.
        url = BuildConfig.BOKAIWULIAN_APP_SERVER + "/api/v1/app/splash" + "?token=" + GlobalContants.token + "&server=" + server;
        RequestParams rp = new RequestParams(url);
        rp.setAsJsonContent(true);
        // A three-second read timeout keeps a slow splash service from holding the user on the
        // launch screen.
        rp.setReadTimeout(3000);
        x.http().post(rp, new Callback.CommonCallback<String>() {
            //请求成功后
            @Override
            public void onSuccess(String result) {
                //解析结果
                JSONObject jsonObject = JSON.parseObject(result);
                Integer code = jsonObject.getInteger("code");
                Log.i(TAG, "run: " + code);
                if (code == 0) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    Integer isDisplay = data.getInteger("cmd");
                    if (1 == isDisplay) {
                        int displayTime = data.getInteger("displayTime"); //获取计时时间
                        String photoUrl = data.getString("photoUrl"); //获取网络图片链接
                        enterSpalsh(displayTime, photoUrl);
                    } else {
                        enterHome();
                    }
                } else {
                    enterHome();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                enterHome();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                enterHome();
            }

            @Override
            public void onFinished() {

            }

        });


    }

    // 进入主页面
    private void enterHome() {
        // "bokaiyun" is the default here, and any value other than the two known types falls back
        // to MainMaterialActivity; finish removes the launch screen from the back stack.
        String server = PrefUtils.getString(this, "server_type", "bokaiyun");
        //判断服务器地址 跳转到对应主界面
        if ("bokaiyun".equals(server)) {
            startActivity(new Intent(this, MainMaterialActivity.class));
            finish();
        } else if ("bokaiwulian".equals(server)) {
            startActivity(new Intent(this, BokaiwulianMainMaterialActivity.class));
            finish();
        } else {
            startActivity(new Intent(this, MainMaterialActivity.class));
            finish();
        }
    }

    //进入服务器设置页面
    private void enterSeverSet() {
        //设置服务器地址
        ServerSetActivity.actionStart(MainActivity.this);
    }

    // 给根布局添加动画
    private void startAnim() {
        // Plays a rotate and scale over one second and a fade-in over two seconds on rlRoot, then
        // starts jumpNextPage when the set ends. Passing false lets each animation keep its own
        // interpolator.
        AnimationSet set = new AnimationSet(false);

        // 旋转动画
        RotateAnimation rotateAnimation = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f
        );
        rotateAnimation.setDuration(1000);
        // setFillAfter keeps the final frame after the animation ends, so the root view does not
        // snap back to hidden or scaled-down.
        rotateAnimation.setFillAfter(true);

        // 缩放动画
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                0, 1,
                0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        scaleAnimation.setDuration(1000);
        scaleAnimation.setFillAfter(true);

        // 透明动画
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(2000);
        alphaAnimation.setFillAfter(true);

        set.addAnimation(rotateAnimation);
        set.addAnimation(scaleAnimation);
        set.addAnimation(alphaAnimation);

        // 设置动画监听
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //动画执行完之后,做一些其他耗时工作
                jumpNextPage();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The listener above runs jumpNextPage only after the whole set, which lasts as long as
        // its longest member, the two-second fade.
        rlRoot.startAnimation(set);
    }

    private void jumpNextPage() {

        // All start-up paths go through here, so the handler's retry codes rerun the full initInfo
        // check.
        initInfo();

    }

    //初始化界面信息
    private void initInfo() {
        // 获取开始加载数据的时间
        final long startTime = System.currentTimeMillis();
        // 创建将要返回的消息对象
        final Message msg = Message.obtain();

        // Runs on a worker thread because it blocks twice, on tokenUpdated and on the user-info
        // latch. Whatever happens, the finally block posts exactly one message to mHandler.
        new Thread() {
            public void run() {

                try {
                    String bokaiwulian_tocken = "";
                    boolean isGuideShowed = PrefUtils.getBoolean(MainActivity.this, "is_user_guide_showed", false);
                    // This worker defaults the server type to "bokaiwulian", while spalsh and
                    // enterHome default to "bokaiyun".
                    String serverType = PrefUtils.getString(MainActivity.this, "server_type", "bokaiwulian");

                    SharedPreferences sh = getSharedPreferences("targetUrl", MODE_PRIVATE);
                    // Called before the guide check, so an expired token is re-requested even on a
                    // first run, though only a run past the guide waits for it.
                    boolean updateStarted = updateToken(sh);

                    if (isGuideShowed) {
                        // 已发起重新登录时等待新token写入
                        if (updateStarted) tokenUpdated.await();

                        // "nono" is the default meaning no token has been saved; it routes to the
                        // login page.
                        bokaiwulian_tocken = PrefUtils.getString(MainActivity.this, "bokaiyun_tocken", "nono");

                        //是否有登录信息判断
                        if ("nono".equals(bokaiwulian_tocken)) { //进入登录页面，
                            msg.what = CODE_USER_NULL;
                        } else {
                            //有登录信息，在他们服务器请求个人信息
                            String url = "";
                            if ("bokaiwulian".equals(serverType)) {
                                if(sh != null) {
                                    String serverurl = sh.getString("serverurl", "");
                                    if(!StringUtil.isBlank(serverurl)) {
                                        // Overwrites the static server base, so spalsh and later
                                        // requests that read BOKAIWULIAN_APP_SERVER also use the
                                        // saved server; a blank saved URL keeps the current base.
                                        BuildConfig.BOKAIWULIAN_APP_SERVER = serverurl + "/gateway";
                                    }
                                }
                                url = BuildConfig.BOKAIWULIAN_APP_SERVER + "/api/v1/app/userInfo" + "?token=" + bokaiwulian_tocken;

                            } else if ("bokaiyun".equals(serverType)) {
                                url = BuildConfig.APP_SERVER + "/api/app/userInfo" + "?token=" + bokaiwulian_tocken;
                            } else {
                                url = BuildConfig.BOKAIWULIAN_APP_SERVER + "/api/v1/app/userInfo" + "?token=" + bokaiwulian_tocken;
                            }
                            RequestParams rp = new RequestParams(url);
                            rp.setAsJsonContent(true);
                            // The read timeout is 100 seconds, and the worker blocks on the latch
                            // until onFinished runs.
                            rp.setReadTimeout(100000);

                            // The lambda-like anonymous callback needs an effectively final copy
                            // of the token to store it in GlobalContants on success.
                            String finalBokaiwulian_tocken = bokaiwulian_tocken;
                            // Counted down in onFinished, which follows onSuccess, onError or
                            // onCancelled, so await below returns once any of them has set
                            // msg.what.
                            final CountDownLatch answered = new CountDownLatch(1);

                            x.http().post(rp, new Callback.CommonCallback<String>() {
                                //请求成功后
                                @Override
                                public void onSuccess(String result) {
                                    //解析结果
                                    JSONObject jsonObject = JSON.parseObject(result);
                                    Integer code = jsonObject.getInteger("code");
                                    Log.i(TAG, "run: " + code);
                                    if (code == 0) {
                                        //tocken正确
                                        //companyAppkey,companyName,mobile,userName
                                        JSONObject jo = jsonObject.getJSONObject("data");
                                        // Fills the session globals only when the server accepts
                                        // the token; later pages read them from GlobalContants.
                                        GlobalContants.companyAppkey = jo.getString("companyAppkey");
                                        GlobalContants.companyName = jo.getString("companyName");
                                        GlobalContants.mobile = jo.getString("mobile");
                                        GlobalContants.userName = jo.getString("userName");
                                        GlobalContants.token = finalBokaiwulian_tocken;
                                        GlobalContants.isTryUse = false;
                                        // CODE_ENTER_HOME makes the handler fetch the device list
                                        // before the splash step.
                                        msg.what = CODE_ENTER_HOME;
                                    } else {
                                        msg.what = CODE_USER_NULL;
                                        // Shows the server's "msg" text and falls back to the
                                        // login page.
                                        Toast.makeText(MainActivity.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {
                                    // Network failure also sends the user to login rather than to
                                    // the main page.
                                    msg.what = CODE_USER_NULL;
                                    Toast.makeText(MainActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onCancelled(CancelledException cex) {
                                    msg.what = CODE_USER_NULL;
                                }

                                @Override
                                public void onFinished() {
                                    answered.countDown();
                                }
                            });
                            // Blocks until the response is handled, so msg.what is set before
                            // finally sends it.
                            answered.await();
                        }
                    } else {
                        msg.what = CODE_NEXT_GUIDE;
                    }

                } catch (Exception e) {
                    // Any exception, including an interrupted await or malformed JSON, is reported
                    // as a network error and routes to login.
                    msg.what = CODE_NET_ERROR;
                    e.printStackTrace();
                } finally {
                    // 获取当前时间和 startTime 之差
                    // 判断如果小于2秒钟的话, 就让其休眠至 2 秒钟
                    long endTime = System.currentTimeMillis();
                    long totalTime = endTime - startTime;
                    // Keeps the launch screen up at least two seconds: if the checks took 700 ms,
                    // the thread sleeps 1,300 ms; if they took 2,500 ms, it sends at once.
                    if (totalTime < 2000) {
                        try {
                            Thread.sleep(2000 - totalTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // 发送消息
                    mHandler.sendMessage(msg);
                }
            }
        }.start();

    }

    /**
     * Routes each worker result to the next screen. Only CODE_ENTER_HOME does more network work
     * here. The retry-style codes call jumpNextPage, which starts a new initInfo worker.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CODE_UPDATE_ERROR:
                    jumpNextPage();
                    break;
                case CODE_UPDATE_SUCCESS:
                    break;
                case CODE_UPDATE_DIALOG:

                    break;

                case CODE_NEXT_PAGE: //下一页
                    jumpNextPage();
                    break;
                case CODE_PERMISS_ERROR: //权限确认失败
                    jumpNextPage();
                    break;

                case CODE_PERMISS_SUCCESS:
                    break;
                case CODE_JSON_ERROR: //json解析异常
                    // After the toast the whole check is retried through jumpNextPage.
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.main_json_error), Toast.LENGTH_SHORT).show();
                    jumpNextPage();
                    break;

                case CODE_NET_ERROR:
                    //跳转到登录界面
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.main_net_error), Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(MainActivity.this, NewLoginActivity.class));
                    finish();
                    break;
                case CODE_NEXT_GUIDE:
                    //跳转到引导界面
                    startActivity(new Intent(MainActivity.this, GuideActivity.class));
                    finish();
                    break;
                case CODE_USER_NULL:

                    //跳转到登录界面
                    startActivity(new Intent(MainActivity.this, NewLoginActivity.class));
                    finish();
                    break;
                case CODE_NO_DEEIVE:
                    //跳转到登录界面
                    startActivity(new Intent(MainActivity.this, NewLoginActivity.class));
                    finish();

                    break;
                case CODE_ENTER_HOME:
                    // The device query URL comes from StringUtils and is paired with the token
                    // that initInfo stored in GlobalContants.
                    String serve = StringUtils.getServe(MainActivity.this);
                    String queryDevice = StringUtils.getQueryDevice(MainActivity.this);
                    String url = serve + queryDevice + "?token=" + GlobalContants.token;

                    RequestParams rp = new RequestParams(url);
                    rp.setAsJsonContent(true);
                    rp.setReadTimeout(30000);
                    x.http().post(rp, new org.xutils.common.Callback.CommonCallback<String>() {
                        //请求成功后
                        @Override
                        public void onSuccess(String result) {
                            //解析结果
                            JSONObject jsonObject = JSON.parseObject(result);
                            Integer code = jsonObject.getInteger("code");
                            Log.i(TAG, "run: " + code);
                            if (code == 0) {
                                // Stores the "data" array as a JSON string for later pages before
                                // the splash step.
                                GlobalContants.deviceJSON = jsonObject.getJSONArray("data").toJSONString();
                                // Continues to spalsh, which ends in enterHome either directly or
                                // after the countdown.
                                spalsh();

                            } else {
                                //进入登录页面
                                Toast.makeText(MainActivity.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                                //跳转到登录界面
                                startActivity(new Intent(MainActivity.this, NewLoginActivity.class));
                                finish();
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            //跳转到登录界面
                            startActivity(new Intent(MainActivity.this, NewLoginActivity.class));
                            finish();
                        }

                        @Override
                        public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
                            //跳转到登录界面
                            startActivity(new Intent(MainActivity.this, NewLoginActivity.class));
                            finish();

                        }

                        @Override
                        public void onFinished() {

                        }

                    });
                    break;
                case CODE_NO_SERVER_SET:
                    //跳转到服务器设置
                    enterSeverSet();
                    break;
            }
        }
    };

    /**
     * Signs in with a saved account instead of a token. Missing server IP or "tockenNmae"
     * preferences give CODE_NO_SERVER_SET, and a missing or unusable account gives CODE_USER_NULL.
     * A good login stores the device list and account in GlobalContants and gives CODE_ENTER_HOME.
     * Like initInfo, it posts one message after at least two seconds.
     */
    private void initUserInfo() {
        final Message msg = Message.obtain();
        final long startTime = System.currentTimeMillis();
        new Thread() {

            public void run() {
                try {
                    // 获取引导页显示标记
                    boolean isShowed = PrefUtils.getBoolean(MainActivity.this, "is_user_guide_showed", false);
                    if (!isShowed) {
                        msg.what = CODE_NEXT_GUIDE;
                    } else {
                        String userBokaiyun = PrefUtils.getString(MainActivity.this, "userBokaiyun", "no");
                        //获取到服务器ip共享
                        String serverIP = PrefUtils.getString(MainActivity.this, "serverIP", "no");
                        String tockenName = PrefUtils.getString(MainActivity.this, "tockenNmae", "no");
                        // Both "no" (the default) and an empty string count as not set.
                        if ("no".equals(tockenName) || "".equals(tockenName)
                                || "no".equals(serverIP) || "".equals(serverIP)) {
                            msg.what = CODE_NO_SERVER_SET;
                        } else {
                            //有设置服务器ip和连接入口

                            if ("no".equals(userBokaiyun) || "".equals(userBokaiyun)) {
                                msg.what = CODE_USER_NULL;
                            } else {
                                byte[] bytes = userBokaiyun.getBytes();
                                // The stored account text is Base64-decoded three times in a row
                                // before being parsed as a User.
                                for (int i = 0; i < 3; i++) {
                                    bytes = Base64.decode(bytes, Base64.DEFAULT);
                                }
                                String checkStr = StringUtils.toString(bytes);
                                //有保存的账号密码,去他们服务器进行验证
                                User user = JSON.parseObject(checkStr, User.class);
                                if (user == null) {
                                    PrefUtils.setString(MainActivity.this, "bokaiyun", "userBokaiyun", "");
                                    msg.what = CODE_USER_NULL;
                                    // Returning inside try still runs finally, so CODE_USER_NULL
                                    // is posted after the two-second minimum.
                                    return;
                                }
                                String userName = user.getUserName();
                                String password = user.getPassword();
                                if ("".equals(userName) || "".equals(password)) {
                                    msg.what = CODE_USER_NULL;

                                } else {
                                    // User name and password are URL-encoded with Uri.encode
                                    // because they become path segments of the login URL.
                                    String returnObjStr = OkHttpUtil.getFromServer(serverIP, "/bokaiyun/login/" + tockenName + "/" + Uri.encode(userName) + "/" + Uri.encode(password));
                                    // "ERROR" is the marker OkHttpUtil.getFromServer returns here
                                    // for a failed request; it maps to CODE_NET_ERROR.
                                    if ("ERROR".equals(returnObjStr)) {
                                        msg.what = CODE_NET_ERROR;
                                    } else {
                                        //解析返回的设备信息
                                        QueryLoginDevice queryLoginDevice = JSON.parseObject(returnObjStr, QueryLoginDevice.class);
                                        // Any status other than "success" is treated as having no
                                        // device and routes to login.
                                        if ("success".equals(queryLoginDevice.getStatus())) {
                                            String deviceInfoJSON = JSON.toJSONString(queryLoginDevice.getDeviceInfoList());
                                            GlobalContants.deviceJSON = deviceInfoJSON;
                                            msg.what = CODE_ENTER_HOME;
                                            GlobalContants.user = user;
                                            GlobalContants.ServerIP = serverIP;
                                            GlobalContants.tocken = tockenName;
                                        } else {
                                            msg.what = CODE_NO_DEEIVE;
                                        }
                                    }
                                }
                            }

                        }
                    }

                } catch (Exception e) {
                    msg.what = CODE_NET_ERROR;
                    e.printStackTrace();
                } finally {
                    // 获取当前时间和 startTime 之差
                    // 判断如果小于2秒钟的话, 就让其休眠至 2 秒钟
                    long endTime = System.currentTimeMillis();
                    long totalTime = endTime - startTime;
                    if (totalTime < 2000) {
                        try {
                            Thread.sleep(2000 - totalTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // 发送消息
                    mHandler.sendMessage(msg);
                }
            }
        }.start();

    }


    /**
     * Returns the installed package's versionCode, or -1 if the package manager cannot find this
     * package.
     */
    private int getVersionCode() {
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo;
        int versionCode = -1;
        try {
            //1. 获取包管理者对象,通过包名获取版本信息的封装对象packageInfo
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
            //2. 获取versionCode
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;

    }


    /**
     * 更新token
     *
     * @return 是否发起了重新登录请求
     */
    private boolean updateToken(SharedPreferences sh) {
        // Returns true only when it has sent a re-login request and created tokenUpdated; the
        // caller must await that latch before reading the token. A blank "expireTime" or one that
        // fails to parse returns false, without a request.
        boolean needToUpdate = false;
        // 根据本地保存的过期时间判断token是否过期
        if(sh != null) {
            String serverurl = sh.getString("serverurl", "");
            String username = sh.getString("username", "");
            String password = sh.getString("password", "");
            String token = sh.getString("token", "");
            String expireTime = sh.getString("expireTime", "");

            if(StringUtil.isBlank(expireTime)){
                return needToUpdate;
            }
            try {
                Date d = sdf.parse(expireTime);
                // Not after means now is earlier than or equal to the expiry, so the cached token
                // is still valid.
                if(!new Date().after(d)) {   // 未失效
                    // 未失效，直接更新到缓存中，下次可直接用
                    if("nono".equals(PrefUtils.getString(this, "bokaiyun_tocken", "nono"))) {
                        if(!StringUtil.isBlank(token)) {
                            PrefUtils.setString(this, "bokaiyun", "bokaiyun_tocken", token);
                        }
                    }
                } else {    // 已过期，重新调用登录方法
                    // Proceeds when at least one of the three values is non-blank.
                    if(!StringUtil.isBlank(serverurl) || !StringUtil.isBlank(username) || !StringUtil.isBlank(password)) {
                        // The login path passes through ServerUrlUtils.internationalServerUrl
                        // before being appended to the server URL plus "/gateway".
                        String url = serverurl + "/gateway"
                                + ServerUrlUtils.internationalServerUrl(getApplicationContext(),"/api/v1/app/login")
                                + "?username="+Uri.encode(username)+"&password="+Uri.encode(password)+"&appkey="+"YOUR_APP_KEY";
                        needToUpdate = true;
                        // Must exist before the request is sent, since onFinished counts it down
                        // and initInfo awaits it once this method returns true.
                        tokenUpdated = new CountDownLatch(1);
                        RequestParams rp = new RequestParams(url);
                        rp.setAsJsonContent(true);
                        rp.setReadTimeout(30000);
                        x.http().post(rp, new Callback.CommonCallback<String>() {
                            //请求成功后
                            @Override
                            public void onSuccess(String result) {
                                //解析结果
                                JSONObject jsonObject = JSON.parseObject(result);

                                Integer code = jsonObject.getInteger("code");
                                // 登录请求成功
                                if(code == 0) {
                                    JSONObject jo = jsonObject.getJSONObject("data");
                                    String token = jo.getString("token");
                                    String expireTime = jo.getString("expireTime");
                                    GlobalContants.token = token;
                                    // The new token goes both into GlobalContants and into the
                                    // preference initInfo reads after the latch opens.
                                    PrefUtils.setString(MainActivity.this,"bokaiyun","bokaiyun_tocken",token);
                                    // Saves the new expiry with "targetUrl" as the name, the same
                                    // name the caller used for sh, so the next start can skip
                                    // re-login until it passes.
                                    PrefUtils.setString(MainActivity.this,"targetUrl","expireTime",expireTime);
                                }
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {

                            }

                            @Override
                            public void onCancelled(CancelledException cex) {

                            }

                            @Override
                            public void onFinished() {
                                // Counted down on every outcome, so a failed or cancelled login
                                // cannot leave initInfo waiting forever.
                                tokenUpdated.countDown();
                            }
                        });

                    }

                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return needToUpdate;
    }


    // 加载用户条款和政策
    private void startDialog() {
        // Show must come before getWindow and setContentView so the dialog's window exists to take
        // the custom layout.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        // The dialog cannot be dismissed with back or an outside tap; only the cancel or agree
        // button closes it.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if(window != null) {
            // 设置内容
            window.setContentView(R.layout.activity_privacy_popup);
            window.setGravity(Gravity.CENTER);
            TextView tv_content = (TextView) window.findViewById(R.id.tv_content);
            TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
            TextView tv_agree = (TextView) window.findViewById(R.id.tv_agree);

            String userPrivacyAgreementAll = "    感谢您对本公司的支持!本公司非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《用户服务协议》与《隐私协议》内的所有条款，尤其是:\n" +
                    " 1.我们对您的个人信息的收集/保存/使用/对外提供/保护等规则条款，以及您的用户权利等条款;\n" +
                    " 2. 约定我们的限制责任、免责条款;\n" +
                    " 3.其他以颜色或加粗进行标识的重要条款。\n" +
                    "您点击“同意”的行为即表示您已阅读完毕并同意以上协议的全部内容。如您同意以上协议内容，请点击“同意”，开始使用我们的产品和服务!";
            String userPrivacyAgreementStr = "《用户服务协议》";
            String privacyAgreementStr = "《隐私协议》";
            int userPrivacyAgreementIndex = userPrivacyAgreementAll.indexOf(userPrivacyAgreementStr);
            int userPrivacyAgreementLength = userPrivacyAgreementStr.length();
            // Searching from just past the first title's start finds the second title after it,
            // and the span ends are computed as index plus length.
            int privacyAgreementIndex = userPrivacyAgreementAll.indexOf(privacyAgreementStr,userPrivacyAgreementIndex+1);
            int privacyAgreementLength = privacyAgreementStr.length();
            SpannableStringBuilder userPrivacyAgreement = new SpannableStringBuilder();
            userPrivacyAgreement.append(userPrivacyAgreementAll);
            // 用户服务协议
            userPrivacyAgreement.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Uri uri = Uri.parse(getResources().getString(R.string.url_user_privacy_agreement));
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    // Draws each title in colorPrimaryDark without an underline so it reads as a
                    // link.
                    ds.setColor(getResources().getColor(R.color.colorPrimaryDark));
                    ds.setUnderlineText(false);
                }
            }, userPrivacyAgreementIndex, userPrivacyAgreementIndex + userPrivacyAgreementLength, 0);
            // 隐私协议
            userPrivacyAgreement.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Uri uri = Uri.parse(getResources().getString(R.string.url_user_privacy_agreement2));
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.colorPrimaryDark));
                    ds.setUnderlineText(false);
                }
            }, privacyAgreementIndex, privacyAgreementIndex + privacyAgreementLength, 0);
            // LinkMovementMethod is what makes the ClickableSpan ranges respond to taps.
            tv_content.setMovementMethod(LinkMovementMethod.getInstance());
            tv_content.setText(
                    userPrivacyAgreement,TextView.BufferType.SPANNABLE
            );

            // 设置取消退出程序
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    // Declining closes the dialog and finishes the launch screen, ending start-up.
                    MainActivity.this.finish();
                }
            });
            // 设置同意
            tv_agree.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    // Agreeing runs the same steps as the returning-user branch of onStart. Unless
                    // the guide flag has been set by then, initInfo posts CODE_NEXT_GUIDE and the
                    // handler opens GuideActivity.
                    MyApplication.getIntance().initSdk();
                    //隐藏一些控件
                    imageView.setVisibility(View.INVISIBLE);
                    layoutSkip.setVisibility(View.INVISIBLE);
                    tvSecond.setClickable(false);
                    //设置主界面背景
                    findViewById(R.id.rl_root).setBackgroundResource(ResourceUtils.needToGetEnRes(MainActivity.this) ? R.drawable.new_spy_2_en : R.drawable.new_spy_2);
                    jumpNextPage();
                    GlobalContants.companyAppkey = "";
                }
            });
        }
    }

    /**
     * Drives the splash countdown label and calls enterHome when the time runs out.
     */
    class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            tvSecond.setText(getResources().getString(R.string.main_jump));
            // The label is switched to the jump text before leaving, as in the last tick.
            enterHome();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down, so 2,999 ms left shows 2 and anything under 1,000 ms
            // shows the jump text instead of a zero count.
            long second = millisUntilFinished / 1000;
            if (second == 0) {
                tvSecond.setText(getResources().getString(R.string.main_jump));
            } else {
                tvSecond.setText(getResources().getString(R.string.main_count_down) + "(" + second + ")");
            }
        }
    }

}

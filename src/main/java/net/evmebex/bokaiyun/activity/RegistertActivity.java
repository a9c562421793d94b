/*
 * Registration screen that validates the form, requests a captcha and posts the registration to
 * the account server. Requesting a captcha asks the app server for a code, keeps the returned code
 * in the captcha field and forwards it to the account server. Registration is sent only when the
 * typed code matches that stored value. On a zero response code the mobile and the returned or
 * default password are saved to preferences and the login screen opens.
 */
package net.evmebex.bokaiyun.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.StringUtils;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.base.BaseActivity;
import net.evmebex.bokaiyun.base.BuildConfig;
import net.evmebex.bokaiyun.internationalUtils.ResourceUtils;
import net.evmebex.bokaiyun.internationalUtils.ServerUrlUtils;
import net.evmebex.bokaiyun.util.CountDownTimerUtils;
import net.evmebex.bokaiyun.util.PrefUtils;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_register)
public class RegistertActivity extends BaseActivity {
    /**
     * Log tag used when printing the response codes.
     */
    private static final String mTag = "RegistertActivity";
    private ProgressDialog progressDialog;
    private CountDownTimerUtils countDownTimer;

    /**
     * Holds the code from the last successful captcha response; it stays empty until then, so no
     * typed six-character code can match and registration is refused.
     */
    private String captcha = "";

    @ViewInject(R.id.registert_appkey)
    private EditText registertAppkey;
    @ViewInject(R.id.registert_name)
    private EditText registertName;
    @ViewInject(R.id.registert_email)
    private EditText registertEmail;
    @ViewInject(R.id.registert_mobile)
    private EditText editMobile;
    @ViewInject(R.id.registert_captcha)
    private EditText registertaptcha;
    @ViewInject(R.id.get_captcha)
    private TextView getCaptcha;
    @ViewInject(R.id.registert_btn)
    private Button registertBtn;

    //登录
    @ViewInject(R.id.login_name)
    private EditText loginName;


    //返回
    @Event(value = R.id.registert_close)
    private void onClickClose(View view) {
        finish();
    }

    //注册
    @Event(value = R.id.registert_btn)
    private void onClickRegister(View view) {
        // Fields are checked in this order and the first empty one stops with its own message; the
        // mobile must also pass checkPhone before the captcha field is checked.
        if (StringUtils.isEmpty(registertAppkey.getText().toString())) {
            Toast.makeText(RegistertActivity.this, getResources().getString(R.string.show_register_1), Toast.LENGTH_LONG).show();
            return;
        }
        if (StringUtils.isEmpty(loginName.getText().toString())) {
            Toast.makeText(RegistertActivity.this, getResources().getString(R.string.show_register_8), Toast.LENGTH_LONG).show();
            return;
        }
        if (StringUtils.isEmpty(registertName.getText().toString())) {
            Toast.makeText(RegistertActivity.this, getResources().getString(R.string.show_register_2), Toast.LENGTH_LONG).show();
            return;
        }
        if (StringUtils.isEmpty(registertEmail.getText().toString())) {
            Toast.makeText(RegistertActivity.this, getResources().getString(R.string.show_register_3), Toast.LENGTH_LONG).show();
            return;
        }
        if (StringUtils.isEmpty(editMobile.getText().toString())) {
            Toast.makeText(RegistertActivity.this, getResources().getString(R.string.show_register_4), Toast.LENGTH_LONG).show();
            return;
        }
        if (!net.evmebex.bokaiyun.util.StringUtils.checkPhone(editMobile.getText().toString())) {
            Toast.makeText(this, getResources().getString(R.string.retrieve_password_mobile_error), Toast.LENGTH_LONG).show();
            return;
        }
        if (StringUtils.isEmpty(registertaptcha.getText().toString())) {
            Toast.makeText(RegistertActivity.this, getResources().getString(R.string.show_register_5), Toast.LENGTH_LONG).show();
            return;
        }

        // A length of exactly 6 and equality with the stored captcha are both required; "12345",
        // or any code typed before a captcha arrives, falls through to the show_register_11
        // message.
        if (registertaptcha.getText().length()==6 && registertaptcha.getText().toString().equals(this.captcha)) {
            showProgressDialog(getResources().getString(R.string.show_register_6));
            final String mobile = editMobile.getText().toString();

            final String loginNameText=loginName.getText().toString();

            String appkey = registertAppkey.getText().toString();
            String name = registertName.getText().toString();
            String email = registertEmail.getText().toString();
            String captcha = registertaptcha.getText().toString();
            // The appkey, email, login name and name fields are URI-encoded while the mobile and
            // captcha go in as typed; the appkey field is sent as enterprisename and the name
            // field as userposition.
            String args = "?usercontactnumber=" + mobile + "&enterprisename=" + Uri.encode(appkey) + "&useremail=" + Uri.encode(email) + "&username=" + Uri.encode(loginNameText) + "&captcha=" + captcha + "&userposition=" + Uri.encode(name);
            String url = BuildConfig.BOKAIWULIAN_APP_SERVER + ServerUrlUtils.internationalServerUrl(getApplicationContext(), "/api/v1/app/getProbationaryAccount");


            // The progress dialog is already showing at this point, so this exit cancels it before
            // returning.
            if (StringUtils.isEmpty(loginName.getText().toString())) {
                Toast.makeText(RegistertActivity.this, getResources().getString(R.string.show_register_8), Toast.LENGTH_LONG).show();
                progressDialog.cancel();
                return;
            }
            RequestParams requestParams = new RequestParams(url + args);
            // The values travel in the query string; setAsJsonContent marks the POST body as JSON
            // content.
            requestParams.setAsJsonContent(true);
            requestParams.setReadTimeout(30000);
            x.http().post(requestParams, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    JSONObject obj = JSON.parseObject(result);
                    // A code of 0 means success; any other code shows the server's msg text.
                    final int code = obj.getInteger("code");
                    Log.i(mTag, "run: " + code);
                    if (code == 0) {
                        String initPassword=obj.getString("initPassword");

                        Toast.makeText(RegistertActivity.this, getResources().getString(R.string.show_register_10), Toast.LENGTH_LONG).show();

                        PrefUtils.setString(RegistertActivity.this, "user_mobile",mobile);
                        // When the response carries no initPassword, "123456" is stored as the
                        // password.
                        PrefUtils.setString(RegistertActivity.this, "user_password", StringUtils.isEmpty(initPassword)?"123456":initPassword);
                        NewLoginActivity.actionStart(RegistertActivity.this);
                    } else {
                        Toast.makeText(RegistertActivity.this, obj.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Toast.makeText(RegistertActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {
                    // onFinished runs after either success or error, so the progress dialog closes
                    // in both cases.
                    progressDialog.cancel();
                }
            });
        } else {
            Toast.makeText(RegistertActivity.this, getResources().getString(R.string.show_register_11), Toast.LENGTH_LONG).show();
        }
    }


    //获取验证码
    @Event(value = R.id.get_captcha)
    private void onClicketCaptcha(View view) {
        // The length check runs first, so a number of any length other than 11 only shows
        // show_register_12; checkPhone then validates the 11-digit value.
        if (editMobile.getText().length() == 11) {
            //发送验证码
            final String mobile = editMobile.getText().toString();
            if (StringUtils.isEmpty(mobile)) {
                Toast.makeText(RegistertActivity.this, getResources().getString(R.string.retrieve_password_mobile_not_blank), Toast.LENGTH_LONG).show();
                return;
            }
            if (!net.evmebex.bokaiyun.util.StringUtils.checkPhone(mobile)) {
                Toast.makeText(this, getResources().getString(R.string.retrieve_password_mobile_error), Toast.LENGTH_LONG).show();
                return;
            }
            //倒计时1分钟
            countDownTimer = new CountDownTimerUtils(getCaptcha, 60000, 1000);
            countDownTimer.start();
            RequestParams requestParams = new RequestParams(BuildConfig.APP_SERVER + "/api/app/captcha?mobile=" + mobile + "&appkey=sibo_bokaiyun");
            requestParams.setReadTimeout(30000);
            x.http().post(requestParams, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    JSONObject obj = JSON.parseObject(result);
                    final int code = obj.getInteger("code");
                    Log.i(mTag, "run: " + code);
                    if (code == 0) {
                        JSONObject data = obj.getJSONObject("data");
                        // The code is stored as soon as the app server returns it, whatever the
                        // outcome of the second request below.
                        captcha = data.getString("captcha");

                        // The returned code is then posted to the account server, the same server
                        // the registration request goes to; a non-zero code there only shows its
                        // msg.
                        String url = BuildConfig.BOKAIWULIAN_APP_SERVER + "/api/v1/app/addCaptcha?appkey=sibo_bokaiwulian&mobile=" + mobile + "&captcha=" + captcha;
                        RequestParams requestParams = new RequestParams(url);
                        requestParams.setAsJsonContent(true);
                        requestParams.setReadTimeout(30000);
                        x.http().post(requestParams, new Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                JSONObject obj = JSON.parseObject(result);
                                if (obj.getInteger("code") != 0) {
                                    Toast.makeText(RegistertActivity.this, obj.getString("msg"), Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                Toast.makeText(RegistertActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onCancelled(Callback.CancelledException cex) {

                            }

                            @Override
                            public void onFinished() {

                            }
                        });
                    } else {
                        Toast.makeText(RegistertActivity.this, obj.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Toast.makeText(RegistertActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });

        } else {
            Toast.makeText(RegistertActivity.this, getResources().getString(R.string.show_register_12), Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * NEW_TASK lets callers start the screen from a non-activity context.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, RegistertActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A new spinner dialog that ignores outside touches is created on each call and replaces the
     * field that the registration callbacks cancel.
     */
    private void showProgressDialog(String message) {
        progressDialog = new ProgressDialog(RegistertActivity.this);
        progressDialog.setMessage(message);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When English resources are needed the background switches to the English image and the
        // login layout gets fresh params, copied for width and height, with a top margin of 800;
        // setMargins takes pixels, so the visible gap depends on screen density.
        findViewById(R.id.activity_register).setBackgroundResource(ResourceUtils.needToGetEnRes(this)?R.mipmap.bkwl_logo_login_en:R.mipmap.bkwl_logo_login);



        if(ResourceUtils.needToGetEnRes(this)){
            View loginLly =findViewById(R.id.new_login_linearLayout);
            RelativeLayout.LayoutParams margin = new RelativeLayout.LayoutParams(loginLly.getLayoutParams());
            margin.setMargins(15, 800, 15, 0);
            loginLly.setLayoutParams(margin);
        }
    }

    @Override
    protected void onDestroy() {
        // The timer exists only after a captcha request, so it may be null here; cancelling stops
        // it from running after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}

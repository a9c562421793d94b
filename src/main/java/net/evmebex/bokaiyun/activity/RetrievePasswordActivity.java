/*
 * Lets a user reset a forgotten password with a phone number, a captcha and a new password.
 * Tapping the captcha control starts a 60-second countdown on it and asks the server for a code,
 * which is kept in the captcha field. The reset handler checks the form locally, compares the
 * typed code with that field, and then posts the reset. When the first server answers code 40010,
 * the same reset is posted to a second server, and a shared fallback flag decides which callback
 * closes the progress dialog. On success the number and password are saved in preferences and the
 * login screen is opened.
 */
package net.evmebex.bokaiyun.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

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

@ContentView(R.layout.activity_retrieve_password)
public class RetrievePasswordActivity extends BaseActivity {
    private static final String TAG = "RetrievePasswordActivity";

    @ViewInject(R.id.retrieve_mobile)
    private EditText editMobile;
    @ViewInject(R.id.retrieve_password)
    private EditText retrievePassword;
    @ViewInject(R.id.retrieve_captcha)
    private EditText retrieveCaptcha;
    @ViewInject(R.id.retrieve_get_captcha)
    private TextView getCaptcha;
    @ViewInject(R.id.retrieve_btn)
    private Button retrievetBtn;

    /**
     * Code returned by the last successful captcha request. It starts empty, so no six-character
     * typed code can match it until a request has succeeded, and each later success overwrites it.
     */
    private String captcha = "";
    /**
     * Set by showProgressDialog and cancelled from the request callbacks, so it is only assigned
     * once a reset request has been started.
     */
    private ProgressDialog progressDialog;

    /* 倒计时对象*/
    private CountDownTimerUtils countDownTimer;

    /**
     * Closes the screen without sending any request.
     */
    @Event(R.id.retrieve__close)
    private void onClickClose(View view) {
        finish();
    }

    /**
     * Starts this screen. FLAG_ACTIVITY_NEW_TASK lets callers pass a context that is not an
     * Activity.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, RetrievePasswordActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 重置密码点击事件
     *
     * @param view
     */
    @Event(R.id.retrieve_btn)
    private void onClickRetrieve(View view) {
        // The checks run in order and stop at the first failure, so only one toast is shown: empty
        // number, invalid number, empty code, empty password, then password length.
        if (StringUtils.isEmpty(editMobile.getText().toString())) {
            Toast.makeText(RetrievePasswordActivity.this, getResources().getString(R.string.retrieve_password_mobile_not_blank), Toast.LENGTH_LONG).show();
            return;
        }

        if (!net.evmebex.bokaiyun.util.StringUtils.checkPhone(editMobile.getText().toString())) {
            Toast.makeText(RetrievePasswordActivity.this, getResources().getString(R.string.retrieve_password_mobile_error), Toast.LENGTH_LONG).show();
            return;
        }

        if (StringUtils.isEmpty(retrieveCaptcha.getText().toString())) {
            Toast.makeText(RetrievePasswordActivity.this, getResources().getString(R.string.retrieve_password_code_not_blank), Toast.LENGTH_LONG).show();
            return;
        }

        if (StringUtils.isEmpty(retrievePassword.getText().toString())) {
            Toast.makeText(RetrievePasswordActivity.this, getResources().getString(R.string.retrieve_password_password_not_blank), Toast.LENGTH_LONG).show();
            return;
        }

        // The length must be 5 to 20 characters inclusive: 4 characters is rejected, 5 and 20 are
        // accepted, and 21 is rejected.
        if (retrievePassword.getText().toString().length() < 5 || retrievePassword.getText().toString().length() > 20) {
            Toast.makeText(RetrievePasswordActivity.this, getResources().getString(R.string.retrieve_password_password_length_error), Toast.LENGTH_LONG).show();
            return;
        }

        // The typed code must have exactly 6 characters and equal the code stored by the last
        // captcha request; otherwise the else branch shows the code-error toast and nothing is
        // sent.
        if (retrieveCaptcha.getText().length() == 6 && retrieveCaptcha.getText().toString().equals(captcha)) {
            showProgressDialog(getResources().getString(R.string.retrieve_password_retring));
            final String mobile = editMobile.getText().toString();
            final String password = retrievePassword.getText().toString();
            // This local shadows the captcha field; it holds the typed text, which at this point
            // equals the field.
            final String captcha = retrieveCaptcha.getText().toString();
            // Parameters travel in the query string, and only the password goes through
            // Uri.encode, so characters such as & or # in it cannot split the query.
            String params = "?mobile=" + mobile + "&appkey=" + "sibo_bokaiyun" + "&password=" + Uri.encode(password) + "&captcha=" + captcha;
            RequestParams requestParams =
                    new RequestParams(BuildConfig.APP_SERVER
                            + ServerUrlUtils.internationalServerUrl(getApplicationContext(),"/api/app/retrievePassword")
                            + params);
            requestParams.setAsJsonContent(true);
            // A read timeout of 30000 ms, i.e. 30 seconds; the second request uses the same value.
            requestParams.setReadTimeout(30000);
            x.http().post(requestParams, new Callback.CommonCallback<String>() {
                // Set just before the second request is posted, so that this callback's onFinished
                // leaves the dialog open for the second request's onFinished to close.
                private boolean fallback;

                @Override
                public void onSuccess(String result) {
                    JSONObject mobileResponse = JSON.parseObject(result);
                    // Code 0 means success, 40010 sends the same reset to the second server, and
                    // any other code shows the server's msg text.
                    int code = mobileResponse.getInteger("code");
                    if (code == 0) {
                        Toast.makeText(RetrievePasswordActivity.this,getResources().getString(R.string.retrieve_password_success), Toast.LENGTH_LONG).show();
                        // Stores the number and the new password under user_mobile and
                        // user_password before the login screen is opened.
                        PrefUtils.setString(RetrievePasswordActivity.this, "user_mobile", mobile);
                        PrefUtils.setString(RetrievePasswordActivity.this, "user_password", password);
                        NewLoginActivity.actionStart(RetrievePasswordActivity.this);
                    } else if (code == 40010) {
                        /* 查询波开物联 */
                        String paramsWulian = "?mobile=" + mobile + "&appkey=" + "sibo_bokaiwulian" + "&password=" + Uri.encode(password) + "&captcha=" + captcha;
                        // Same parameters as the first request, but with the sibo_bokaiwulian
                        // appkey, the second server base and its /api/v1 path.
                        RequestParams requestParamsWulian =
                                new RequestParams(BuildConfig.BOKAIWULIAN_APP_SERVER
                                        + ServerUrlUtils.internationalServerUrl(getApplicationContext(),"/api/v1/app/retrievePassword")
                                        + paramsWulian);
                        requestParamsWulian.setAsJsonContent(true);
                        requestParamsWulian.setReadTimeout(30000);
                        // Must be set inside onSuccess, because the outer onFinished runs after it
                        // and reads the flag to decide whether to close the dialog.
                        fallback = true;
                        x.http().post(requestParamsWulian, new Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String resultWulian) {
                                JSONObject mobileResponseWulian = JSON.parseObject(resultWulian);
                                int code = mobileResponseWulian.getInteger("code");
                                if (code == 0) {
                                    Toast.makeText(RetrievePasswordActivity.this,getResources().getString(R.string.retrieve_password_success), Toast.LENGTH_LONG).show();
                                    PrefUtils.setString(RetrievePasswordActivity.this, "user_mobile", mobile);
                                    PrefUtils.setString(RetrievePasswordActivity.this, "user_password", password);
                                    NewLoginActivity.actionStart(RetrievePasswordActivity.this);
                                } else {
                                    // A non-zero code from the second server shows its msg text;
                                    // there is no further fallback.
                                    Toast.makeText(RetrievePasswordActivity.this, mobileResponseWulian.getString("msg"), Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                Toast.makeText(RetrievePasswordActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onCancelled(CancelledException cex) {

                            }

                            @Override
                            public void onFinished() {
                                // Closes the dialog on the fallback path, whether the second
                                // request succeeded or failed.
                                progressDialog.cancel();
                            }
                        });
                    } else {
                        Toast.makeText(RetrievePasswordActivity.this, mobileResponse.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // A failed request shows the exception message; fallback is still false unless
                    // onSuccess had already started the second request, so onFinished closes the
                    // dialog.
                    Toast.makeText(RetrievePasswordActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {
                    // Closes the dialog only when no second request was started; otherwise the
                    // inner callback closes it.
                    if (!fallback) {
                        progressDialog.cancel();
                    }
                }
            });

        } else {
            // Reached when the typed code does not have 6 characters or differs from the stored
            // one.
            Toast.makeText(RetrievePasswordActivity.this, getResources().getString(R.string.retrieve_password_code_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 获取验证码
     *
     * @param view
     */
    @Event(R.id.retrieve_get_captcha)
    private void onClicketCaptcha(View view) {
        // An 11-character number is required before any request; any other length shows the
        // number-error toast in the else branch.
        if (editMobile.getText().length() == 11) {
            final String mobile = editMobile.getText().toString();
            if (StringUtils.isEmpty(mobile)) {
                Toast.makeText(RetrievePasswordActivity.this, getResources().getString(R.string.retrieve_password_mobile_not_blank), Toast.LENGTH_LONG).show();
                return;
            }

            if (!net.evmebex.bokaiyun.util.StringUtils.checkPhone(mobile)) {
                Toast.makeText(RetrievePasswordActivity.this, getResources().getString(R.string.retrieve_password_mobile_error), Toast.LENGTH_LONG).show();
                return;
            }
            /* 倒计时60秒，一次1秒*/
            countDownTimer = new CountDownTimerUtils(getCaptcha, 60000, 1000);
            // The countdown starts before the request is sent and runs 60000 ms in 1000 ms steps,
            // i.e. about 60 ticks, whether or not the request succeeds.
            countDownTimer.start();

            // Unlike the reset request, this URL is built from APP_SERVER directly without
            // ServerUrlUtils, and it always uses the sibo_bokaiyun appkey.
            RequestParams requestParams =
                    new RequestParams(BuildConfig.APP_SERVER + "/api/app/captcha?mobile=" + mobile + "&appkey=sibo_bokaiyun");
            requestParams.setReadTimeout(30000);
            x.http().post(requestParams, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    JSONObject mobileResponse = JSON.parseObject(result);
                    int code = mobileResponse.getInteger("code");
                    if (code == 0) {
                        JSONObject json = mobileResponse.getJSONObject("data");
                        // Stores the server's code for the comparison in onClickRetrieve.
                        captcha = json.getString("captcha");
                    } else {
                        Toast.makeText(RetrievePasswordActivity.this, mobileResponse.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Toast.makeText(RetrievePasswordActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        } else {
            Toast.makeText(RetrievePasswordActivity.this, getResources().getString(R.string.retrieve_password_mobile_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Chooses the English or the default background each time the screen starts, based on
        // ResourceUtils.needToGetEnRes.
        findViewById(R.id.activity_retrieve_password).setBackgroundResource(ResourceUtils.needToGetEnRes(this) ? R.mipmap.bkwl_logo_login_en : R.mipmap.bkwl_logo_login);
        ToggleButton tb = findViewById(R.id.retrieve_togglePwd);
        // Checked shows the password as plain text; unchecked masks it again.
        tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    retrievePassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                } else {
                    retrievePassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Moves the cursor to the end of the text after the display mode changes.
                retrievePassword.setSelection(retrievePassword.getText().length());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so it no longer updates the captcha view after the screen is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * 创建一个进度条对话框
     *
     * @param mgs 进度条显示信息
     */
    private void showProgressDialog(String mgs) {
        /* 创建进度条对象 */
        progressDialog = new ProgressDialog(RetrievePasswordActivity.this);
        progressDialog.setMessage(mgs);
        // Touching outside the dialog does not dismiss it; a request callback cancels it. Each
        // call builds a new dialog and replaces the field.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }
}

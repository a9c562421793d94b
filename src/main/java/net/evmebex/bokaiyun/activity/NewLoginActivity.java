/*
 * Runs a login screen that picks a server base URL, signs in by password or SMS captcha, or starts
 * a trial session, and then loads the device list before opening the main screen. onCreate builds
 * the server-choice popup and restores the saved server label, and onStart refills the server URL
 * field and the remembered credentials. Each login path posts through xUtils and parses the
 * fastjson reply. On success it copies the token and profile into GlobalContants statics and
 * preferences, then sends CODE_ENTER_HOME to mHandler. The handler asks for devices using that
 * token and calls enterHome, which finishes this activity, only when the reply code is zero.
 */
package net.evmebex.bokaiyun.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.KeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.ams.common.util.StringUtil;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.base.BaseActivity;
import net.evmebex.bokaiyun.base.BuildConfig;
import net.evmebex.bokaiyun.bokaiwulian.BokaiwulianMainMaterialActivity;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.internationalUtils.ResourceUtils;
import net.evmebex.bokaiyun.internationalUtils.ServerUrlUtils;
import net.evmebex.bokaiyun.util.CountDownTimerUtils;
import net.evmebex.bokaiyun.util.PrefUtils;
import net.evmebex.bokaiyun.util.StringUtils;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_new_login)
public class NewLoginActivity extends BaseActivity implements View.OnTouchListener, AdapterView.OnItemClickListener {

	private static final String TAG = "LoginActivity";
	/**
	 * Message.what codes that mHandler.handleMessage switches on; the values must stay distinct or
	 * two cases would collide.
	 */
	protected static final int CODE_USER_NULL = 0;
	// 调用handler发送消息的稳定值
	protected static final int CODE_NET_ERROR = 2;
	protected static final int CODE_JSON_ERROR = 3;
	protected static final int CODE_ENTER_HOME = 4;
	protected static final int CODE_NO_DEEIVE = 5;
	protected static final int CODE_NO_TRY_USE = 6;
	protected static final int CODE_NO_SERVER_SET = 7;
	protected static final int CODE_LOGIN_ERR = 8;

	@ViewInject(R.id.new_login_user)
	private EditText mobile;

	@ViewInject(R.id.new_login_password)
	private EditText password;

	/**
	 * Holds the resolved base URL text; onLoginClick falls back to it whenever the selector text
	 * does not start with "http".
	 */
	@ViewInject(R.id.new_server_url)
	private EditText serverurl;

	/**
	 * Shows either a server label from list or, for a custom server, the typed URL itself; a
	 * right-hand drawable tap opens lpw.
	 */
	@ViewInject(R.id.server_url_select)
	private EditText serverUrlSelect;
	private ListPopupWindow lpw;
	/**
	 * onItemClick matches on these exact label strings, so the texts here and the switch cases
	 * must change together.
	 */
	private String[] list;

	@ViewInject(R.id.new_login_password_linear)
	private LinearLayout passwordLinear;

	@ViewInject(R.id.new_login_captcha_linear)
	private LinearLayout captchaLinear;

	@ViewInject(R.id.login_captcha)
	private EditText captcha;

	@ViewInject(R.id.password_login)
	private RadioButton passwordLogin;

	@ViewInject(R.id.captcha_login)
	private RadioButton captchaLogin;

	@ViewInject(R.id.new_login_btnLogin)
	private Button button;

	@ViewInject(R.id.new_login_useragreement)
	private TextView useragreement;

	@ViewInject(R.id.agree)
	private RadioButton agree;

	@ViewInject(R.id.disagree)
	private RadioButton disagree;

	@ViewInject(R.id.login_get_captcha)
	private TextView getCaptcha;

	private AlertDialog alertDialog2;

	private String mobileValue;// 用户名
	private String passwordValue;// 密码

	/**
	 * Text shown by the CODE_LOGIN_ERR case of mHandler.
	 */
	public String message = "";
	/**
	 * Filled from the "data" object of a successful login reply and then written to GlobalContants
	 * and to preferences.
	 */
	public String token = "";
	private String captchaValue;
	private String serverurlValue;
	public String expireTime = "";
	/**
	 * Holds the captcha from the latest successful captcha request; captcha login only proceeds
	 * when the typed six-character code equals it.
	 */
	private String captchaStr = "";

	// 登录类型 1 密码登录 2验证码登录
	private Integer loginType = 1;
	/**
	 * Shared by every request in this class: showProgressDialog replaces it, and the callbacks
	 * cancel whichever dialog is current.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Kept so onDestroy can stop the countdown that updates getCaptcha.
	 */
	private CountDownTimerUtils countDownTimer;

	private static final int REQUEST_PERMISSION_CODE = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root view is looked up so its background can follow the language of the resources.
		View view = findViewById(R.id.activity_new_login);
		if (ResourceUtils.needToGetEnRes(this)){
			view.setBackgroundResource(R.mipmap.bkwl_logo_login_en);
		}else {
			view.setBackgroundResource(R.mipmap.bkwl_logo_login);

		}


		// onTouch opens the popup only for taps on the field's right drawable; other touches reach
		// the EditText as usual.
		serverUrlSelect.setOnTouchListener(this);
		list = new String[]{"正式服务器", "试用服务器", "自定义服务器"};
		lpw = new ListPopupWindow(this);
		lpw.setAdapter(
				new ArrayAdapter<String>(
						this, android.R.layout.simple_list_item_1, list
				)
		);
		// The popup is anchored under the selector, and its modal mode makes outside taps dismiss
		// it.
		lpw.setAnchorView(serverUrlSelect);
		lpw.setModal(true);
		lpw.setOnItemClickListener(this);

		// The original key listener must be saved before setReadOnly clears it, otherwise
		// setEditable would have nothing to restore for custom URLs.
		storedKeylistener=serverUrlSelect.getKeyListener();
		setReadOnly(serverUrlSelect);


		// The "targetUrl" preferences are written after each successful login. A known URL maps
		// back to its label, and any other URL is shown as-is so that onLoginClick uses it because
		// it starts with "http".
		SharedPreferences sp = getSharedPreferences("targetUrl", Context.MODE_PRIVATE);
		String  serverurl = sp.getString("serverurl", "");

		if(!StringUtil.isBlank(serverurl)){
			if (serverurl.equals(GlobalContants.formalServerUrl)) {
					serverUrlSelect.setText("正式服务器");
					this.serverurl.setText(GlobalContants.formalServerUrl);
			} else if (serverurl.equals(GlobalContants.tryOutServerUrl)) {
					serverUrlSelect.setText("试用服务器");
					this.serverurl.setText(GlobalContants.tryOutServerUrl);
			} else {
					// For a custom URL only the selector is set here; onStart fills serverurl from
					// the same preference.
					serverUrlSelect.setText(serverurl);
			}
		}

		// English resources use longer strings, so several labels are shrunk to fit.
		if (ResourceUtils.needToGetEnRes(this)){
			TextView textView = (TextView) view.findViewById(R.id.new_retrieve_password);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
			useragreement.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
			agree.setTextSize(TypedValue.COMPLEX_UNIT_DIP,9);
			disagree.setTextSize(TypedValue.COMPLEX_UNIT_DIP,9);
		}


	}

	@Event(R.id.new_retrieve_password)
	private void onClickRetrievePassword(View view){
		RetrievePasswordActivity.actionStart(NewLoginActivity.this);
	}

	@Event(R.id.registert)
	private void onClickregistert(View view){
		RegistertActivity.actionStart(NewLoginActivity.this);
	}

	// 密码登录
	@Event(R.id.password_login)
	private void onClickPasswordLogin(View view) {
		// Switches the form to password mode; loginType 1 selects both the validation and the
		// endpoint in onLoginClick.
		SpannableString hint = new SpannableString(getResources().getString(R.string.layout_user_name));
		mobile.setHint(hint);
		captchaLinear.setVisibility(View.GONE);
		passwordLinear.setVisibility(View.VISIBLE);
		loginType = 1;

	}

	// 验证码登录
	@Event(R.id.captcha_login)
	private void onClickCaptchaLogin(View view) {
		// Captcha mode expects a phone number in the same mobile field, hence the different hint.
		SpannableString hint = new SpannableString(getResources().getString(R.string.layout_user_phone));
		mobile.setHint(hint);
		passwordLinear.setVisibility(View.GONE);
		captchaLinear.setVisibility(View.VISIBLE);
		loginType = 2;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The company appkey is cleared on every start, including a return from another screen.
		GlobalContants.companyAppkey = "";
		SharedPreferences sp = getSharedPreferences("targetUrl", Context.MODE_PRIVATE);
		String temporaryServerurl = sp.getString("serverurl", "");
		// A saved server also resets BOKAIWULIAN_APP_SERVER, which the trial request uses. With
		// none saved, the field shows the formal URL and that static is left as it was.
		if (!StringUtil.isBlank(temporaryServerurl)) {
			serverurl.setText(temporaryServerurl);
			BuildConfig.BOKAIWULIAN_APP_SERVER = temporaryServerurl + "/gateway";
		} else {
			serverurl.setText(GlobalContants.formalServerUrl);
		}

		// 自动填入上次登录的用户名、密码
		String user = PrefUtils.getString(this, "user_mobile", "nono");
		String pass_wd = PrefUtils.getString(this, "user_password", "nono");

		if (!"nono".equals(user) ) {
			mobile.setText(user);
		}
		if (!"nono".equals(pass_wd) ) {
			password.setText(pass_wd);
		}
		// The listener is set again on each start; setting it replaces the earlier one, so the
		// toggle never fires twice.
		ToggleButton togglePwd=findViewById(R.id.togglePwd);
		togglePwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if(isChecked){
					password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}else {
					password.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				// 光标移到末尾
				password.setSelection(password.getText().length());
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops the countdown from touching getCaptcha after the activity is gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dispatch is by label text, so an entry in list with no matching case falls through to
		// default.
		switch (list[position]) {
			case "正式服务器":
				serverurl.setText(GlobalContants.formalServerUrl);
				serverUrlSelect.setText(list[position]);
				setReadOnly(serverUrlSelect);
				break;
			case "试用服务器":
				serverurl.setText(GlobalContants.tryOutServerUrl);
				serverUrlSelect.setText(list[position]);
				setReadOnly(serverUrlSelect);
				break;
			case "自定义服务器":
				serverUrlSelect.setText("http://");
				setEditable(serverUrlSelect);
				break;
			default:
				serverurl.setText(GlobalContants.serverurl);
				break;
		}
		// The popup is closed after every choice, including the default case.
		lpw.dismiss();
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			// Index 2 of getCompoundDrawables is the right drawable. For example, with a 600 px
			// field and a 48 px icon, a release at x ≥ 552 opens the popup and is consumed by
			// returning true.
			if (motionEvent.getX() >= view.getWidth() - ((EditText) view).getCompoundDrawables()[2].getBounds().width()) {
				lpw.show();
				return true;
			}
		}
		return false;
	}


	@Event(R.id.new_login_useragreement)
	private void onClickUseragreement(View view){
		// The agreement URL comes from a string resource and is opened by whatever app handles
		// ACTION_VIEW.
		Uri uri = Uri.parse(getResources().getString(R.string.url_user_privacy_agreement2));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/**
	 * 试用
	 *
	 * @param view
	 */
	@Event(R.id.new_login_sUser)
	private void onClickSUer(View view) {
		// The trial request targets BOKAIWULIAN_APP_SERVER, which onStart or the last login set,
		// not the URL currently shown on screen.
		showProgressDialog(getResources().getString(R.string.show_getting_try_info));
		RequestParams params = new RequestParams(BuildConfig.BOKAIWULIAN_APP_SERVER+"/api/v1/app/tryout?appkey=APP_KEY_PLACEHOLDER");
		params.setAsJsonContent(true);
		params.setReadTimeout(30000);
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Toast.makeText(NewLoginActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFinished() {
				// xUtils calls onFinished after onSuccess or onError, so the dialog closes on
				// every outcome; the handler may then show a new one.
				progressDialog.cancel();
			}

			@Override
			public void onSuccess(String result) {
				JSONObject json = JSON.parseObject(result);
				int code = json.getInteger("code");
				Log.i(TAG, "run: " + code);
				// A trial session keeps its token only in GlobalContants and sets isTryUse; unlike
				// a login, it writes no token or credentials to preferences.
				if (code == 0) {
					JSONObject data = json.getJSONObject("data");
					GlobalContants.token = data.getString("token");
					GlobalContants.isTryUse = true;
					Message message = Message.obtain();
					message.what = CODE_ENTER_HOME;
					PrefUtils.setString(NewLoginActivity.this, "bokaiyun", "server_type", "bokaiwulian");
					GlobalContants.companyName = data.getString("companyName");
					GlobalContants.mobile = data.getString("mobile");
					GlobalContants.userName = data.getString("userName");
					mHandler.sendMessage(message);
				} else {
					Toast.makeText(NewLoginActivity.this, json.getString("msg"), Toast.LENGTH_LONG).show();
				}
			}
		});
	}


	/**
	 * 获取验证码
	 *
	 * @param view
	 */
	@Event(R.id.login_get_captcha)
	private void onClicketCaptcha(View view) {
		// Only 11-character input reaches the emptiness and checkPhone checks; shorter or longer
		// input gets the same error toast at the else branch.
		if (mobile.getText().length() == 11) {
			// 调用后台发送验证码
			String mobileNumber = mobile.getText().toString();
			if (com.blankj.utilcode.util.StringUtils.isEmpty(mobileNumber)) {
				Toast.makeText(this, getResources().getString(R.string.retrieve_password_mobile_not_blank), Toast.LENGTH_LONG).show();
				return;
			}
			if (!StringUtils.checkPhone(mobileNumber)) {
				Toast.makeText(this, getResources().getString(R.string.retrieve_password_mobile_error), Toast.LENGTH_LONG).show();
				return;
			}
			// 验证码倒计时
			countDownTimer = new CountDownTimerUtils(getCaptcha, 60000, 1000);
			countDownTimer.start();
			// The captcha request uses BuildConfig.APP_SERVER, a different base from the one the
			// login URLs are built on.
			RequestParams params = new RequestParams(BuildConfig.APP_SERVER + "/api/app/captcha?mobile=" + mobileNumber +"&appkey=CAPTCHA_APP_KEY_PLACEHOLDER");
			params.setReadTimeout(30000);
			x.http().post(params, new Callback.CommonCallback<String>() {
				@Override
				public void onSuccess(String result) {
					JSONObject json = JSON.parseObject(result);
					int code = json.getInteger("code");
					if (code == 0) {
						// 成功请求短信验证码
						JSONObject data = json.getJSONObject("data");
						// Only a zero code stores the captcha; otherwise captchaStr keeps its
						// previous value.
						captchaStr = data.getString("captcha");
					} else {
						Toast.makeText(NewLoginActivity.this, json.getString("msg"), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					Toast.makeText(NewLoginActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onCancelled(CancelledException cex) {
				}

				@Override
				public void onFinished() {
				}
			});

		} else {
			Toast.makeText(this, getResources().getString(R.string.retrieve_password_mobile_error), Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * 点击登录时执行的方法
	 *
	 * @param view Button --> login
	 */
	@Event(R.id.new_login_btnLogin)
	private void onLoginClick(View view) {
		/**
		 * 获取在EditText输入的内容
		 */
		String selectedServer = serverUrlSelect.getText().toString();
		if (StringUtil.isBlank(selectedServer) || !selectedServer.startsWith("http")) {
			serverurlValue = serverurl.getText().toString();
		} else {
			serverurlValue = selectedServer;
		}

		mobileValue = mobile.getText().toString();
		passwordValue = password.getText().toString();
		captchaValue = captcha.getText().toString();

		// Login is refused while the disagree option is checked.
		if (disagree.isChecked()) {
			Toast.makeText(this, getResources().getString(R.string.show_agree_notice), Toast.LENGTH_LONG).show();
			return;
		}
		// An empty server URL only fills in the formal URL and returns without a toast, so the
		// user must press login again.
		if (StringUtil.isEmpty(serverurlValue)) {
			this.serverurl.setText(GlobalContants.formalServerUrl);
			return;
		} else if (loginType == 1) {
			if (StringUtil.isEmpty(mobileValue) || StringUtil.isEmpty(passwordValue)) {
				Toast.makeText(this, getResources().getString(R.string.show_login_info_blank), Toast.LENGTH_LONG).show();
				return;
			}
		} else if (loginType == 2) {
			if (StringUtil.isEmpty(mobileValue) || StringUtil.isEmpty(captchaValue)) {
				Toast.makeText(this, getResources().getString(R.string.show_login_captcha_blank), Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			// Any other loginType stops here before the progress dialog is shown.
			return;
		}
		showProgressDialog(getResources().getString(R.string.show_logining));

		// 密码登录
		if (loginType.intValue() == 1) {
			// The URL is base + "/gateway" + a path that ServerUrlUtils may localise + query.
			// Username and password are Uri-encoded so characters such as "&" or spaces cannot
			// split the query.
			RequestParams params = new RequestParams(
					serverurlValue + "/gateway"
							+ ServerUrlUtils.internationalServerUrl(getApplicationContext(), "/api/v1/app/login")
							+ "?username=" + Uri.encode(mobileValue) + "&password=" + Uri.encode(passwordValue) +"&appkey=APP_KEY_PLACEHOLDER");
			params.setAsJsonContent(true);
			params.setReadTimeout(30000);
			x.http().post(params, new Callback.CommonCallback<String>() {

				@Override
				public void onCancelled(CancelledException cex) {
					Toast.makeText(NewLoginActivity.this, "onCancelled", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					Toast.makeText(NewLoginActivity.this, ex.toString(), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onFinished() {
					progressDialog.cancel();
				}

				@Override
				public void onSuccess(String result) {
					JSONObject json = JSON.parseObject(result);
					int code = json.getInteger("code");
					Log.i(TAG, "run: " + code);
					// Everything below runs only for code 0; any other code just shows the
					// server's "msg".
					if (code == 0) {
						JSONObject data = json.getJSONObject("data");
						token = data.getString("token");
						expireTime = data.getString("expireTime");

						GlobalContants.token = token;
						PrefUtils.setString(NewLoginActivity.this, "bokaiyun", "bokaiyun_tocken", token);
						PrefUtils.setString(NewLoginActivity.this, "bokaiyun", "bokaiyun_expireTime", expireTime);
						GlobalContants.companyName = data.getString("companyName");
						GlobalContants.mobile = data.getString("mobile");
						GlobalContants.userName = data.getString("userName");
						GlobalContants.serverurl = serverurlValue;
						// Later requests built on BOKAIWULIAN_APP_SERVER go to the server this
						// login used.
						BuildConfig.BOKAIWULIAN_APP_SERVER = serverurlValue + "/gateway";
						GlobalContants.isTryUse = false;
						PrefUtils.setString(NewLoginActivity.this, "bokaiyun", "server_type", "bokaiwulian");
						// The device request runs later from mHandler, after this callback and
						// onFinished have returned.
						Message message = Message.obtain();
						message.what = CODE_ENTER_HOME;
						mHandler.sendMessage(message);

						// These "targetUrl" entries are what onCreate and onStart read on the next
						// launch to restore the server.
						SharedPreferences.Editor editor = getSharedPreferences("targetUrl", Context.MODE_PRIVATE).edit();
						editor.putString("serverurl", serverurlValue);
						editor.putString("loginType", "1");
						editor.putString("token", token);
						editor.putString("password", passwordValue);
						editor.putString("username", mobileValue);
						editor.putString("expireTime", expireTime);
						editor.apply();
					} else {
						Toast.makeText(NewLoginActivity.this, json.getString("msg"), Toast.LENGTH_LONG).show();
					}
				}
			});
		} else if (loginType.intValue() == 2) {
			// The code is compared locally with captchaStr before any request. A mismatch or a
			// length other than 6 shows an error, and the dialog from showProgressDialog has to be
			// cancelled here because no callback will run.
			if ((captcha.getText().length() == 6) && (captcha.getText().toString().equals(captchaStr))) {
				RequestParams params = new RequestParams(
						serverurlValue + "/gateway"
								+ ServerUrlUtils.internationalServerUrl(getApplicationContext(), "/api/v1/app/loginByCaptcha") + "?mobile="
								+ Uri.encode(mobileValue) + "&captcha=" + captchaValue +"&appkey=APP_KEY_PLACEHOLDER");
				params.setAsJsonContent(true);
				params.setReadTimeout(30000);
				x.http().post(params, new Callback.CommonCallback<String>() {

					@Override
					public void onCancelled(CancelledException cex) {
						Toast.makeText(NewLoginActivity.this, "onCancelled", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
						Toast.makeText(NewLoginActivity.this, ex.toString(), Toast.LENGTH_LONG).show();
					}

					@Override
					public void onFinished() {
						progressDialog.cancel();
					}

					@Override
					public void onSuccess(String result) {
						JSONObject json = JSON.parseObject(result);
						int code = json.getInteger("code");
						Log.i(TAG, "run: " + code);
						if (code == 0) {
							JSONObject data = json.getJSONObject("data");
							token = data.getString("token");
							expireTime = data.getString("expireTime");

							GlobalContants.token = token;
							PrefUtils.setString(NewLoginActivity.this, "bokaiyun", "bokaiyun_tocken", token);
							PrefUtils.setString(NewLoginActivity.this, "bokaiyun", "bokaiyun_expireTime", expireTime);
							GlobalContants.companyName = data.getString("companyName");
							GlobalContants.mobile = data.getString("mobile");
							GlobalContants.userName = data.getString("userName");
							GlobalContants.serverurl = serverurlValue;
							BuildConfig.BOKAIWULIAN_APP_SERVER = serverurlValue + "/gateway";
							GlobalContants.isTryUse = false;
							PrefUtils.setString(NewLoginActivity.this, "bokaiyun", "server_type", "bokaiwulian");
							Message message = Message.obtain();
							message.what = CODE_ENTER_HOME;
							mHandler.sendMessage(message);

							SharedPreferences.Editor editor = getSharedPreferences("targetUrl", Context.MODE_PRIVATE).edit();
							editor.putString("serverurl", serverurlValue);
							// Captcha login records loginType "2" and saves no password.
							editor.putString("loginType", "2");
							editor.putString("token", token);
							editor.putString("username", mobileValue);
							editor.putString("expireTime", expireTime);
							editor.apply();
						} else {
							Toast.makeText(NewLoginActivity.this, json.getString("msg"), Toast.LENGTH_LONG).show();
						}
					}
				});
			} else {
				Toast.makeText(this, getResources().getString(R.string.retrieve_password_code_error), Toast.LENGTH_LONG).show();
				progressDialog.cancel();
			}
		}
	}

	/**
	 * 处理信息的handler
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Whatever dialog is current is closed first; the CODE_ENTER_HOME case then opens a
			// fresh one for the device request.
			progressDialog.cancel();
			switch (msg.what) {

				case CODE_USER_NULL:
					Toast.makeText(NewLoginActivity.this, getResources().getString(R.string.show_login_info_blank), Toast.LENGTH_SHORT).show();
					break;

				case CODE_NET_ERROR:
					Toast.makeText(NewLoginActivity.this, getResources().getString(R.string.show_login_info_error), Toast.LENGTH_SHORT).show();
					break;

				case CODE_JSON_ERROR:
					break;

				case CODE_ENTER_HOME:
					// The device URL is the concatenation of these two StringUtils values plus the
					// token query.
					String serve = StringUtils.getServe(NewLoginActivity.this);
					String queryDevice = StringUtils.getQueryDevice(NewLoginActivity.this);

					// 请求设备接口
					showProgressDialog(getResources().getString(R.string.show_getting_devices));
					RequestParams params = new RequestParams(
							serve + queryDevice +"?token=" + GlobalContants.token);
					params.setAsJsonContent(true);
					params.setReadTimeout(30000);
					x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {

						@Override
						public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
							Toast.makeText(NewLoginActivity.this,"onCancelled", Toast.LENGTH_LONG).show();
						}

						@Override
						public void onError(Throwable ex, boolean isOnCallback) {
							Toast.makeText(NewLoginActivity.this,ex.toString(), Toast.LENGTH_LONG).show();
						}

						@Override
						public void onFinished() {
							progressDialog.cancel();
						}

						@Override
						public void onSuccess(String result) {
							// 成功获得设备信息
							JSONObject json = JSON.parseObject(result);
							int code = json.getInteger("code");
							Log.i(TAG, "run:json " + code);
							if (code == 0) {
								// The device array is kept as a JSON string in GlobalContants;
								// enterHome runs only on code 0, so on any other code the user
								// stays on this screen with the message.
								GlobalContants.deviceJSON = json.getJSONArray("data").toJSONString();
								// 进入主界面
								enterHome();
							} else {
								Toast.makeText(NewLoginActivity.this,json.getString("msg"), Toast.LENGTH_LONG).show();
							}
						}
					});
					break;

				case CODE_NO_DEEIVE:
					Toast.makeText(NewLoginActivity.this, getResources().getString(R.string.show_no_devices), Toast.LENGTH_SHORT).show();
					break;

				case CODE_NO_TRY_USE:

					break;

				case CODE_LOGIN_ERR:
					Toast.makeText(NewLoginActivity.this, message, Toast.LENGTH_SHORT).show();
					break;

				case CODE_NO_SERVER_SET:
					// This case opens the server settings screen instead of showing a toast.
					ServerSetActivity.actionStart(NewLoginActivity.this);
					break;
			}
		}
	};

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back opens the launcher home screen and returns true, so this activity is not finished
		// and stays under the home screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public static void actionStart(Context context) {
		Intent intent = new Intent(context, NewLoginActivity.class);
		// NEW_TASK lets callers start this screen from a non-activity Context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private void showProgressDialog(String message) {
		// Each call creates and shows a new dialog and overwrites the field, so later cancel()
		// calls act only on the most recent dialog.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}

	private void enterHome() {
		// MainMaterialActivity opens only when server_type holds the first compared value; the
		// second value, and any unknown or missing value, open BokaiwulianMainMaterialActivity.
		// Each branch finishes this activity.
		String serverType = PrefUtils.getString(NewLoginActivity.this, "server_type", "nono");
		if ("bokaiyun".equals(serverType)) {
			Intent intent = new Intent(NewLoginActivity.this, MainMaterialActivity.class);
			startActivity(intent);
			finish();
		} else if ("bokaiwulian".equals(serverType)) {
			Intent intent = new Intent(NewLoginActivity.this, BokaiwulianMainMaterialActivity.class);
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(NewLoginActivity.this, BokaiwulianMainMaterialActivity.class);
			startActivity(intent);
			finish();
		}
	}

	// 保存原始的KeyListener，恢复编辑时使用
	private KeyListener storedKeylistener;

	/**
	 * The argument is ignored; it always acts on serverUrlSelect. A null key listener blocks
	 * typing while the text stays selectable.
	 */
	public void setReadOnly(View v) {

		serverUrlSelect.setKeyListener(null);
		serverUrlSelect.setTextIsSelectable(true);

	}

	// 动态设置为可编辑，以用自定义

	public void  setEditable(View v) {
		// The keyboard is requested at once, and the saved key listener is restored so the custom
		// URL can be typed.
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this.serverUrlSelect, 0);
		serverUrlSelect.setKeyListener(storedKeylistener);
		serverUrlSelect.setTextIsSelectable(true);
		// The click listener requests the keyboard again on later taps, since the field may have
		// lost focus.
		serverUrlSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imm.showSoftInput(NewLoginActivity.this.serverUrlSelect, 0);
			}
		});
		serverUrlSelect.setSelection(serverUrlSelect.getText().length());
	}
	}

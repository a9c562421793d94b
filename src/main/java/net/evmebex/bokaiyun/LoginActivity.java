/*
 * Logs a user in, or starts a trial session, against a server address read from preferences. Each
 * button handler shows a spinner, then runs the HTTP call on a new thread that ends by sending one
 * Message to mHandler. The handler runs on the main thread, cancels the spinner and turns the
 * message code into a toast, the server settings screen or the main screen. On success both paths
 * fill GlobalContants with the user, token, server and device JSON before enterHome runs; a login
 * also stores the user in preferences.
 */
package net.evmebex.bokaiyun;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import net.evmebex.bokaiyun.activity.MainMaterialActivity;
import net.evmebex.bokaiyun.activity.ServerSetActivity;
import net.evmebex.bokaiyun.base.BaseActivity;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.thingWorxClass.QueryLoginDevice;
import net.evmebex.bokaiyun.thingWorxClass.TryUse;
import net.evmebex.bokaiyun.thingWorxClass.User;
import net.evmebex.bokaiyun.util.OkHttpUtil;
import net.evmebex.bokaiyun.util.PrefUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {

	private static final String TAG = "LoginActivity";
	/**
	 * Codes carried in Message.what; CODE_NO_TRY_USE has no case, so it reaches default and only
	 * dismisses the spinner.
	 */
	protected static final int CODE_USER_NULL = 0;
	protected static final int CODE_NET_ERROR = 2;
	protected static final int CODE_JSON_ERROR = 3;
	protected static final int CODE_ENTER_HOME = 4;
	protected static final int CODE_NO_DEEIVE = 5;
	protected static final int CODE_NO_TRY_USE = 6;
	protected static final int CODE_NO_SERVER_SET = 7;

	@ViewInject(R.id.login_user)
	private EditText userName;

	@ViewInject(R.id.login_password)
	private EditText password;

	private String userNameValue;

	private String passwordValue;

	@ViewInject(R.id.login_remember)
	private CheckBox rem_pw;

	@ViewInject(R.id.login_btnLogin)
	private Button button;

	private ProgressDialog progressDialog;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message first cancels the dialog made by the click handler that started the
			// thread, so each worker thread sends exactly one message, from its finally block.
			progressDialog.cancel();
			switch (msg.what) {
				case CODE_USER_NULL:
					Toast.makeText(LoginActivity.this,
							getResources().getString(R.string.show_login_info_blank),
							Toast.LENGTH_SHORT).show();
					break;

				case CODE_NET_ERROR:
					Toast.makeText(LoginActivity.this,
							getResources().getString(R.string.show_login_info_error),
							Toast.LENGTH_SHORT).show();
					break;
				case CODE_NO_DEEIVE:
					Toast.makeText(LoginActivity.this,
							getResources().getString(R.string.show_no_devices),
							Toast.LENGTH_SHORT).show();
					break;

				case CODE_ENTER_HOME:
					enterHome();
					break;
				case CODE_NO_SERVER_SET:
					ServerSetActivity.actionStart(LoginActivity.this);
					break;

				default:
					break;
			}
		}
	};
	//设置按钮被点击
	@Event(value = { R.id.login_server_set} ,type = Button.OnClickListener.class)
	private void onClickServerSet(View view){
		ServerSetActivity.actionStart(this);
	}
	//试用测试
	@Event(value = { R.id.give_try_use} ,type = Button.OnClickListener.class)
	private void onClickSUer(View view){
		// The "no" default means no server address was saved; in that case no dialog or thread is
		// started.
		final String mServerIP = PrefUtils.getString(this, "serverIP", "no");
		if("no".equals(mServerIP)){
		 Toast.makeText(this, getResources().getString(R.string.show_server_url_blank), Toast.LENGTH_SHORT).show();
		}else {
			showProgressDialog(getResources().getString(R.string.show_get_auth));
			new Thread() {
				public void run() {
					Message msg = Message.obtain();
					try {
						String str = OkHttpUtil.getFromServer(mServerIP,"/bokaiyun/try/use");
						// A reply equal to "ERROR" is handled like a denied trial.
						if("ERROR".equals(str)){
							msg.what = CODE_NO_TRY_USE;
						}else{
							TryUse tryUse = JSON.parseObject(str, TryUse.class);
							if("error".equals(tryUse.getStatus())){
								// Toast 只能在主线程显示
								final String errorMessage = tryUse.getMessage();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
									}
								});
								msg.what = CODE_NO_TRY_USE;
							}else{
								// A status other than "error" or "success" leaves msg.what at 0
								// from Message.obtain, which is CODE_USER_NULL, so the user sees
								// the blank-input toast.
								if("success".equals(tryUse.getStatus())){
									GlobalContants.deviceJSON = JSON.toJSONString(tryUse.getDeviceInfoList());
									GlobalContants.user = new User(tryUse.getUser(),tryUse.getPassword());
									GlobalContants.tocken = tryUse.getTocken();
									GlobalContants.ServerIP = mServerIP;
									GlobalContants.ThingWorxSever = tryUse.getThingWorxServer();
									msg.what = CODE_ENTER_HOME;
								}
							}
						}
					}catch(Exception e){
						// Any exception, a JSON parse failure included, is reported as a network
						// error.
						msg.what = CODE_NET_ERROR;
						Log.i(TAG, "run: " + e.toString());
					}finally{
						mHandler.sendMessage(msg);
					}
				}
			}.start();
		}
	}
	//登录按钮被点击
	@Event(value = { R.id.login_btnLogin} ,type = Button.OnClickListener.class)
	private void onLoginClick(View view){

		showProgressDialog(getResources().getString(R.string.show_logining));
		new Thread() {
			public void run() {
				Message msg = Message.obtain();
				// Only exactly empty strings count as blank, so a name of spaces is still sent to
				// the server.
				userNameValue = userName.getText().toString();
				passwordValue = password.getText().toString();
				try{
					if(!"".equals(userNameValue) && !"".equals(passwordValue)){
						User user = new User();
						user.setUserName(userNameValue);
						user.setPassword(passwordValue);
						String serverIP = PrefUtils.getString(LoginActivity.this, "serverIP", "no");
						// The token name is stored under the key "tockenNmae"; a missing or empty
						// token or server address sends the user to the server settings screen.
						String tockenName = PrefUtils.getString(LoginActivity.this, "tockenNmae", "no");
						if(!"no".equals(tockenName) && !"".equals(tockenName) && !"no".equals(serverIP) && !"".equals(serverIP)){
							// Name and password are URI-encoded because they become path segments;
							// for example "a b/c" is sent as "a%20b%2Fc".
							String url ="/bokaiyun/login/"+tockenName +"/"+ Uri.encode(user.getUserName())  +"/"+Uri.encode(user.getPassword());
							String str = OkHttpUtil.getFromServer(serverIP, url);
							if("ERROR".equals(str)){
								msg.what = CODE_NET_ERROR;
							}else{
								QueryLoginDevice queryLoginDevice = JSON.parseObject(str, QueryLoginDevice.class);
								// Any status other than "success" is reported as no devices.
								if("success".equals(queryLoginDevice.getStatus())){
									msg.what = CODE_ENTER_HOME;
//								将登陆信息保存到本地(三次Base64编码)
									String userJSON = JSON.toJSONString(user);
									// Each pass encodes the previous result, so a reader must
									// Base64-decode the stored value three times to get the user
									// JSON; Base64.DEFAULT inserts line breaks, which that
									// decoding has to accept.
									for (int i = 0; i < 3; i++) {
										userJSON = Base64.encodeToString(userJSON.getBytes(),Base64.DEFAULT);
									}
									PrefUtils.setString(LoginActivity.this, "bokaiyun", "userBokaiyun", userJSON);
//								保存设备信息
									GlobalContants.deviceJSON = JSON.toJSONString(queryLoginDevice.getDeviceInfoList());
//								将用户信息保存到内存中
									msg.what = CODE_ENTER_HOME;
									// These globals are set before finally sends the message, so
									// they are already filled when enterHome runs.
									GlobalContants.user = user;
									GlobalContants.ServerIP = serverIP;
									GlobalContants.tocken = tockenName;
								}else{
									msg.what = CODE_NO_DEEIVE;
								}
							}
						}else{
							msg.what = CODE_NO_SERVER_SET;
						}
					}else{
						msg.what = CODE_USER_NULL;
					}
				}catch(Exception e){
					msg.what = CODE_NET_ERROR;
					Log.i(TAG, "run: " + e.toString());
				}finally{
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Back opens the launcher home screen and consumes the event, so this activity is not
		// finished.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return  true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private void showProgressDialog(String str){
		// A new dialog replaces the field on every call; the handler cancels whichever dialog was
		// created last.
		progressDialog = new ProgressDialog(LoginActivity.this);
		progressDialog.setMessage(str);
		progressDialog.setCanceledOnTouchOutside(false);
		//设置ProgressDialog样式
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}

	private void enterHome() {

		// Finishing removes the login screen, so Back from the main screen does not return here.
		Intent intent = new Intent(this, MainMaterialActivity.class);
		this.startActivity(intent);
		this.finish();
	}
}

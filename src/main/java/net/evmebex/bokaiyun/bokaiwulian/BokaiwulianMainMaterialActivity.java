/*
 * Home screen after login that shows the user's devices in three pager tabs: online, offline and
 * abnormal. Each tab title carries a count from StringUtils.getDeviceNumByStatus. Drawer items
 * refresh the device list, open a map, open a client function page, show the about screen or log
 * out. A refresh stores the returned array in GlobalContants.deviceJSON and restarts this
 * activity, so onCreate rebuilds the counts and the pager. A search submit saves the query in key,
 * then posts CODE_ENTER_SEACHER to mHandler, which swaps in a keyword-filtered adapter; collapsing
 * the search item rebuilds the unfiltered one.
 */
package net.evmebex.bokaiyun.bokaiwulian;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.github.florent37.materialviewpager.MaterialViewPager;
import com.github.florent37.materialviewpager.header.HeaderDesign;

import net.evmebex.bokaiyun.MainActivity;
import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.activity.ClientFunActivity;
import net.evmebex.bokaiyun.activity.DrawerActivity;
import net.evmebex.bokaiyun.activity.NewAboutActivity;
import net.evmebex.bokaiyun.activity.NewLoginActivity;
import net.evmebex.bokaiyun.fragment.ItemView;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.internationalUtils.GoogleServiceUtils;
import net.evmebex.bokaiyun.internationalUtils.ResourceUtils;
import net.evmebex.bokaiyun.util.PrefUtils;
import net.evmebex.bokaiyun.util.StringUtils;
import net.evmebex.bokaiyun.util.ToastUtil;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_main_material)
public class BokaiwulianMainMaterialActivity extends DrawerActivity {

	@ViewInject(R.id.h_head)
	private ImageView mHHead;
	@ViewInject(R.id.h_back)
	private ImageView mHBack;

	@ViewInject(R.id.company_name)
	private TextView companyName;
	/**
	 * The drawer entries below get their click listeners in initView, which onCreate calls only
	 * after injection.
	 */
	@ViewInject(R.id.device_update)
	private ItemView deviceUpdate;
	@ViewInject(R.id.device_local)
	private ItemView deviceLocal;
	@ViewInject(R.id.client_function)
	private ItemView clinetFunction;
	@ViewInject(R.id.about)
	private ItemView about;
	@ViewInject(R.id.login_out)
	private ItemView loginOut;
	private TextView textNname;
	private Button button;

	// 阿里云推送
	private CloudPushService mPushService;

	private MaterialViewPager mViewPager;
	/**
	 * Replaced by every showProgressDialog call. mHandler cancels it at the top of handleMessage
	 * without a null check, so each message must be preceded by showProgressDialog, as
	 * onQueryTextSubmit does.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Created without an explicit Looper, so it binds to the thread that builds the activity, the
	 * main thread. That lets handleMessage touch views and replace the pager adapter.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.cancel();
			switch (msg.what) {
				case CODE_NET_ERROR:
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_material_search_fail), Toast.LENGTH_SHORT).show();
					break;
				case CODE_ENTER_HOME:
					progressDialog.cancel();
					enterHome();
					break;
				case CODE_NO_DEEIVE:
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.main_material_no_devices), Toast.LENGTH_SHORT).show();
					break;
				case CODE_ENTER_SEACHER:
					// 按关键词筛选后的设备列表
					mViewPager.getViewPager().setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
						// These three counts are computed once, when the adapter is constructed,
						// using the keyword held in key at that moment. getItem reads key again
						// each time it is called.
						int online = StringUtils.getDeviceNumByStatus(BokaiwulianMainMaterialActivity.this, "在线设备", key);
						int offline = StringUtils.getDeviceNumByStatus(BokaiwulianMainMaterialActivity.this, "离线设备", key);
						int abnormal = StringUtils.getDeviceNumByStatus(BokaiwulianMainMaterialActivity.this, "异常设备", key);

						@Override
						public Fragment getItem(int position) {
							// Maps the page index to a status; with getCount fixed at 3, position
							// 1 gives the offline fragment and the default branch cannot be
							// reached.
							switch (position % 3) {
								case 0:
									return BokaiwulianRecyclerViewMaterialFragment.newInstance("在线设备", key);
								case 1:
									return BokaiwulianRecyclerViewMaterialFragment.newInstance("离线设备", key);
								case 2:
									return BokaiwulianRecyclerViewMaterialFragment.newInstance("异常设备", key);
								default:
									return null;
							}
						}

						@Override
						public CharSequence getPageTitle(int position) {
							switch (position % 3) {
								case 0:
									return getResources().getString(R.string.layout_device_online) + "(" + online + ")";
								case 1:
									return getResources().getString(R.string.layout_device_offline) + "(" + offline + ")";
								case 2:
									return getResources().getString(R.string.layout_device_error) + "(" + abnormal + ")";
							}
							return "";
						}

						@Override
						public int getCount() {
							return 3;
						}
					});
					// The limit equals the page count (3), so all three fragments stay alive and
					// switching tabs does not rebuild them.
					mViewPager.getViewPager().setOffscreenPageLimit(mViewPager.getViewPager().getAdapter().getCount());
					// The title strip is re-bound after the adapter is replaced so it reads the
					// new page titles with the filtered counts.
					mViewPager.getPagerTitleStrip().setViewPager(mViewPager.getViewPager());
					progressDialog.cancel();
					// Removes focus from the search field once the filtered pages are in place.
					searchView.clearFocus();
					break;
			}
		}
	};
	protected static final int CODE_NET_ERROR = 0;
	protected static final int CODE_ENTER_HOME = 1;
	protected static final int CODE_NO_DEEIVE = 2;
	protected static final int CODE_ENTER_SEACHER = 4;
	private SearchView searchView;
	/**
	 * Last submitted search query. It is written before the message is posted, so the handler's
	 * adapter sees the new value.
	 */
	private String key;
	/**
	 * Registered in onCreate and unregistered in onDestroy; those two calls must stay paired.
	 */
	private SDKReceiver mReceiver;

	/**
	 * Asks the push service to close its channel. Success is silent; on failure a toast shows the
	 * setup-failed text followed by the service's message.
	 */
	private void turnOffPush() {
		mPushService.turnOffPushChannel(new CommonCallback() {
			@Override
			public void onSuccess(String response) {

			}

			@Override
			public void onFailed(String code, String message) {
				Toast.makeText(BokaiwulianMainMaterialActivity.this, getResources().getString(R.string.feedback_setup_failed) + message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Shows a progress dialog, then POSTs to the device query path with the token in the query
	 * string and a 30 s read timeout. Code 0 stores the data array as a JSON string and restarts
	 * the screen through enterHome. Code 40020 sends the user to the login screen, and any other
	 * code shows the server's msg. xUtils calls onFinished after success, error or cancel, so the
	 * dialog is closed in every outcome.
	 */
	private void updateDevice() {
		showProgressDialog(getResources().getString(R.string.bkwl_main_updating));
		String serve = StringUtils.getServe(BokaiwulianMainMaterialActivity.this);
		String path = StringUtils.getQueryDevice(BokaiwulianMainMaterialActivity.this);
		// With server S, path P and token T the URL becomes "SP?token=T".
		String targetUrl = serve + path + "?token=" + GlobalContants.token;
		RequestParams params = new RequestParams(targetUrl);
		params.setAsJsonContent(true);
		params.setReadTimeout(30000);
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				JSONObject json = JSON.parseObject(result);
				int code = json.getInteger("code");
				if (code == 0) {
					JSONArray data = json.getJSONArray("data");
					// The array is stored as text in shared global state, which the next onCreate
					// reads through the count helpers after enterHome restarts the activity.
					GlobalContants.deviceJSON = data.toJSONString();
					enterHome();
					// enterHome has already called finish(), but finish does not end this method,
					// and the toast uses the application context, so it still shows.
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.bkwl_main_update_success), Toast.LENGTH_LONG).show();
				} else if(40020 == code){
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.bkwl_main_account_error),Toast.LENGTH_LONG).show();
					NewLoginActivity.actionStart(BokaiwulianMainMaterialActivity.this);
				} else
				{
					String msg = json.getString("msg");
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onError(Throwable throwable, boolean b) {
				Toast.makeText(getApplicationContext(), throwable.toString(), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onCancelled(CancelledException e) {
				Toast.makeText(getApplicationContext(), "onCancelled", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFinished() {
				progressDialog.cancel();
			}
		});
	}

	/**
	 * Back sends the user to the launcher instead of finishing the activity, so this screen stays
	 * in its task. Returning true consumes the key; every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//返回桌面，而不是关闭活动页
			Intent back = new Intent(Intent.ACTION_MAIN);
			back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			back.addCategory(Intent.CATEGORY_HOME);
			startActivity(back);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Fetches the push service. In trial mode nothing is bound, but mPushService is still
	 * assigned. Otherwise it binds the account by mobile number and a tag by company name, and
	 * each failure shows the push service's message.
	 */
	public void aliyunAlarm() {
		// 阿里云推送
		mPushService = PushServiceFactory.getCloudPushService();
		if (!GlobalContants.isTryUse) {
			mPushService.bindAccount(GlobalContants.mobile, new CommonCallback() {
				@Override
				public void onSuccess(String s) {
				}

				@Override
				public void onFailed(String code, String message) {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
			});
			mPushService.bindTag(1, new String[]{GlobalContants.companyName}, null, new CommonCallback() {
				@Override
				public void onSuccess(String s) {
				}

				@Override
				public void onFailed(String code, String message) {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Reads fields filled by injection, so it must run after x.view().inject in onCreate.
	 */
	private void initView() {
		//设置公司名称
		companyName.setText(GlobalContants.companyName);

		deviceUpdate.setItemClickListener(new ItemView.itemClickListener() {
			@Override
			public void itemClick(String name) {
				updateDevice();
			}
		});

		// Chooses a map by the app's language resource. "CN" opens the Tianditu map. "EN" opens
		// the Google map when Google services are available and the Tianditu map otherwise. Any
		// other value does nothing.
		deviceLocal.setItemClickListener(new ItemView.itemClickListener() {
			@Override
			public void itemClick(String name) {
				String strLanguage = getResources().getString(R.string.app_current_language);
				if ("CN".equals(strLanguage)) {
					BokaiwulianTiandituActivity.actionStart(getApplication(), "CN");
				}else if("EN".equals(strLanguage)){
					//判断是否支持谷歌服务区
					if(GoogleServiceUtils.isSupportGoogleService()){
						BokaiwulianOverlayGoogleMapActivity.actionStart(getApplication());
					}else{
						BokaiwulianTiandituActivity.actionStart(getApplication(), "EN");
					}
				}
			}
		});
		// Fetches the client function entry with a 10 s read timeout and no progress dialog. On
		// code 0 it toasts funName and opens ClientFunActivity with the returned url as the "url"
		// extra; 40020 and other codes are handled as in updateDevice.
		clinetFunction.setItemClickListener(new ItemView.itemClickListener() {
			@Override
			public void itemClick(String name) {
				String serve = StringUtils.getServe(BokaiwulianMainMaterialActivity.this);
				String path = StringUtils.getAddFun(BokaiwulianMainMaterialActivity.this);
				String targetUrl = serve + path + "?token=" + GlobalContants.token;
				RequestParams params = new RequestParams(targetUrl);
				params.setAsJsonContent(true);
				params.setReadTimeout(10000);
				x.http().post(params, new Callback.CommonCallback<String>() {

					@Override
					public void onSuccess(String result) {
						JSONObject json = JSON.parseObject(result);
						int code = json.getInteger("code");
						if (code == 0) {
							JSONObject data = json.getJSONObject("data");
							String funName = data.getString("funName");
							Toast.makeText(getApplicationContext(), funName, Toast.LENGTH_LONG).show();
							Intent intent = new Intent(BokaiwulianMainMaterialActivity.this, ClientFunActivity.class);
							intent.putExtra("url", data.getString("url"));
							startActivity(intent);
						} else if(40020 == code){
							Toast.makeText(getApplicationContext(),getResources().getString(R.string.bkwl_main_account_error),Toast.LENGTH_LONG).show();
							NewLoginActivity.actionStart(BokaiwulianMainMaterialActivity.this);
						}else {
							String msg = json.getString("msg");
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onError(Throwable throwable, boolean b) {
						Toast.makeText(getApplicationContext(), throwable.toString(), Toast.LENGTH_LONG).show();
					}

					@Override
					public void onCancelled(CancelledException e) {
						Toast.makeText(getApplicationContext(), "onCancelled", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onFinished() {
					}
				});
			}
		});
		about.setItemClickListener(new ItemView.itemClickListener() {
			@Override
			public void itemClick(String name) {
				NewAboutActivity.actionStart(BokaiwulianMainMaterialActivity.this);
			}
		});

		// Logout overwrites the saved token and credentials in PrefUtils with "nono" and clears
		// the global device data and user. It blanks the session keys in the "targetUrl"
		// preferences and turns push off unless in trial mode. Then it opens MainActivity without
		// finishing this activity.
		loginOut.setItemClickListener(new ItemView.itemClickListener() {
			@Override
			public void itemClick(String name) {
				Intent login = new Intent(BokaiwulianMainMaterialActivity.this, MainActivity.class);
				// 删除保存的令牌
				PrefUtils.setString(BokaiwulianMainMaterialActivity.this, "bokaiyun", "bokaiyun_tocken", "nono");
				GlobalContants.deviceJSON = "";
				GlobalContants.user = null;
				PrefUtils.setString(BokaiwulianMainMaterialActivity.this, "user_mobile", "nono");
				PrefUtils.setString(BokaiwulianMainMaterialActivity.this, "user_password", "nono");
				SharedPreferences preferences = getSharedPreferences("targetUrl", MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("token", "");
				editor.putString("loginType", "");
				editor.putString("password", "");
				editor.putString("username", "");
				editor.putString("expireTime", "");
				// apply() writes asynchronously, so MainActivity may start before the values reach
				// disk; the in-memory preferences are updated at once.
				editor.apply();
				if (!GlobalContants.isTryUse) {
					turnOffPush();
				}
				startActivity(login);
			}
		});
	}

	/**
	 * Order matters here. Injection comes before any injected field is read. initViemPage must set
	 * an adapter before the offscreen-limit line below dereferences getAdapter(). initView and the
	 * push binding come last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_material);
		x.view().inject(this);

		mViewPager = (MaterialViewPager) findViewById(R.id.materialViewPager);
		View drawerView = findViewById(R.id.drawer_layout);
		ImageView bkwlLogoDa = (ImageView) drawerView.findViewById(R.id.logo_white);
		//如果当前设备为英文
		bkwlLogoDa.setImageResource(ResourceUtils.needToGetEnRes(BokaiwulianMainMaterialActivity.this) ? R.mipmap.bkwl_logo_da_en : R.mipmap.bkwl_logo_xiao);
		if (ResourceUtils.needToGetEnRes(BokaiwulianMainMaterialActivity.this)) {
			bkwlLogoDa.getLayoutParams().height = 180;
		}
		ImageView bkwlLogoXiao = (ImageView) drawerView.findViewById(R.id.h_head);
		bkwlLogoXiao.setImageResource(ResourceUtils.needToGetEnRes(BokaiwulianMainMaterialActivity.this) ? R.mipmap.bkwl_logo_xiao_en : R.mipmap.bkwl_logo_xiao);
		setTitle("");

		ButterKnife.bind(this);

		IntentFilter iFilter = new IntentFilter();

		// Registered with an IntentFilter that has no actions added; onDestroy unregisters it.
		mReceiver = new SDKReceiver();
		registerReceiver(mReceiver, iFilter);

		// The pager's toolbar becomes the action bar, and the search menu from onCreateOptionsMenu
		// is placed in it.
		Toolbar toolbar = mViewPager.getToolbar();
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}


		// 判断设备
		int mOnline = StringUtils.getDeviceNumByStatus(BokaiwulianMainMaterialActivity.this, "在线设备");
		int moffline = StringUtils.getDeviceNumByStatus(BokaiwulianMainMaterialActivity.this, "离线设备");
		int mAbnormal = StringUtils.getDeviceNumByStatus(BokaiwulianMainMaterialActivity.this, "异常设备");
		// All three counts being zero is treated as a failed load: the saved user is cleared and
		// NewLoginActivity is opened, but this method keeps going and still builds the pager below.
		if (mOnline == 0 && moffline == 0 && mAbnormal == 0) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.show_net_error), Toast.LENGTH_SHORT).show();
			Intent login = new Intent(BokaiwulianMainMaterialActivity.this, NewLoginActivity.class);
			// 删除保存的用户信息
			PrefUtils.setString(BokaiwulianMainMaterialActivity.this, "bokaiyun", "userBokaiyun", "");
			GlobalContants.deviceJSON = "";
			GlobalContants.user = null;
			startActivity(login);
		}
		initViemPage(mOnline, moffline, mAbnormal);


		// Header per page: 0 is green with device_bg, 1 is gray with bg_light_bule_gree, and 2 is
		// red with bg_device_three; any other page returns null.
		mViewPager.setMaterialViewPagerListener(new MaterialViewPager.Listener() {
			@Override
			public HeaderDesign getHeaderDesign(int page) {
				switch (page) {
					case 0:
						// 绿色
						ImageView imageView = new ImageView(BokaiwulianMainMaterialActivity.this);
						imageView.setImageResource(R.drawable.device_bg);
						return HeaderDesign.fromColorResAndDrawable(
								R.color.green, imageView.getDrawable());
					case 1:
						ImageView image = new ImageView(BokaiwulianMainMaterialActivity.this);
						image.setImageResource(R.drawable.bg_light_bule_gree);
						return HeaderDesign.fromColorResAndDrawable(
								R.color.gray, image.getDrawable());

					case 2:
						ImageView three = new ImageView(BokaiwulianMainMaterialActivity.this);
						three.setImageResource(R.drawable.bg_device_three);
						return HeaderDesign.fromColorResAndDrawable(R.color.red, three.getDrawable());
				}

				return null;
			}
		});

		//just set viewPager
		mViewPager.getViewPager().setOffscreenPageLimit(mViewPager.getViewPager().getAdapter().getCount());
		mViewPager.getPagerTitleStrip().setViewPager(mViewPager.getViewPager());


		View logo = findViewById(R.id.logo_white);
		if (logo != null) {
			logo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Re-applies the header design returned by the listener above for the current
					// page.
					mViewPager.notifyHeaderChanged();
				}
			});
		}

		initView();

		//阿里云的消息通知
		aliyunAlarm();
	}

	/**
	 * Builds the unfiltered three-tab adapter. The counts are captured as finals for the titles;
	 * for example, counts 5, 2 and 0 give titles like online(5), offline(2) and abnormal(0).
	 * Callers set the offscreen limit and bind the title strip afterwards, as onCreate and the
	 * search collapse do.
	 */
	public void initViemPage(final int mOnline, final int moffline, final int mAbnormal) {
		mViewPager.getViewPager().setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				switch (position % 3) {
					case 0:
						return BokaiwulianRecyclerViewMaterialFragment.newInstance("在线设备");
					case 1:
						return BokaiwulianRecyclerViewMaterialFragment.newInstance("离线设备");
					case 2:
						return BokaiwulianRecyclerViewMaterialFragment.newInstance("异常设备");
					default:
						return null;
				}
			}

			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				switch (position % 3) {
					case 0:
						return getResources().getString(R.string.layout_device_online) + "(" + mOnline + ")";
					case 1:
						return getResources().getString(R.string.layout_device_offline) + "(" + moffline + ")";
					case 2:
						return getResources().getString(R.string.layout_device_error) + "(" + mAbnormal + ")";
				}
				return "";
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Starting a new instance and finishing this one makes onCreate run again, so the counts and
	 * pages are rebuilt from the device data just stored.
	 */
	private void enterHome() {
		// 重新打开本界面以刷新设备列表
		Intent intent = new Intent(getApplicationContext(), BokaiwulianMainMaterialActivity.class);
		startActivity(intent);

		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//取消监听广播
		unregisterReceiver(mReceiver);
	}

	public class SDKReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
		}
	}

	/**
	 * Inflates the menu and sets up the search view. The search view is kept in a field because
	 * mHandler clears its focus after a search.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main_menu_layout, menu);

		// 设置视图
		MenuItem searchItem = menu.findItem(R.id.action_search);

		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setQueryHint(getResources().getString(R.string.show_search_placeholder));
		// Returning true consumes the close event, so SearchView skips its default close handling
		// and only the toast runs.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {

				ToastUtil.show(BokaiwulianMainMaterialActivity.this, "关闭啦~", Toast.LENGTH_SHORT);
				return true;
			}
		});

		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

			// Collapsing the search rebuilds the unfiltered pager. The all-zero check and login
			// redirect repeat the ones in onCreate, and the pager is still rebuilt after the
			// redirect.
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {

				//在此刷新数据界面
				int online = StringUtils.getDeviceNumByStatus(BokaiwulianMainMaterialActivity.this, "在线设备");
				int offline = StringUtils.getDeviceNumByStatus(BokaiwulianMainMaterialActivity.this, "离线设备");
				int abnormal = StringUtils.getDeviceNumByStatus(BokaiwulianMainMaterialActivity.this, "异常设备");

				if (online == 0 && offline == 0 && abnormal == 0) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.show_net_error), Toast.LENGTH_SHORT).show();
					Intent login = new Intent(BokaiwulianMainMaterialActivity.this, NewLoginActivity.class);
					// 删除保存的用户信息
					PrefUtils.setString(BokaiwulianMainMaterialActivity.this, "bokaiyun", "userBokaiyun", "");
					GlobalContants.deviceJSON = "";
					GlobalContants.user = null;
					startActivity(login);
				}

				initViemPage(online, offline, abnormal);
				mViewPager.getViewPager().setOffscreenPageLimit(mViewPager.getViewPager().getAdapter().getCount());
				mViewPager.getPagerTitleStrip().setViewPager(mViewPager.getViewPager());
				return true;
			}
		});

		// Submit shows the dialog and stores the query in key, then posts the message. The handler
		// runs on a later pass of the main loop, so the dialog appears before the adapter is
		// swapped.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				showProgressDialog(getResources().getString(R.string.show_searching));
				Message message = Message.obtain();
				message.what = CODE_ENTER_SEACHER;

				// 获取关键词
				key = query;
				mHandler.sendMessage(message);
				// Returning false leaves SearchView free to carry out its default submit action as
				// well.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// 编辑文字时响应
				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Builds a new spinner dialog on each call and overwrites the field, so callers must cancel
	 * through progressDialog before calling this again. A touch outside the dialog does not close
	 * it.
	 */
	private void showProgressDialog(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}

	@Event(R.id.location)
	private void onCilcLeftBg(View view) {
	}

}

/*
 * Hosts a sliding-menu screen: onCreate sets the main and behind layouts, reads the "deviceName"
 * extra, then initFragment puts a LeftMenuFragment and a ContentFragment built from that name into
 * their containers under fixed tags. getContentFragment finds the content fragment again by its
 * tag. loginPage and indexPage each start another screen and finish this one.
 */
package net.evmebex.bokaiyun;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import net.evmebex.bokaiyun.activity.MainMaterialActivity;
import net.evmebex.bokaiyun.fragment.ContentFragment;
import net.evmebex.bokaiyun.fragment.LeftMenuFragment;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.util.PrefUtils;

public class IndexActivity extends SlidingFragmentActivity {

	private static final String FRAGMENT_LEFT_MENU = "fragment_left_menu";
	private static final String FRAGMENT_CONTENT = "fragment_content";
	private String deviceName;
	private Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 1.设置主页面
		setContentView(R.layout.activity_index);
		// 2.设置侧边栏布局
		setBehindContentView(R.layout.left_menu);
		// deviceName must be read before initFragment, because ContentFragment.newInstance
		// receives it; it is null when the intent has no such extra.
		intent= getIntent();
		deviceName= intent.getStringExtra("deviceName");
		// 3.初始化fragment
		initFragment();
	}

	private void initFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		SlidingMenu slidingMenu = getSlidingMenu();
		// TOUCHMODE_NONE stops swipes over the content area from opening the menu.
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

		ft.replace(R.id.fl_left_menu, new LeftMenuFragment(),FRAGMENT_LEFT_MENU);
		ft.replace(R.id.fl_content, ContentFragment.newInstance(deviceName), FRAGMENT_CONTENT);
		ft.commit();

	}

	public ContentFragment getContentFragment () {

		FragmentManager fm = getSupportFragmentManager();
		// Returns null if the commit from initFragment has not run yet or no fragment holds this
		// tag.
		return (ContentFragment) fm.findFragmentByTag(FRAGMENT_CONTENT);
	}

	//跳转到登录页面
	public void loginPage(){
	    Intent intent = new Intent(this, LoginActivity.class);
		// Clears the saved user and the in-memory session before leaving, so LoginActivity starts
		// with no stored login.
		PrefUtils.setString(this, "bokaiyun", "userBokaiyun", "");
		GlobalContants.deviceJSON = "";
		GlobalContants.user = null;
	    this.startActivity(intent);
	    this.finish();
    }

	//跳转到首页面
	public void indexPage(){
		Intent intent = new Intent(this, MainMaterialActivity.class);
		this.startActivity(intent);
		this.finish();
	}

}

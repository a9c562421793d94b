/*
 * Tests the home screen shown for server type bokaiyun, using the login, start, tab, row, tap and
 * preference helpers of HomeScreenCase. home() logs in, repeats the userInfo POST the start screen
 * makes, copies its company fields into GlobalContants, then starts MainMaterialActivity directly.
 * The tests check the tab counts and rows, search, the update button, the client function page,
 * logout and push binding, mostly through the next started intent, the latest toast and saved
 * preferences.
 */
package net.evmebex.bokaiyun.activity;

import android.content.Intent;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;

import net.evmebex.bokaiyun.HomeScreenCase;
import net.evmebex.bokaiyun.MainActivity;
import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.base.BuildConfig;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.util.StringUtils;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The "bokaiyun" home screen, as MainActivity starts it for server type bokaiyun after lisi's login. */
public class MainMaterialActivityTest extends HomeScreenCase {

    /**
     * The activity is started directly here rather than through MainActivity, so the globals
     * MainActivity.initInfo would set are filled from the same userInfo answer before it starts.
     */
    private MainMaterialActivity home() {
        login("lisi", "ls123456", "bokaiyun");
        // MainActivity.initInfo: the userInfo answer for the saved token
        JSONObject u = post(BuildConfig.APP_SERVER + "/api/app/userInfo?token=" + GlobalContants.token).getJSONObject("data");
        GlobalContants.companyAppkey = u.getString("companyAppkey");
        GlobalContants.companyName = u.getString("companyName");
        GlobalContants.mobile = u.getString("mobile");
        return start(MainMaterialActivity.class);
    }

    @Test
    public void tabsListTheDevicesAndARowOpensItsDevice() {
        MainMaterialActivity a = home();
        // Each tab label carries its device count; here the server's data gives one device in each
        // of the three tabs.
        assertEquals("在线(1) 离线(1) 异常(1)", tabs(a));
        List<String> online = rows(a, 0);
        assertEquals(1, online.size());
        for (String f : new String[]{"设备名称：YS-Compressor-01", "类型：空压机", "型号：AC-75", "序列号：SN-YS-0001", "在线"})
            assertTrue(online.get(0), online.get(0).contains(f));
        assertTrue(rows(a, 1).get(0).contains("设备名称：YS-Chiller-02") && rows(a, 1).get(0).contains("报警"));
        assertEquals(1, rows(a, 2).size());

        // Touching the only row of tab 2 must start DeviceActivity with that device's name as the
        // deviceName extra.
        touch(list(a, 2).getChildAt(0));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("YS-Chiller-02", i.getStringExtra("deviceName"));
    }

    @Test
    public void noDeviceDataShowsNetErrorAndOpensLogin() {
        // With noDevices(...), starting the home screen must toast the net error, start login and
        // leave deviceJSON empty.
        noDevices("远山示范工厂");
        MainMaterialActivity a = home();
        assertEquals(a.getString(R.string.show_net_error), toast());
        assertEquals(NewLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", GlobalContants.deviceJSON);
    }

    @Test
    public void searchNarrowsTheTabsAndClosingRestoresThem() {
        MainMaterialActivity a = home();
        // Lower-case search text still matches the serial SN-YS-0002, so the counts fall to 0, 1
        // and 1.
        search(a, "sn-ys-0002");
        assertEquals("在线(0) 离线(1) 异常(1)", tabs(a));
        assertEquals(0, rows(a, 0).size());
        assertTrue(rows(a, 1).get(0).contains("YS-Chiller-02"));

        // With null search text the count covers every device, so it is unaffected by the active
        // search.
        assertEquals(1, StringUtils.getDeviceNumByStatus(a, "在线设备", null));   // no search text: every device
        closeSearch(a);
        assertEquals("在线(1) 离线(1) 异常(1)", tabs(a));
        assertEquals(1, rows(a, 0).size());
    }

    @Test
    public void deviceUpdateReloadsTheListAndRebuildsTheTabs() {
        MainMaterialActivity a = home();
        // The server data is changed before the update; the new instance started from the update's
        // intent must show the device as offline.
        device("YS-Compressor-01").put("online", false);
        tap(a, R.id.device_update);
        Intent i = awaitStart();
        assertEquals(MainMaterialActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals("在线(0) 离线(2) 异常(1)", tabs(start(MainMaterialActivity.class, i)));
    }

    @Test
    public void deviceUpdateWithALostSessionSendsTheUserToLogin() {
        MainMaterialActivity a = home();
        // With a token the server does not know, the update must start login and show the account
        // error toast, and this screen is not finished.
        GlobalContants.token = "a-token-the-server-no-longer-knows";
        tap(a, R.id.device_update);
        assertEquals(NewLoginActivity.class.getName(), awaitStart().getComponent().getClassName());
        assertEquals(a.getString(R.string.bkwl_main_account_error), toast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void clientFunctionShowsItsNameAndOpensItsPage() {
        MainMaterialActivity a = home();
        tap(a, R.id.client_function);
        Intent i = awaitStart();
        assertEquals("设备报表", toast());
        assertEquals(ClientFunActivity.class.getName(), i.getComponent().getClassName());
        // The expected page address is the server base plus /fun with the current token.
        String url = server.base() + "/fun?token=" + GlobalContants.token;
        ClientFunActivity page = start(ClientFunActivity.class, i);
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.client_fun_webview)).getLastLoadedUrl());
    }

    @Test
    public void aboutOpensTheAboutScreen() {
        MainMaterialActivity a = home();
        tap(a, R.id.about);
        assertEquals(NewAboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutClearsTheSavedLoginTurnsPushOffAndGoesToTheStart() {
        MainMaterialActivity a = home();
        tap(a, R.id.login_out);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // After logout the token preference holds "nono" and every key under targetUrl is blank.
        assertEquals("nono", pref("bokaiyun", "bokaiyun_tocken"));
        for (String k : new String[]{"token", "loginType", "password", "username", "expireTime"}) assertEquals(k, "", pref("targetUrl", k));
        assertEquals("", GlobalContants.deviceJSON);
        assertEquals("off", pushChannel());
    }

    @Test
    public void startBindsTheAccountAndCompanyAppkeyForPush() {
        home();
        // home() alone must bind push: the account and a tag are checked against what the test
        // expects for this login.
        assertEquals("13800000002", push().getAccount());
        assertTrue(push().getTags().contains("yuanshan_demo"));
    }
}

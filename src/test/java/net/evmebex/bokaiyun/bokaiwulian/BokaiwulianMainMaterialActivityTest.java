/*
 * Tests the gateway home screen using HomeScreenCase helpers. home logs zhangsan in for the
 * bokaiwulian server type and starts the activity. The activity reads GlobalContants.deviceJSON
 * into three tabs of online, offline and abnormal devices. tabs, rows and list read the tab
 * titles, card texts and lists. search and closeSearch narrow and restore the tabs. Some tests
 * rewrite deviceJSON between login and start to feed edge cases. Others cover the drawer, reload,
 * map, client function, logout and push binding.
 */
package net.evmebex.bokaiyun.bokaiwulian;

import android.content.Intent;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import net.evmebex.bokaiyun.HomeScreenCase;
import net.evmebex.bokaiyun.MainActivity;
import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.activity.ClientFunActivity;
import net.evmebex.bokaiyun.activity.DeviceActivity;
import net.evmebex.bokaiyun.activity.NewLoginActivity;
import net.evmebex.bokaiyun.base.BuildConfig;
import net.evmebex.bokaiyun.global.GlobalContants;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The gateway ("bokaiwulian") home screen, as NewLoginActivity starts it after a login of zhangsan. */
public class BokaiwulianMainMaterialActivityTest extends HomeScreenCase {

    private BokaiwulianMainMaterialActivity home() {
        login("zhangsan", "zs123456", "bokaiwulian");
        return start(BokaiwulianMainMaterialActivity.class);
    }

    @Test
    public void tabsListTheDevicesAndARowOpensItsDevice() {
        BokaiwulianMainMaterialActivity a = home();
        // Three devices fill four tab slots: XH-Pump-02 is online with an alarm, so it is counted
        // both online and abnormal.
        assertEquals("在线(2) 离线(1) 异常(1)", tabs(a));
        List<String> online = rows(a, 0);
        assertEquals(2, online.size());
        for (String f : new String[]{"设备名称：XH-Boiler-01", "描述：一号锅炉", "类型：锅炉", "型号：BL-200", "序列号：SN-XH-0001", "在线"})
            assertTrue(online.get(0), online.get(0).contains(f));
        assertTrue(online.get(1).contains("设备名称：XH-Pump-02") && online.get(1).contains("报警"));
        assertEquals(1, rows(a, 1).size());
        assertTrue(rows(a, 1).get(0).contains("设备名称：XH-Fan-03") && rows(a, 1).get(0).contains("离线"));
        assertTrue(rows(a, 2).get(0).contains("设备名称：XH-Pump-02"));

        // Touching the first offline row starts DeviceActivity with that row's device name,
        // XH-Fan-03.
        touch(list(a, 1).getChildAt(0));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("XH-Fan-03", i.getStringExtra("deviceName"));
    }

    @Test
    public void noDeviceDataShowsNetErrorAndEndsOnTheLoginScreen() {
        noDevices("星河测试科技");
        BokaiwulianMainMaterialActivity a = home();
        assertEquals(a.getString(R.string.show_net_error), toast());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NewLoginActivity.class.getName(), next.getComponent().getClassName());
        // With no devices, deviceJSON stays an empty string, every tab count is zero, and the
        // login screen is started.
        assertEquals("", GlobalContants.deviceJSON);
        assertEquals("在线(0) 离线(0) 异常(0)", tabs(a));
        start(NewLoginActivity.class, next);
        // Starting the queued login screen must itself start nothing further.
        assertNull(shadowOf(app).getNextStartedActivity()); // it ends there: no log-in again, no second empty home

        // Searching the empty list and then closing the search starts the login screen again.
        search(a, "pump");
        closeSearch(a); // closing the search runs the same branch
        assertEquals(NewLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchNarrowsTheTabsAndClosingRestoresThem() {
        BokaiwulianMainMaterialActivity a = home();
        search(a, "pump");
        assertEquals("在线(1) 离线(0) 异常(1)", tabs(a));
        assertEquals(0, rows(a, 1).size());
        assertTrue(rows(a, 2).get(0).contains("XH-Pump-02"));
        // Position 0 of the narrowed online list is the pump, not the boiler that held it before.
        // Its device name must therefore come from the filtered list.
        touch(list(a, 0).getChildAt(0)); // the row of the narrowed list opens its own device
        assertEquals("XH-Pump-02", shadowOf(app).getNextStartedActivity().getStringExtra("deviceName"));

        closeSearch(a);
        assertEquals("在线(2) 离线(1) 异常(1)", tabs(a));
        assertEquals(2, rows(a, 0).size());
    }

    @Test
    public void aDeviceWithoutStatusIsAbnormal_aRowReusedForItShowsNoSerialOfAnother() {
        login("zhangsan", "zs123456", "bokaiwulian");
        JSONArray l = JSON.parseArray(GlobalContants.deviceJSON);
        // fluentRemove returns the object, so both keys drop in one chain. Index 2 is XH-Fan-03 in
        // the server's order.
        l.getJSONObject(2).fluentRemove("deviceStatus").remove("deviceSerialNumber");   // XH-Fan-03
        GlobalContants.deviceJSON = l.toJSONString();
        BokaiwulianMainMaterialActivity a = start(BokaiwulianMainMaterialActivity.class);
        // A device without deviceStatus counts as abnormal, not offline: abnormal goes from 1 to 2
        // and offline from 1 to 0.
        assertEquals("在线(2) 离线(0) 异常(2)", tabs(a));
        RecyclerView rv = list(a, 2);
        ((RecyclerView.Adapter) rv.getAdapter()).onBindViewHolder(rv.findViewHolderForAdapterPosition(0), 1);   // XH-Pump-02's row now shows XH-Fan-03
        // The rebind above draws the fan, which has no serial number, into the holder that showed
        // the pump. The serial label must fall back to its bare prefix instead of keeping the
        // pump's serial.
        assertEquals("序列号：", ((TextView) rv.getChildAt(0).findViewById(R.id.bokaiwulian_card_device_serialNumber)).getText().toString());
        search(a, "fan");
        // Search finds the statusless fan only under abnormal.
        assertEquals("在线(0) 离线(0) 异常(1)", tabs(a));
    }

    @Test
    public void drawerShowsTheCompanyName() {
        BokaiwulianMainMaterialActivity a = home();
        assertTrue(drawer(a).isDrawerOpen(Gravity.START));
        assertEquals("星河测试科技", ((TextView) a.findViewById(R.id.company_name)).getText().toString());
    }

    @Test
    public void deviceUpdateReloadsTheListAndRebuildsTheTabs() {
        BokaiwulianMainMaterialActivity a = home();
        // Edits the server's data, so the reload fetches the fan as online.
        device("XH-Fan-03").put("online", true);
        tap(a, R.id.device_update);
        // Reload starts a fresh instance of this activity and finishes the current one; the new
        // counts are read on the new instance.
        Intent i = awaitStart();
        assertEquals(BokaiwulianMainMaterialActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.bkwl_main_update_success), toast());
        assertEquals("在线(3) 离线(0) 异常(1)", tabs(start(BokaiwulianMainMaterialActivity.class, i)));
    }

    @Test
    @Config(qualifiers = "+zh-rCN")
    public void deviceMapOpensTheTiandituMapInChinese() {
        BokaiwulianMainMaterialActivity a = home();
        tap(a, R.id.device_local);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(BokaiwulianTiandituActivity.class.getName(), i.getComponent().getClassName());
        // Under the zh-rCN locale the map receives the Language extra "CN".
        assertEquals("CN", i.getStringExtra("Language"));
    }

    @Test
    public void clientFunctionShowsItsNameAndOpensItsPage() {
        BokaiwulianMainMaterialActivity a = home();
        tap(a, R.id.client_function);
        Intent i = awaitStart();
        assertEquals("设备报表", toast());
        assertEquals(ClientFunActivity.class.getName(), i.getComponent().getClassName());
        // The client-function URL is the server base plus /fun with the login token. The same URL
        // reaches the WebView of the started page.
        String url = server.base() + "/fun?token=" + GlobalContants.token;
        assertEquals(url, i.getStringExtra("url"));
        ClientFunActivity page = start(ClientFunActivity.class, i);
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.client_fun_webview)).getLastLoadedUrl());
    }

    @Test
    public void logOutClearsTheSavedLoginTurnsPushOffAndGoesToTheStart() {
        BokaiwulianMainMaterialActivity a = home();
        tap(a, R.id.login_out);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Logout writes "nono" to the saved token and mobile, empties the targetUrl token and
        // password, clears deviceJSON and turns push off.
        assertEquals("nono", pref("bokaiyun", "bokaiyun_tocken"));
        assertEquals("nono", pref("bokaiyun", "user_mobile"));
        assertEquals("", pref("targetUrl", "token"));
        assertEquals("", pref("targetUrl", "password")); // or the next start logs in again once the token expires
        assertEquals("", GlobalContants.deviceJSON);
        assertEquals("off", pushChannel());
    }

    @Test
    public void startBindsTheAccountAndCompanyNameForPush() {
        home();
        assertEquals("13800000001", push().getAccount());
        assertTrue(push().getTags().contains("星河测试科技"));
    }

    @Test
    public void aTrialUserIsNeitherBoundForPushNorTurnedOffAtLogOut() {
        // Push is turned on first, so the final check can show that a trial logout leaves it on.
        push().turnOnPushChannel(NOOP);
        // The trial endpoint's data supplies the token, company name and mobile that the screen
        // reads from GlobalContants.
        JSONObject d = post(BuildConfig.BOKAIWULIAN_APP_SERVER + "/api/v1/app/tryout?appkey=APP_KEY_PLACEHOLDER").getJSONObject("data");
        GlobalContants.token = d.getString("token"); // what NewLoginActivity's trial leaves behind
        GlobalContants.isTryUse = true;
        GlobalContants.companyName = d.getString("companyName");
        GlobalContants.mobile = d.getString("mobile");
        app.getSharedPreferences("bokaiyun", 0).edit().putString("server_type", "bokaiwulian").commit();
        // Fetched before start, since the screen reads its device list from GlobalContants.
        queryDevice();
        BokaiwulianMainMaterialActivity a = start(BokaiwulianMainMaterialActivity.class);
        assertEquals("在线(1) 离线(1) 异常(1)", tabs(a));
        // Neither the trial's account nor its company name may be bound for push.
        assertNotEquals("13800000000", push().getAccount());
        assertFalse(push().getTags().contains("试用体验公司"));
        tap(a, R.id.login_out);
        assertEquals("on", pushChannel());
    }
}

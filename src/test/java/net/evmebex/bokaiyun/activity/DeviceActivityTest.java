/*
 * Drives DeviceActivity under Robolectric against the HTTP server that ServerCase starts, checking
 * which page addresses its WebViews load and how the pager tabs, pull-to-refresh, back button,
 * back key and JavaScript alerts behave. Each test goes through open(), which logs in over HTTP,
 * stores the token and preferences the activity reads, and builds the activity from the intent its
 * own actionStart produces. The PageWebView shadow records every loadUrl and answers getTitle by
 * fetching the loaded page, so rules that depend on the page title can be exercised. shown() finds
 * the WebView of the current pager item, and every action is followed by run() or idle(), which
 * step the main looper and the clock together.
 */
package net.evmebex.bokaiyun.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.ServerCase;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.thingWorxClass.User;
import net.evmebex.bokaiyun.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The device screen against the app-server stand-in. */
@Config(qualifiers = "zh-rCN", shadows = DeviceActivityTest.PageWebView.class)
public class DeviceActivityTest extends ServerCase {

    /** Robolectric's WebView, plus what a real one gives: every address loaded, and the title of the page it shows (from the stand-in). */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * One shadow exists per WebView, so loads(w) counts the loads of that WebView alone; tests
         * compare its size before and after an action to tell whether a reload happened.
         */
        final List<String> loads = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            // Recorded before delegating, so this list and getLastLoadedUrl agree after every
            // load.
            loads.add(url);
            super.loadUrl(url, headers);
        }

        @Implementation
        protected String getTitle() {
            // Each call makes a real request for the current address and takes the first title,
            // matched non-greedily; a page with no title gives null.
            Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(fetch(getUrl()));
            return m.find() ? m.group(1) : null;
        }
    }

    private String token;
    private ActivityController<DeviceActivity> controller;

    @Before
    public void clearTitle() {
        // currentTitle is static and outlives a test, so a title left by one test could otherwise
        // change what back or pull do in the next.
        DeviceActivity.currentTitle = null;
    }

    // ---- jobs

    @Test
    public void showsNameAndRealTimePageWhichPullLoadsAgain() {
        DeviceActivity a = open("zhangsan", "zs123456", "bokaiwulian", "XH-Boiler-01");
        assertEquals("设备名称：XH-Boiler-01   ", ((TextView) a.findViewById(R.id.content_test_title)).getText().toString());
        WebView w = shown(a);
        // The expected address is the gateway base, the page path, the device name and the token
        // open() received.
        String url = server.base() + "/gateway/page/v1/app/realTimeInfo?deviceName=XH-Boiler-01&token=" + token;
        assertEquals(url, shadowOf(w).getLastLoadedUrl());
        assertEquals("数据监控", w.getTitle());
        // The count is taken after setup, so the pull must add exactly one load, and it must be of
        // the same address.
        int n = loads(w).size();
        pull(a);
        assertEquals(n + 1, loads(w).size());
        assertEquals(url, shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void tabsShowControlHistoryAndAlarmPages() {
        DeviceActivity a = open("zhangsan", "zs123456", "bokaiwulian", "XH-Pump-02");
        String q = "?deviceName=XH-Pump-02&token=" + token, gw = server.base() + "/gateway/page/v1/app/";
        // tabs, pages and titles are parallel arrays: index i pairs a tab button with its page
        // path and its title.
        int[] tabs = {R.id.rb_device_contoral, R.id.rb_device_history, R.id.rb_device_alert};
        String[] pages = {"control", "history", "alarm"}, titles = {"设备控制", "历史记录", "报警信息"};
        WebView first = shown(a);
        for (int i = 0; i < 3; i++) {
            click(a, tabs[i]);
            WebView w = shown(a);
            assertEquals(gw + pages[i] + q, shadowOf(w).getLastLoadedUrl());
            assertEquals(titles[i], w.getTitle());
        }
        // Going back to the first tab must show the very same WebView (assertSame), loaded once
        // more with the real-time address.
        int n = loads(first).size();
        click(a, R.id.rb_device_home);
        assertSame(first, shown(a));
        assertEquals(n + 1, loads(first).size());
        assertEquals(gw + "realTimeInfo" + q, shadowOf(first).getLastLoadedUrl());
    }

    @Test
    public void accountAlertLogsOutAndOtherAlertsWaitForOk() {
        // A negative token lifetime makes the server treat the session as expired, so the loaded
        // page alerts an account message; the first alert uses unrelated text.
        server.data().put("tokenMinutes", -1);   // the session has run out
        DeviceActivity a = open("zhangsan", "zs123456", "bokaiwulian", "XH-Boiler-01");
        WebView w = shown(a);
        boolean[] ok = alert(w, "温度过高");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("温度过高", shadowOf(d).getMessage());
        // An ordinary alert stays unconfirmed until the dialog's OK button is clicked, and the
        // activity keeps running after it.
        assertFalse(ok[0]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ok[0]);
        assertFalse(a.isFinishing());

        // The page's own account alert is confirmed with no dialog click, shows the expiry toast
        // and logs out.
        ok = alert(w, pageAlert(w));
        assertTrue(ok[0]);
        assertEquals("账号已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertLoggedOut(a);
    }

    @Test
    public void backStepsBackOnDataMonitorPageAndClosesElsewhere() {
        DeviceActivity a = open("zhangsan", "zs123456", "bokaiwulian", "XH-Boiler-01");
        WebView w = shown(a);
        // finished() pushes the first entry into history; follow() adds a second page with the
        // same title for another device, so there is somewhere to go back to.
        finished(w);
        follow(w, shadowOf(w).getLastLoadedUrl().replace("XH-Boiler-01", "XH-Pump-02"));   // to the data page of another device
        back(a);
        // On the data page the back button calls goBack once; on the control tab it finishes the
        // activity, and the goBack count stays at 1.
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(a.isFinishing());

        click(a, R.id.rb_device_contoral);
        back(a);
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test
    public void returningReplacesTheWebViewAndATabLoadsOnce_aFailedImageKeepsTheControlPage() {
        DeviceActivity a = open("zhangsan", "zs123456", "bokaiwulian", "XH-Boiler-01");
        WebView first = shown(a);
        // A full pause-to-resume cycle; run() then lets the work posted by the restart finish,
        // after which the first WebView must be destroyed and replaced.
        controller.pause().stop().restart().resume();   // to the background and back
        run(2000);
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertNotSame(first, shown(a));
        click(a, R.id.rb_device_history);
        // A parent with more than one child would mean the history page was added again on the
        // second start.
        assertEquals(1, ((ViewGroup) shown(a).getParent()).getChildCount());   // one history page, not one per start

        click(a, R.id.rb_device_contoral);
        WebView c = shown(a);
        // isForMainFrame is false, so this reports a failed sub-resource; the control page's
        // WebView must be neither destroyed nor replaced.
        shadowOf(c).getWebViewClient().onReceivedError(c, new WebResourceRequest() {   // an image of the page fails
            public Uri getUrl() { return Uri.parse(server.base() + "/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, null);
        assertFalse(shadowOf(c).wasDestroyCalled());
        assertSame(c, shown(a));
    }

    // ---- rules the jobs rest on

    @Test
    public void pagerAlertsReloadControlOnPropertyTextAndLogOutOnAccountText() {
        DeviceActivity a = open("zhangsan", "zs123456", "bokaiwulian", "XH-Boiler-01");
        click(a, R.id.rb_device_contoral);
        WebView c = shown(a);
        String control = shadowOf(c).getLastLoadedUrl();
        // The page navigates to its own address with property parameters; after the property alert
        // is confirmed, the last load must be the plain control address again.
        shadowOf(c).getWebViewClient().shouldOverrideUrlLoading(c, control + "&properties=heater&value=true");
        boolean[] ok = alert(c, "属性：");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ok[0]);
        assertEquals(control, shadowOf(c).getLastLoadedUrl());

        click(a, R.id.rb_device_history);
        WebView h = shown(a);
        // On the history tab the same alert text is confirmed without any reload and without
        // leaving the screen.
        int n = loads(h).size();
        ok = alert(h, "属性：");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ok[0]);
        assertEquals(n, loads(h).size());
        assertFalse(a.isFinishing());

        click(a, R.id.rb_device_alert);
        // On the alarm tab an account-error text logs out.
        ok = alert(shown(a), "账号信息错误，请重新登录");
        assertTrue(ok[0]);
        assertLoggedOut(a);
    }

    @Test
    @Config(qualifiers = "en")
    public void bokaiyunServerAndEnglishPickTheirPageAddresses() {
        DeviceActivity a = open("lisi", "ls123456", "bokaiyun", "YS-Compressor-01");
        String q = "?deviceName=YS-Compressor-01&token=" + token, api = server.base() + "/bokaiyun-api/page/app/";
        assertEquals(api + "realTimeInfoEn" + q, shadowOf(shown(a)).getLastLoadedUrl());
        assertEquals("数据监控", shown(a).getTitle());
        click(a, R.id.rb_device_contoral);
        assertEquals(api + "controlEn" + q, shadowOf(shown(a)).getLastLoadedUrl());
    }

    @Test
    public void pullDoesNothingOnDataMonitorPageNorOffTheFirstTab() {
        DeviceActivity a = open("zhangsan", "zs123456", "bokaiwulian", "XH-Boiler-01");
        WebView w = shown(a);
        // finished() runs onPageFinished; after it a pull no longer reloads the data page, whereas
        // in the first test, with no onPageFinished, a pull reloads.
        finished(w);
        int n = loads(w).size();
        pull(a);
        assertEquals(n, loads(w).size());

        click(a, R.id.rb_device_alert);
        WebView s = shown(a);
        int m = loads(s).size();
        pull(a);
        // On the alarm tab a pull reloads neither the first WebView nor the one shown.
        assertEquals(n, loads(w).size());
        assertEquals(m, loads(s).size());
    }

    @Test
    public void backKeyStepsBackOnlyOnDataMonitorPage() {
        DeviceActivity a = open("zhangsan", "zs123456", "bokaiwulian", "XH-Boiler-01");
        WebView w = shown(a);
        String home = shadowOf(w).getLastLoadedUrl();
        finished(w);
        follow(w, home.replace("XH-Boiler-01", "XH-Pump-02"));
        backKey(a);
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(a.isFinishing());

        // Once the history page is followed, the title is no longer the data-monitor one, so the
        // back key closes the screen without another goBack.
        follow(w, home.replace("realTimeInfo", "history"));   // a page with another title
        backKey(a);
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    // ---- helpers

    /** Logs in at the stand-in as the login screen does, then opens the device as its list row does. */
    private DeviceActivity open(String user, String password, String serverType, String device) {
        // A real GET to the gateway login endpoint; data.token is kept both for the global and for
        // building expected addresses.
        token = JSON.parseObject(fetch(server.base() + "/gateway/api/v1/app/login?username=" + user + "&password=" + password
                + "&appkey=APP_KEY_PLACEHOLDER")).getJSONObject("data").getString("token");
        GlobalContants.token = token;
        // server_type in the bokaiyun preferences selects the server and page paths the activity
        // uses.
        PrefUtils.setString(app, "bokaiyun", "server_type", serverType);
        PrefUtils.setString(app, "bokaiyun", "userBokaiyun", user);
        // Non-empty values, so assertLoggedOut can see them cleared.
        GlobalContants.deviceJSON = "[{}]";
        GlobalContants.user = new User();
        // The intent actionStart fires is taken back and used to build the controller, so the
        // activity gets exactly the extras actionStart puts in.
        DeviceActivity.actionStart(app, device);
        Intent i = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(DeviceActivity.class, i);
        DeviceActivity a = controller.setup().get();
        // run() rather than idle(), because the refresh header keeps reposting itself until its
        // animation time has passed.
        run(2000);   // past the refresh it starts
        return a;
    }

    private static String fetch(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // For status 400 and above the error stream is read, so the body of an error page is
            // still returned.
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Unchecked so that getTitle, a shadow method, can call fetch without declaring
            // IOException.
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the main looper through ms of clock time in 10 ms steps: the pull-down header's scroller posts itself until its time is up, so idle() would spin. */
    private static void run(long ms) {
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        // Each 10 ms step runs at most 50 pending tasks, which bounds tasks that repost
        // themselves; run(2000) takes 201 steps.
        for (long t = 0; t <= ms; t += 10) {
            for (int i = 0; i < 50 && !l.isIdle(); i++) l.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        }
    }

    private static void idle() {
        // 100 ms of clock time, i.e. 11 steps.
        run(100);
    }

    private static void click(DeviceActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** The back button; xUtils drops a click on it within 300 ms (real time) of the one before. */
    private static void back(DeviceActivity a) {
        try {
            // The xUtils check uses real time, not the shadow clock, so only a real 350 ms sleep
            // clears the 300 ms window.
            Thread.sleep(350);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        click(a, R.id.action_back);
    }

    private static List<String> loads(WebView w) {
        // Shadow.extract yields a PageWebView because the class's @Config registers it as the
        // WebView shadow.
        return ((PageWebView) Shadow.extract(w)).loads;
    }

    /** The WebView on the page the pager shows (the topmost one there). Page 0 is the screen's own WebView (Robolectric never sizes a WebView). */
    private static WebView shown(DeviceActivity a) {
        ViewPager pager = a.findViewById(R.id.vp_devcie_content);
        int item = pager.getCurrentItem();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View c = pager.getChildAt(i);
            // Page 0 is matched by being a WebView itself; any other page by its left edge, e.g.
            // item 2 with a 480 px pager width sits at 960.
            if (item == 0 ? c instanceof WebView : c.getLeft() == item * pager.getWidth()) return top(c);
        }
        throw new AssertionError("no page shown");
    }

    /**
     * Depth-first, keeping the last WebView found, so the child drawn last wins; null when the
     * subtree has none.
     */
    private static WebView top(View v) {
        if (v instanceof WebView) return (WebView) v;
        WebView w = null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView c = top(((ViewGroup) v).getChildAt(i));
            if (c != null) w = c;
        }
        return w;
    }

    /** The page finished loading: the WebView adds it to its history and tells its client. */
    private static void finished(WebView w) {
        String url = shadowOf(w).getLastLoadedUrl();
        // History is pushed before onPageFinished, so the client already sees the entry when it
        // reacts.
        shadowOf(w).pushEntryToHistory(url);
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
        idle();
    }

    /** The user taps a link to url on the page, and the linked page loads. */
    private static void follow(WebView w, String url) {
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
        finished(w);
    }

    /** The page calls alert(message); the returned flag turns true once the page is told it was confirmed. */
    private static boolean[] alert(WebView w, String message) {
        boolean[] ok = {false};
        // JsResult calls the receiver on confirm or cancel; a one-element array lets the lambda
        // change the flag the caller holds.
        shadowOf(w).getWebChromeClient().onJsAlert(w, shadowOf(w).getLastLoadedUrl(), message, new JsResult(r -> ok[0] = r.getResult()));
        idle();
        return ok;
    }

    /** The text the page the WebView shows alerts on loading. */
    private static String pageAlert(WebView w) {
        // Captures the quoted literal inside alert("…"), and JSON.parse turns it into the plain
        // text, escapes decoded.
        Matcher m = Pattern.compile("alert\\((\".*?\")\\)").matcher(fetch(shadowOf(w).getLastLoadedUrl()));
        assertTrue(m.find());
        return (String) JSON.parse(m.group(1));
    }

    /** A finger drags the screen's content down and lets go. */
    private static void pull(DeviceActivity a) {
        View f = a.findViewById(R.id.view_device_pager_ptr_frame);
        // All events share time t; the finger moves from y 50 to 600 in 55 moves of 10 px, then
        // lifts.
        long t = SystemClock.uptimeMillis();
        f.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 600; y += 10) f.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        f.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        run(2000);
    }

    private static void backKey(DeviceActivity a) {
        // Both down and up are sent, as a real key press delivers them.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private void assertLoggedOut(DeviceActivity a) {
        // Logging out must start the login screen, blank the saved user, clear deviceJSON and
        // user, and finish this screen.
        assertEquals(NewLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", a.getSharedPreferences("bokaiyun", 0).getString("userBokaiyun", null));
        assertEquals("", GlobalContants.deviceJSON);
        assertNull(GlobalContants.user);
        assertTrue(a.isFinishing());
    }
}

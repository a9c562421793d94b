package net.evmebex.bokaiyun;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.github.florent37.materialviewpager.MaterialViewPager;

import net.evmebex.bokaiyun.base.BuildConfig;
import net.evmebex.bokaiyun.base.MyApplication;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.util.StringUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the two home-screen tests: what a login leaves behind, the screen's tabs, rows, search and drawer.
 * A common phone screen: on Robolectric's default 320x470 mdpi the English drawer's last row gets no height.
 */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public abstract class HomeScreenCase extends ServerCase {

    /**
     * What a password login leaves behind (NewLoginActivity: globals, "bokaiyun" and "targetUrl" prefs, with the
     * given server type), MainActivity's initSdk with the push channel on, and the answer of the app's own queryDevice URL.
     */
    protected void login(String user, String password, String serverType) {
        JSONObject d = post(BuildConfig.BOKAIWULIAN_APP_SERVER + "/api/v1/app/login?username=" + user + "&password=" + password + "&appkey=APP_KEY_PLACEHOLDER").getJSONObject("data");
        GlobalContants.companyAppkey = "";
        GlobalContants.token = d.getString("token");
        GlobalContants.companyName = d.getString("companyName");
        GlobalContants.mobile = d.getString("mobile");
        GlobalContants.userName = d.getString("userName");
        GlobalContants.serverurl = server.base();
        GlobalContants.isTryUse = false;
        app.getSharedPreferences("bokaiyun", 0).edit().putString("bokaiyun_tocken", GlobalContants.token)
                .putString("bokaiyun_expireTime", d.getString("expireTime")).putString("server_type", serverType).commit();
        app.getSharedPreferences("targetUrl", 0).edit().putString("serverurl", server.base()).putString("loginType", "1")
                .putString("token", GlobalContants.token).putString("password", password).putString("username", user)
                .putString("expireTime", d.getString("expireTime")).commit();
        push().turnOnPushChannel(NOOP);
        queryDevice();
    }

    protected void queryDevice() {
        GlobalContants.deviceJSON = post(StringUtils.getServe(app) + StringUtils.getQueryDevice(app) + "?token=" + GlobalContants.token).getJSONArray("data").toJSONString();
    }

    /** A device of the stand-in's data, to change it on the server side. */
    protected JSONObject device(String name) {
        for (Object d : server.data().getJSONArray("devices")) if (name.equals(((JSONObject) d).getString("name"))) return (JSONObject) d;
        throw new AssertionError(name);
    }

    /** Removes a company's devices on the server side. */
    protected void noDevices(String company) {
        server.data().getJSONArray("devices").removeIf(d -> company.equals(((JSONObject) d).getString("company")));
    }

    /** Waits for the screen to start another activity and gives its intent. */
    protected Intent awaitStart() {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    protected static String pref(String file, String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(file, 0).getString(key, null);
    }

    /** The push service as MainActivity leaves it (initSdk after the privacy consent). */
    protected CloudPushService push() {
        MyApplication.getIntance().initSdk();
        return PushServiceFactory.getCloudPushService();
    }

    protected static final CommonCallback NOOP = new CommonCallback() {
        public void onSuccess(String s) { }
        public void onFailed(String c, String m) { }
    };

    protected String pushChannel() {
        final String[] status = new String[1];
        push().checkPushChannelStatus(new CommonCallback() {
            public void onSuccess(String s) { status[0] = s; }
            public void onFailed(String c, String m) { status[0] = m; }
        });
        waitFor(() -> status[0] != null);
        return status[0];
    }

    /** Starts the screen as MainActivity/NewLoginActivity do (a plain intent) and lets it settle. */
    protected <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app, cls));
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return a;
    }

    protected static ViewPager pager(Activity a) {
        return ((MaterialViewPager) a.findViewById(R.id.materialViewPager)).getViewPager();
    }

    /** The titles the tab strip shows. */
    protected static String tabs(Activity a) {
        ViewGroup strip = (ViewGroup) ((MaterialViewPager) a.findViewById(R.id.materialViewPager)).getPagerTitleStrip().getChildAt(0);
        List<String> t = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) t.add(((TextView) strip.getChildAt(i)).getText().toString());
        return String.join(" ", t);
    }

    /** The list of tab i (tapping its title first). */
    protected static RecyclerView list(Activity a, int i) {
        ViewGroup strip = (ViewGroup) ((MaterialViewPager) a.findViewById(R.id.materialViewPager)).getPagerTitleStrip().getChildAt(0);
        strip.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewPager vp = pager(a);
        assertEquals(i, vp.getCurrentItem());
        Fragment f = (Fragment) vp.getAdapter().instantiateItem(vp, i);
        return f.getView().findViewById(R.id.recyclerView);
    }

    /** The texts of every row of tab i, one line per row. */
    protected static List<String> rows(Activity a, int i) {
        RecyclerView rv = list(a, i);
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < rv.getChildCount(); r++) rows.add(texts(rv.getChildAt(r)).trim());
        assertEquals(rv.getAdapter().getItemCount(), rows.size());
        return rows;
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Types the query into the toolbar's search and submits it. */
    protected static void search(Activity a, String query) {
        Toolbar bar = ((MaterialViewPager) a.findViewById(R.id.materialViewPager)).getToolbar();
        bar.getMenu().findItem(R.id.action_search).expandActionView();
        SearchView sv = (SearchView) bar.getMenu().findItem(R.id.action_search).getActionView();
        sv.setQuery(query, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected static void closeSearch(Activity a) {
        ((MaterialViewPager) a.findViewById(R.id.materialViewPager)).getToolbar().collapseActionView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens the drawer with the toolbar's menu button. */
    protected static DrawerLayout drawer(Activity a) {
        Toolbar bar = ((MaterialViewPager) a.findViewById(R.id.materialViewPager)).getToolbar();
        for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        DrawerLayout d = a.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 50; i++) { // the frames that run the slide-in
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            d.computeScroll();
        }
        return d;
    }

    /** Opens the drawer and taps one of its rows. */
    protected static void tap(Activity a, int itemId) {
        drawer(a);
        touch(a.findViewById(itemId));
    }

    /** A finger's tap in the middle of the view. */
    protected static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}

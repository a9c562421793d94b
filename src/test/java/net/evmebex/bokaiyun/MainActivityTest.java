/*
 * Robolectric tests of the launch screen. They cover the first start with the privacy dialog and
 * the guide, and a start with no saved login. They also cover a start with a saved password login,
 * whose token is checked, renewed when expired and followed by an ad countdown before the home
 * screen. saveLogin writes what a login leaves in the bokaiyun and targetUrl prefs using a
 * server-issued token, then clears the globals so each test can see the screen fill them again.
 * launch starts MainActivity with the launcher intent, and started waits for the next start and
 * checks its class.
 */
package net.evmebex.bokaiyun;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import net.evmebex.bokaiyun.activity.NewLoginActivity;
import net.evmebex.bokaiyun.bokaiwulian.BokaiwulianMainMaterialActivity;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends ServerCase {

    @Test
    public void firstStartPrivacyLinksAgreeInitsSdkGuideThenNoDialog() throws Exception {
        // The push service's private initialized flag is reset by reflection, so agreeing can be
        // seen setting it again.
        Field init = CloudPushService.class.getDeclaredField("initialized");
        init.setAccessible(true);
        init.set(PushServiceFactory.getCloudPushService(), false);
        ActivityController<MainActivity> main = launch();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        TextView content = d.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Each link's text and the URL it must open, in span order.
        String[][] want = {{"《用户服务协议》", app.getString(R.string.url_user_privacy_agreement)},
                {"《隐私协议》", app.getString(R.string.url_user_privacy_agreement2)}};
        assertEquals(2, links.length);
        for (int i = 0; i < 2; i++) {
            assertEquals(want[i][0], text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            links[i].onClick(content);
            // Clicking a span must start an ACTION_VIEW intent whose data is that link's URL.
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(want[i][1], view.getDataString());
        }
        // back from a link: the same dialog, no second one
        main.pause().stop().restart().start().resume();
        assertSame(d, ShadowDialog.getLatestDialog());

        d.findViewById(R.id.tv_agree).performClick();
        assertFalse(d.isShowing());
        // Agreeing initialises the push service, seen through the flag reset above.
        assertTrue((Boolean) init.get(PushServiceFactory.getCloudPushService()));
        Intent guide = started(GuideActivity.class);
        GuideActivity g = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        // Pressing start saves is_user_guide_showed, finishes the guide and starts MainActivity
        // again.
        g.findViewById(R.id.guide_start).performClick();
        assertTrue(PrefUtils.getBoolean(app, "is_user_guide_showed", false));
        assertTrue(g.isFinishing());
        Intent back = started(MainActivity.class);

        // With the guide flag saved, this second MainActivity shows no dialog and goes on to
        // NewLoginActivity.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class, back).setup();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        started(NewLoginActivity.class);
    }

    @Test
    public void cancelInPrivacyDialogClosesTheApp() {
        MainActivity main = start();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.tv_cancel).performClick();
        assertFalse(d.isShowing());
        assertTrue(main.isFinishing());
        // Cancelling closes the app before the guide, so the guide flag stays false.
        assertFalse(PrefUtils.getBoolean(app, "is_user_guide_showed", false));
    }

    @Test
    public void noSavedLoginGoesToLogin() throws Exception {
        PrefUtils.setBoolean(app, "is_user_guide_showed", true);
        // Pause through resume right after setup runs the start path again; the sleep and idle
        // then give a second start time to appear.
        launch().pause().stop().restart().start().resume();
        started(NewLoginActivity.class);
        // backgrounded while starting: one start, not two
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void savedLoginLoadsUserAndDevicesShowsAdCountdownSkipOpensHome() throws Exception {
        String token = saveLogin(false);
        MainActivity main;
        synchronized (server) { // holding the stand-in's lock delays its userInfo answer past the two seconds' wait, as a slow server would
            main = start();
            Thread.sleep(2500);
        }
        waitFor(() -> main.imageView.getVisibility() == View.VISIBLE);
        // The saved token, the company appkey and the device list must all reach the globals.
        assertEquals(token, GlobalContants.token);
        assertEquals("xinghe_test", GlobalContants.companyAppkey);
        assertTrue(GlobalContants.deviceJSON.contains("XH-Pump-02"));
        // the ad image from photoUrl replaces the small placeholder, cropped to the view
        waitFor(() -> ((BitmapDrawable) main.imageView.getDrawable()).getBitmap().getWidth() == main.imageView.getWidth());
        assertEquals(View.VISIBLE, main.layoutSkip.getVisibility());
        String skip = app.getString(R.string.main_count_down);
        // The countdown starts at 3 and drops by one for each second of main-looper time.
        assertEquals(skip + "(3)", main.tvSecond.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(skip + "(2)", main.tvSecond.getText().toString());
        // Skip opens BokaiwulianMainMaterialActivity at once and finishes the launch screen.
        main.layoutSkip.performClick();
        started(BokaiwulianMainMaterialActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void expiredTokenLogsInAgainBeforeUserInfoAndStoresNewToken() throws Exception {
        String old = saveLogin(true);
        MainActivity main = start();
        Thread.sleep(2500); // the login reply waits on the main thread, as a slow network would delay it
        waitFor(() -> main.imageView.getVisibility() == View.VISIBLE || shadowOf(app).peekNextStartedActivity() != null);
        // While the expired token is renewed no screen may start; the wait ends on the ad or a
        // start, and then the ad is required.
        assertNull(shadowOf(app).peekNextStartedActivity());
        // The renewed token is saved under bokaiyun_tocken and copied to the global; nono is only
        // the read's default.
        String token = PrefUtils.getString(app, "bokaiyun_tocken", "nono");
        assertNotEquals(old, token);
        assertEquals(token, GlobalContants.token);
        assertEquals("xinghe_test", GlobalContants.companyAppkey);
        String expire = app.getSharedPreferences("targetUrl", 0).getString("expireTime", "");
        // The new expireTime, in yyyy-MM-dd HH:mm:ss, must be in the future, e.g. a 1440-minute
        // token ends a day ahead.
        assertTrue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expire).after(new Date()));
    }

    @Test
    public void countEndOrNoAdOpensHome() throws Exception {
        saveLogin(false);
        MainActivity main = start();
        waitFor(() -> main.imageView.getVisibility() == View.VISIBLE);
        // Three seconds of looper time run the countdown out: the text becomes main_jump and the
        // home screen starts without a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(app.getString(R.string.main_jump), main.tvSecond.getText().toString());
        started(BokaiwulianMainMaterialActivity.class);

        // With splash cmd set to 0 no ad is shown: the home screen starts and the image stays
        // INVISIBLE.
        server.data().getJSONObject("splash").put("cmd", 0);
        MainActivity noAd = start();
        started(BokaiwulianMainMaterialActivity.class);
        assertEquals(View.INVISIBLE, noAd.imageView.getVisibility());
    }

    @Test
    public void refusedOrExpiredTokenOrFailedRequestGoesToLoginWithMessage() throws Exception {
        saveLogin(false);
        // A token the server never issued is answered with the wrong-account message.
        PrefUtils.setString(app, "bokaiyun_tocken", "forged");
        start();
        started(NewLoginActivity.class);
        assertEquals("账号信息错误，请重新登录", ShadowToast.getTextOfLatestToast());

        // a code login keeps no password: the expired token is refused
        saveLogin(true);
        // loginType 2 with no password gives no way to log in again, so the expired token ends in
        // the expired-account message.
        app.getSharedPreferences("targetUrl", 0).edit().remove("password").putString("loginType", "2").apply();
        start();
        started(NewLoginActivity.class);
        assertEquals("账号已过期，请重新登录", ShadowToast.getTextOfLatestToast());

        // a failed request: nothing answers at the saved server address
        ShadowToast.reset();
        // A server address with no service and an empty expireTime make the request fail; only the
        // presence of a toast is checked, not its text.
        app.getSharedPreferences("targetUrl", 0).edit().putString("serverurl", server.base() + "/none").putString("expireTime", "").apply();
        start();
        started(NewLoginActivity.class);
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    private MainActivity start() {
        return launch().get();
    }

    private ActivityController<MainActivity> launch() {
        // The package's launch intent, as the launcher sends it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** Waits for the next started screen and checks it is of the given class. */
    private Intent started(Class<?> screen) {
        Intent[] next = new Intent[1];
        // Each call takes the intent it checks off the queue, so consecutive calls see consecutive
        // starts.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Leaves behind what NewLoginActivity's password login writes, with a token from the server (already expired if asked). */
    private String saveLogin(boolean expired) throws Exception {
        // tokenMinutes 0 makes the server issue an already expired token; 1440 is restored right
        // after, so later logins get day-long tokens.
        server.data().put("tokenMinutes", expired ? 0 : 1440);
        server.data().getJSONArray("accounts").getJSONObject(0).put("password", "Sq+2024");
        // The + in the password is sent as %2B so the query does not read it as a space.
        JSONObject data = post(server.base() + "/gateway/api/v1/app/login?username=13800000001&password=Sq%2B2024&appkey=k").getJSONObject("data");
        server.data().put("tokenMinutes", 1440);
        String token = data.getString("token"), expire = data.getString("expireTime");
        PrefUtils.setBoolean(app, "is_user_guide_showed", true);
        PrefUtils.setString(app, "bokaiyun", "bokaiyun_tocken", token);
        PrefUtils.setString(app, "bokaiyun", "bokaiyun_expireTime", expire);
        PrefUtils.setString(app, "bokaiyun", "server_type", "bokaiwulian");
        SharedPreferences.Editor e = app.getSharedPreferences("targetUrl", 0).edit();
        e.putString("serverurl", server.base()).putString("loginType", "1").putString("token", token).putString("password", "Sq+2024")
                .putString("username", "13800000001").putString("expireTime", expire).apply();
        // One chained assignment sets all three globals to null.
        GlobalContants.token = GlobalContants.companyAppkey = GlobalContants.deviceJSON = null;
        return token;
    }
}

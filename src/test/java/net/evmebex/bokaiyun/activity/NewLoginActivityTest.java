/*
 * Robolectric tests for NewLoginActivity's password, captcha and trial logins, the server choice,
 * the password toggles and the input checks, run against the local app server. @Before clears the
 * session globals so each test starts logged out. Static helpers here are shared with other test
 * classes through a static import: login() opens the screen, next() builds the activity started
 * last from its intent, captcha() reads the received code by reflection, toast() takes the next
 * toast and click() spaces clicks apart. Logins finish on other threads, so results are polled
 * through started() and toast().
 */
package net.evmebex.bokaiyun.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.ServerCase;
import net.evmebex.bokaiyun.bokaiwulian.BokaiwulianMainMaterialActivity;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import stubs.server.AppServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NewLoginActivityTest extends ServerCase {

    @Before
    public void clearSession() {
        // These static fields survive between tests; leaving an old token or trial flag would
        // change which screen and data a login produces.
        GlobalContants.token = null;
        GlobalContants.deviceJSON = "";
        GlobalContants.isTryUse = false;
    }

    @Test
    public void passwordLoginStoresTheUserLoadsTheDevicesAndOpensHome() {
        NewLoginActivity a = login();
        // Picks the custom server entry and types the local server's address before logging in.
        fill(a, server.base(), "zhangsan", "zs123456");
        assertEquals(BokaiwulianMainMaterialActivity.class.getName(), started().getComponent().getClassName());
        SharedPreferences sp = app.getSharedPreferences("targetUrl", 0);
        // A successful login saves the server, user name and token in targetUrl and the token also
        // under bokaiyun_tocken.
        assertEquals(server.base(), sp.getString("serverurl", null));
        assertEquals("zhangsan", sp.getString("username", null));
        assertEquals(GlobalContants.token, sp.getString("token", null));
        assertEquals(GlobalContants.token, PrefUtils.getString(app, "bokaiyun_tocken", null));
        assertEquals("13800000001", GlobalContants.mobile);
        // The device list fetched after login is kept as text containing the server's device
        // names.
        assertTrue(GlobalContants.deviceJSON.contains("XH-Pump-02"));
    }

    @Test
    public void captchaLoginWithTheCodeSentToTheMobile() {
        NewLoginActivity a = login();
        click(a, R.id.captcha_login);
        // Switching to captcha login hides the password row.
        assertEquals(View.GONE, a.findViewById(R.id.new_login_password_linear).getVisibility());
        type(a, R.id.new_login_user, "13800000001");
        // The private field captchaStr must end up holding the code the server sent to this
        // mobile.
        String code = captcha(a, R.id.login_get_captcha, "captchaStr", "13800000001", server);
        // Idling past sixty seconds ends the countdown, so the button shows its first text again
        // and is clickable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TextView get = a.findViewById(R.id.login_get_captcha);
        assertEquals(a.getString(R.string.pager_verification_code_2), get.getText().toString());
        assertTrue(get.isClickable());
        type(a, R.id.login_captcha, code);
        // Password null leaves the hidden password field untouched.
        fill(a, server.base(), "13800000001", null);
        assertEquals(BokaiwulianMainMaterialActivity.class.getName(), started().getComponent().getClassName());
        // A captcha login is saved with loginType "2".
        assertEquals("2", app.getSharedPreferences("targetUrl", 0).getString("loginType", null));
        assertEquals("zhangsan", GlobalContants.userName);
    }

    @Test
    public void trialLoginUsesTheServersTrialAccount() {
        // The trial entry logs in with the server's trial account without typing any fields.
        click(login(), R.id.new_login_sUser);
        assertEquals(BokaiwulianMainMaterialActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(GlobalContants.isTryUse);
        assertEquals("trial", GlobalContants.userName);
        assertTrue(GlobalContants.deviceJSON.contains("TY-Demo-01"));
    }

    @Test
    public void chosenServerIsUsedAndShownByNameOnTheNextStart() {
        String formal = GlobalContants.formalServerUrl;
        // Points the formal entry at the local server so choosing it reaches the test server;
        // finally restores the static value for other tests.
        GlobalContants.formalServerUrl = server.base();
        try {
            NewLoginActivity a = login();
            ListPopupWindow list = servers(a);
            ListAdapter items = list.getListView().getAdapter();
            assertEquals(3, items.getCount());
            assertEquals("正式服务器 试用服务器 自定义服务器", items.getItem(0) + " " + items.getItem(1) + " " + items.getItem(2));
            // Choosing entry 0 shows the entry's name in the field, not its address.
            list.performItemClick(0);
            assertEquals("正式服务器", text(a, R.id.server_url_select));
            // Server null keeps the chosen formal entry instead of picking the custom one again.
            fill(a, null, "lisi", "ls123456");
            assertEquals(BokaiwulianMainMaterialActivity.class.getName(), started().getComponent().getClassName());
            // A new login screen shows the saved choice by name again.
            assertEquals("正式服务器", text(login(), R.id.server_url_select));
        } finally {
            GlobalContants.formalServerUrl = formal;
        }
    }

    @Test
    public void passwordTogglesShowAndHideThePassword() {
        NewLoginActivity a = login();
        // The same toggle behaviour is checked on the login screen and on the retrieve-password
        // screen it opens.
        toggles(a, R.id.new_login_password, R.id.togglePwd);
        click(a, R.id.new_retrieve_password);
        toggles(next(RetrievePasswordActivity.class), R.id.retrieve_password, R.id.retrieve_togglePwd);
    }

    @Test
    public void loginRefusesWhatItCannotUse() {
        NewLoginActivity a = login();
        // Without ticking the agreement the login is refused before any field is checked.
        click(a, R.id.new_login_btnLogin);
        assertEquals(a.getString(R.string.show_agree_notice), toast());
        fill(a, server.base(), "", "");
        assertEquals(a.getString(R.string.show_login_info_blank), toast());
        fill(a, null, "zhangsan", "wrong1");
        // A wrong password shows the server's own error message.
        assertEquals("用户名或密码错误", toast());
        click(a, R.id.captcha_login);
        // Ten digits are refused as a mobile number before any code is requested.
        type(a, R.id.new_login_user, "1380000000");
        click(a, R.id.login_get_captcha);
        assertEquals(a.getString(R.string.retrieve_password_mobile_error), toast());
        click(a, R.id.new_login_btnLogin);
        assertEquals(a.getString(R.string.show_login_captcha_blank), toast());
        type(a, R.id.new_login_user, "13800000001");
        String code = captcha(a, R.id.login_get_captcha, "captchaStr", "13800000001", server);
        // Types a code that surely differs from the one sent: "111111" when the real code is
        // "000000", otherwise "000000".
        type(a, R.id.login_captcha, code.equals("000000") ? "111111" : "000000");
        click(a, R.id.new_login_btnLogin);
        assertEquals(a.getString(R.string.retrieve_password_code_error), toast());
        // None of these attempts may start another screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static void toggles(Activity a, int field, int toggle) {
        EditText p = a.findViewById(field);
        p.setText("secret1");
        assertTrue(p.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(a, toggle);
        assertTrue(p.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        // Showing the password puts the cursor at the end, after the seven characters of
        // "secret1".
        assertEquals(7, p.getSelectionEnd());
        click(a, toggle);
        assertTrue(p.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /** Opens the server list as the user does: a tap on the arrow at the field's right end. */
    private static ListPopupWindow servers(NewLoginActivity a) {
        EditText sel = a.findViewById(R.id.server_url_select);
        // An ACTION_UP at the field's rightmost pixel, one pixel from the top, hits the arrow area
        // that opens the list.
        sel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, sel.getWidth() - 1, 1, 0));
        ListPopupWindow list = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(list.isShowing());
        return list;
    }

    /** Custom server (when given): picked from the list, the rest of the address typed after "http://"; then agree, fields, login. */
    private static void fill(NewLoginActivity a, String server, String user, String password) {
        if (server != null) {
            servers(a).performItemClick(2);
            EditText sel = a.findViewById(R.id.server_url_select);
            assertEquals("http://", sel.getText().toString());
            sel.append(server.substring(7));
        }
        // Ticks the agreement; without it the login is refused, as loginRefusesWhatItCannotUse
        // shows.
        click(a, R.id.agree);
        type(a, R.id.new_login_user, user);
        if (password != null) type(a, R.id.new_login_password, password);
        click(a, R.id.new_login_btnLogin);
    }

    /** The login screen, started as the app starts it. */
    static NewLoginActivity login() {
        // actionStart records the intent on the application; next() builds the screen from it.
        NewLoginActivity.actionStart(RuntimeEnvironment.getApplication());
        return next(NewLoginActivity.class);
    }

    /** Runs the screen the app started last, from the intent it started. */
    static <T extends Activity> T next(Class<T> type) {
        Intent i = started();
        // Fails when the latest start is of another class, so each call checks as well as builds.
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    static Intent started() {
        Intent[] i = new Intent[1];
        // Each poll consumes a started intent and returns the first one found, waiting for
        // asynchronous starts.
        waitFor(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return i[0];
    }

    /** Asks for a code; waits till the screen holds the code the server sent; checks the countdown on the button. */
    static String captcha(Activity a, int button, String field, String mobile, AppServer server) {
        click(a, button);
        waitFor(() -> {
            try {
                // getDeclaredField looks only at the activity's runtime class, so the field must
                // be declared there and is named by the caller.
                Field f = a.getClass().getDeclaredField(field);
                f.setAccessible(true);
                return f.get(a) != null && f.get(a).equals(server.lastCaptcha(mobile));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        TextView b = a.findViewById(button);
        // While the countdown runs the button reads the first code text, a space, a number and
        // "s", and cannot be clicked.
        assertTrue(b.getText().toString().matches(a.getString(R.string.pager_verification_code_1) + " \\d+s"));
        assertFalse(b.isClickable());
        return server.lastCaptcha(mobile);
    }

    /** The next toast's text. */
    static String toast() {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        String t = ShadowToast.getTextOfLatestToast();
        // Reset so the next call waits for a newly shown toast instead of returning this one.
        ShadowToast.reset();
        return t;
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A click as a user gives it: xUtils drops a click that comes within 300 ms of the one before. */
    static void click(Activity a, int id) {
        try {
            // Sleeps 310 ms, just past the 300 ms window, so no click of a test is dropped.
            Thread.sleep(310);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        a.findViewById(id).performClick();
    }
}

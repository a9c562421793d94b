/*
 * Robolectric tests that drive NewAboutActivity against the local app server that ServerCase
 * provides. The @Before method replays what a password login and the main screen's start leave
 * behind: static GlobalContants fields, saved preferences, the push SDK with its channel on, and
 * mounted external storage. Each test opens the screen with open(), taps its rows through clickRow
 * and reads them through desc. Work that finishes on other threads is polled with waitFor, on
 * toasts, dialogs or started intents. Tests share and change the static globals, the app's
 * preferences, the push channel status and server.data().
 */
package net.evmebex.bokaiyun.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.yanzhenjie.permission.PermissionActivity;

import net.evmebex.bokaiyun.MainActivity;
import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.ServerCase;
import net.evmebex.bokaiyun.base.MyApplication;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the about screen, opened from the home drawer after a login, against the app-server stand-in. */
public class NewAboutActivityTest extends ServerCase {
    /**
     * Set by open() and replaced on every call, so clickRow and desc always act on the screen
     * opened last.
     */
    private NewAboutActivity about;

    @Before
    public void loggedIn() {
        // Passes trial false, so the token is also written to preferences, which the close-account
        // tests later check.
        login(post(server.base() + "/gateway/api/v1/app/login?username=zhangsan&password=zs123456&appkey=APP_KEY_PLACEHOLDER"), false);
        // the next start (MainActivity.initInfo) reads the user's details with the stored token
        JSONObject info = post(server.base() + "/gateway/api/v1/app/userInfo?token=" + GlobalContants.token).getJSONObject("data");
        // The about rows read these globals, so the first test expects exactly the values the
        // server returns for this account.
        GlobalContants.companyAppkey = info.getString("companyAppkey");
        GlobalContants.companyName = info.getString("companyName");
        GlobalContants.mobile = info.getString("mobile");
        GlobalContants.userName = info.getString("userName");
        // after the privacy consent; the push channel of a fresh install is on
        MyApplication.getIntance().initSdk();
        // Both callbacks ignore the result; tests that need the channel state ask for it
        // afterwards through status().
        PushServiceFactory.getCloudPushService().turnOnPushChannel(new CommonCallback() {
            public void onSuccess(String s) { }
            public void onFailed(String c, String m) { }
        });
        // The update download needs mounted storage; noExternalStorage_noDownload sets it back to
        // removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void rowsShowTheLoggedInUserAndVersion_backCloses() {
        open();
        assertEquals("xinghe_test", desc(R.id.about_appkey));
        assertEquals("星河测试科技", desc(R.id.about_company_name));
        assertEquals("zhangsan", desc(R.id.about_username));
        assertEquals("13800000001", desc(R.id.about_mobile));
        // The version row shows the app's own version name, which is also the version the update
        // check compares against.
        assertEquals("1.0", desc(R.id.about_version));
        about.findViewById(R.id.bt_newabout_back).performClick();
        // The back button finishes the activity instead of starting another screen.
        assertTrue(about.isFinishing());
    }

    @Test
    public void linkRowsOpenTheirAddressesInTheBrowser() {
        open();
        // Each row must start an ACTION_VIEW intent for its address during the click itself,
        // because assertBrowser reads it without waiting.
        assertBrowser(R.id.about_help, "http://www.maker-site.example");
        assertBrowser(R.id.about_bokaiyun, "http://vendor-home.example");
        assertBrowser(R.id.about_record_number, "https://beian.miit.gov.cn/");
        assertBrowser(R.id.about_privacy, app.getString(R.string.url_user_privacy_agreement2));
    }

    @Test
    public void newerVersion_updateAsksStorage_downloads_rejectsAnApkNotSignedLikeTheApp() {
        // The server reports a version newer than the app's, so the version row brings up an
        // update offer.
        AlertDialog dialog = checkForUpdate();
        // The title is the resource text followed directly by the server's version name.
        assertEquals(str(R.string.feedback_update_2) + "1.1.0", shadowOf(dialog).getTitle().toString());
        assertEquals("修复若干问题，提升稳定性", shadowOf(dialog).getMessage().toString());
        // Accepting the update first asks for storage permission through AndPermission, before any
        // download starts.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        answerStoragePermission(true);
        // The download runs off the main thread, so only this last toast is awaited; toasts 16 and
        // 7 were shown earlier in the same flow.
        waitFor(() -> ShadowToast.showedToast(str(R.string.feedback_update_8)));
        assertTrue(ShadowToast.showedToast(str(R.string.feedback_update_16)));
        assertTrue(ShadowToast.showedToast(str(R.string.feedback_update_7)));
        // After the download the progress dialog is still the latest dialog, but it has been
        // dismissed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.feedback_update_9), progress.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(shadowOf(progress).isCancelable());
        assertFalse(progress.isShowing());
        // the served file is not this app's package: deleted, no installer
        assertEquals(0, apks().length);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void updateOfferedOnlyForANewerVersion_laterCancels() {
        click(checkForUpdate(), AlertDialog.BUTTON_NEGATIVE);
        // Idling the main looper lets the toast posted by the cancel button appear before it is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(str(R.string.feedback_update_5), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Setting the server's version code to 1 means it is no longer newer, so the next check
        // shows toast 1 and no dialog.
        server.data().getJSONObject("version").put("versionCode", 1);
        // Clears the recorded latest dialog so the null check below cannot pass or fail because of
        // the earlier offer.
        ShadowAlertDialog.reset();
        clickRow(R.id.about_version);
        waitFor(() -> ShadowToast.showedToast(str(R.string.feedback_update_1)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusedStoragePermission_noDownload_pointsToSettings() {
        click(checkForUpdate(), AlertDialog.BUTTON_POSITIVE);
        answerStoragePermission(false);
        // A refusal shows two toasts and then a dialog titled with string 18 instead of starting a
        // download.
        waitFor(() -> ShadowToast.showedToast(str(R.string.feedback_update_12)));
        assertTrue(ShadowToast.showedToast(str(R.string.feedback_update_17)));
        assertEquals(str(R.string.feedback_update_18), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The latest dialog is not a ProgressDialog, which shows that no download began.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(0, apks().length);
    }

    @Test
    public void noExternalStorage_noDownload() {
        // With storage removed the permission is granted but the download is refused with toast
        // 11.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(checkForUpdate(), AlertDialog.BUTTON_POSITIVE);
        answerStoragePermission(true);
        waitFor(() -> ShadowToast.showedToast(str(R.string.feedback_update_11)));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void pushRowShowsTheChannelStatus_tapTurnsItTheOtherWay() {
        open();
        // The channel was turned on in @Before, so the row starts as show_open; the update is
        // asynchronous and is polled.
        waitFor(() -> str(R.string.show_open).equals(desc(R.id.about_alarm)));
        clickRow(R.id.about_alarm);
        waitFor(() -> str(R.string.show_close).equals(desc(R.id.about_alarm)));
        assertEquals(str(R.string.feedback_close_success), ShadowToast.getTextOfLatestToast());
        // the channel itself is off: a screen opened anew shows it so
        open();
        waitFor(() -> str(R.string.show_close).equals(desc(R.id.about_alarm)));
        clickRow(R.id.about_alarm);
        waitFor(() -> str(R.string.show_open).equals(desc(R.id.about_alarm)));
        assertEquals(str(R.string.feedback_open_success), ShadowToast.getTextOfLatestToast());
        // The push service itself confirms the channel ends up on again.
        assertEquals("on", status());
    }

    @Test
    public void closeAccount_cancelKeepsIt_confirmClearsLoginTurnsPushOffAndRestarts() {
        open();
        AlertDialog dialog = closeAccountDialog();
        assertEquals(str(R.string.close_account), shadowOf(dialog).getTitle().toString());
        assertEquals(str(R.string.is_confirm_close_account), shadowOf(dialog).getMessage().toString());
        // Cancelling only shows a toast; the saved token stays, unlike the value "nono" that a
        // confirmed closing writes.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(str(R.string.canceled), ShadowToast.getTextOfLatestToast());
        assertNotEquals("nono", PrefUtils.getString(app, "bokaiyun_tocken", "nono"));

        click(closeAccountDialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming starts MainActivity once the server has deleted the account; waitForStart
        // polls because the request is asynchronous.
        Intent start = waitForStart();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(ShadowToast.showedToast("账号已注销"));
        // Both saved values are overwritten with the literal "nono" instead of being removed, so a
        // null default still reads "nono".
        assertEquals("nono", PrefUtils.getString(app, "bokaiyun_tocken", null));
        assertEquals("nono", PrefUtils.getString(app, "user_mobile", null));
        assertEquals("", GlobalContants.deviceJSON);
        // The old screen's row switches to show_close as the push channel is turned off during the
        // closing.
        waitFor(() -> str(R.string.show_close).equals(desc(R.id.about_alarm)));
        assertEquals("off", status());
        // The same credentials now fail, which proves the server really removed the account.
        assertEquals("用户名或密码错误", post(server.base() + "/gateway/api/v1/app/login?username=zhangsan&password=zs123456").getString("msg"));
    }

    @Test
    public void closeAccountRefusedByServer_keepsTheLogin() {
        // The server refuses this token, so the request fails with its own message and nothing is
        // changed on the device.
        GlobalContants.token = "expired";
        open();
        click(closeAccountDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("账号信息错误，请重新登录", ShadowToast.getTextOfLatestToast());
        assertNotEquals("nono", PrefUtils.getString(app, "bokaiyun_tocken", "nono"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("on", status());
    }

    @Test
    public void closeAccountOfATrialUser_leavesPushOn() {
        // A trial login replaces the password session in the globals; afterwards closing still
        // restarts MainActivity but leaves the push channel on.
        login(post(server.base() + "/gateway/api/v1/app/tryout?appkey=APP_KEY_PLACEHOLDER"), true);
        open();
        click(closeAccountDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), waitForStart().getComponent().getClassName());
        assertEquals("on", status());
        assertEquals(str(R.string.show_open), desc(R.id.about_alarm));
    }

    // ---- helpers ----

    /** What a login (NewLoginActivity) leaves behind: token, user fields, saved login, the device list. */
    private void login(JSONObject reply, boolean trial) {
        // Mirrors NewLoginActivity from the given reply; with trial true neither the token nor the
        // server address is saved to preferences.
        JSONObject d = reply.getJSONObject("data");
        GlobalContants.token = d.getString("token");
        GlobalContants.isTryUse = trial;
        GlobalContants.companyName = d.getString("companyName");
        GlobalContants.mobile = d.getString("mobile");
        GlobalContants.userName = d.getString("userName");
        // server_type selects the bokaiwulian variant of the app for later screens.
        PrefUtils.setString(app, "bokaiyun", "server_type", "bokaiwulian");
        if (!trial) {
            PrefUtils.setString(app, "bokaiyun", "bokaiyun_tocken", GlobalContants.token);
            app.getSharedPreferences("targetUrl", Context.MODE_PRIVATE).edit().putString("serverurl", server.base())
                    .putString("token", GlobalContants.token).apply();
        }
        // The device list is requested with the new token and kept as the raw JSON text of the
        // reply's data field.
        GlobalContants.deviceJSON = post(server.base() + "/gateway/api/v1/app/queryDevice?token=" + GlobalContants.token).getString("data");
    }

    /** Opens the screen as the home drawer's "about" does. */
    private void open() {
        // actionStart only records the intent on the shadow application; buildActivity then runs
        // create, start and resume with that intent.
        NewAboutActivity.actionStart(app);
        about = Robolectric.buildActivity(NewAboutActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private AlertDialog checkForUpdate() {
        open();
        clickRow(R.id.about_version);
        // The update check goes to the server in the background, so the dialog is polled for.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog closeAccountDialog() {
        clickRow(R.id.about_close_account);
        // Returns the latest dialog right after the tap without waiting, so the confirm dialog
        // must be shown during the click.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The user answers AndPermission's request for the storage permissions. */
    private void answerStoragePermission(boolean grant) {
        // Idling the main looper lets AndPermission post its request before the started intents
        // are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Activity asking = null;
        Intent i = shadowOf(app).getNextStartedActivity();
        // Every intent with a component must be AndPermission's PermissionActivity registered in
        // the manifest; the last one built is the activity that asks.
        for (; i.getComponent() != null; i = shadowOf(app).getNextStartedActivity()) {
            assertEquals(PermissionActivity.class.getName(), i.getComponent().getClassName());
            assertNotNull("registered", app.getPackageManager().resolveActivity(i, 0));
            asking = Robolectric.buildActivity(PermissionActivity.class, i).create().get();
        }
        // The loop stops at the first intent without a component, which must be the system's
        // permission request.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, i.getAction());
        String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
        if (grant) {
            // Granting on the shadow application makes later permission checks in the app succeed.
            shadowOf(app).grantPermissions(asked);
        }
        // One result per asked permission, all granted or all denied, delivered with the request
        // code the activity used.
        int[] results = new int[asked.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode, asked, results);
    }

    private Intent waitForStart() {
        // A one-element array lets the lambda store the intent it polled; each poll consumes one
        // started intent.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private void assertBrowser(int row, String url) {
        clickRow(row);
        // Read without waiting, so the row must start the browser synchronously.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
    }

    private void clickRow(int id) {
        ((ViewGroup) about.findViewById(id)).getChildAt(0).performClick();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
    }

    private String desc(int id) {
        // Each row holds an item_view_desc TextView with its current value.
        return ((TextView) about.findViewById(id).findViewById(R.id.item_view_desc)).getText().toString();
    }

    /** The push service's own channel status. */
    private static String status() {
        // The callback stores the service's result on success or its message on failure; the
        // method blocks until one arrives.
        String[] s = new String[1];
        PushServiceFactory.getCloudPushService().checkPushChannelStatus(new CommonCallback() {
            public void onSuccess(String r) { s[0] = r; }
            public void onFailed(String c, String m) { s[0] = m; }
        });
        waitFor(() -> s[0] != null);
        return s[0];
    }

    private File[] apks() {
        // listFiles returns null when the directory cannot be listed, which is turned into an
        // empty array so the count checks stay valid.
        File[] f = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".apk"));
        return f == null ? new File[0] : f;
    }

    private String str(int id) {
        return app.getString(id);
    }

}

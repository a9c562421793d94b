/*
 * Robolectric tests of the login screen against the server at server.base(). When a test needs
 * them, a server address and token name are saved as prefs first; credentials are then typed and
 * the login button pressed. A good login must store the user, devices, token name and server
 * address and open the device list. Missing server settings, a blank password and a wrong password
 * each lead to their own screen or message. The trial button logs in with trial data.
 */
package net.evmebex.bokaiyun;

import android.util.Base64;
import android.widget.EditText;

import net.evmebex.bokaiyun.activity.MainMaterialActivity;
import net.evmebex.bokaiyun.activity.ServerSetActivity;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends ServerCase {

    private LoginActivity start(boolean serverSet) {
        if (serverSet) {
            // The login result copies tockenNmae into GlobalContants.tocken and serverIP into
            // GlobalContants.ServerIP.
            PrefUtils.setString(app, "serverIP", server.base());
            PrefUtils.setString(app, "tockenNmae", "BK-AUTH-2024");
        }
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void login(LoginActivity a, String user, String password) {
        // Runs before every press, since the second test presses the same screen's button twice.
        forgetLastClick();
        ((EditText) a.findViewById(R.id.login_user)).setText(user);
        ((EditText) a.findViewById(R.id.login_password)).setText(password);
        a.findViewById(R.id.login_btnLogin).performClick();
    }

    private String waitForStart() {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loginStoresTheUserAndOpensTheDeviceList() {
        // A password with # checks that it reaches the server and is stored exactly as typed.
        server.data().getJSONArray("accounts").getJSONObject(1).put("password", "ls#123456");
        LoginActivity a = start(true);
        login(a, "lisi", "ls#123456");
        assertEquals(MainMaterialActivity.class.getName(), waitForStart());
        String stored = app.getSharedPreferences("bokaiyun", 0).getString("userBokaiyun", "");
        // The stored user is Base64 text that must be decoded three times to reach the JSON with
        // the name and password.
        for (int i = 0; i < 3; i++) {
            stored = new String(Base64.decode(stored, 0));
        }
        assertTrue(stored, stored.contains("\"userName\":\"lisi\"") && stored.contains("\"password\":\"ls#123456\""));
        assertTrue(GlobalContants.deviceJSON.contains("YS-Compressor-01") && GlobalContants.deviceJSON.contains("YS-Chiller-02"));
        assertEquals("BK-AUTH-2024", GlobalContants.tocken);
        assertEquals(server.base(), GlobalContants.ServerIP);
        assertTrue(a.isFinishing());
    }

    @Test
    public void noServerSetEmptyFieldsAndRefusedLoginShowTheirMessages() {
        LoginActivity a = start(false);
        login(a, "lisi", "ls123456");
        assertEquals(ServerSetActivity.class.getName(), waitForStart());
        a = start(true);
        login(a, "lisi", "");
        // A blank password shows show_login_info_blank; a wrong one brings show_no_devices, and no
        // screen starts.
        waitFor(() -> app.getString(R.string.show_login_info_blank).equals(ShadowToast.getTextOfLatestToast()));
        login(a, "lisi", "wrong");
        waitFor(() -> app.getString(R.string.show_no_devices).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    @Test
    public void serverSetOpensServerSetActivity() {
        start(false).findViewById(R.id.login_server_set).performClick();
        assertEquals(ServerSetActivity.class.getName(), waitForStart());
    }

    @Test
    public void tryUseLogsInWithTheTrialData() {
        start(true).findViewById(R.id.give_try_use).performClick();
        assertEquals(MainMaterialActivity.class.getName(), waitForStart());
        assertTrue(GlobalContants.deviceJSON.contains("TY-Demo-01"));
        assertEquals("trial", GlobalContants.user.getUserName());
    }
}

/*
 * Tests RegistertActivity with the static helpers of NewLoginActivityTest, opening it from the
 * login screen's link. A full registration must add the account on the server, save the mobile and
 * the server's initial password, and return to a login screen with both filled in. A second test
 * fills the fields one at a time and expects a notice naming the first missing or wrong field each
 * time.
 */
package net.evmebex.bokaiyun.activity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.ServerCase;
import net.evmebex.bokaiyun.util.PrefUtils;

import org.junit.Test;

import static net.evmebex.bokaiyun.activity.NewLoginActivityTest.*;
import static org.junit.Assert.assertEquals;

public class RegistertActivityTest extends ServerCase {

    /** The register screen, opened from the login screen's "registert" link. */
    private static RegistertActivity open() {
        // Taps the register link on a newly opened login screen, then builds the register screen
        // from the started intent.
        click(login(), R.id.registert);
        return next(RegistertActivity.class);
    }

    @Test
    public void registerReturnsToLoginWithTheNewAccountFilledIn() {
        RegistertActivity a = open();
        type(a, R.id.registert_appkey, "松江机械");
        type(a, R.id.login_name, "wangwu");
        type(a, R.id.registert_name, "采购主管");
        type(a, R.id.registert_email, "wangwu@example.com");
        type(a, R.id.registert_mobile, "13900000009");
        // The helper waits until the private field captcha holds the code the server sent, and
        // that code is typed.
        type(a, R.id.registert_captcha, captcha(a, R.id.get_captcha, "captcha", "13900000009", server));
        click(a, R.id.registert_btn);
        assertEquals(a.getString(R.string.show_register_10), toast());
        JSONArray accounts = server.data().getJSONArray("accounts");
        JSONObject added = accounts.getJSONObject(accounts.size() - 1);
        // The server assigns the initial password; the app must save it and show it on the login
        // screen.
        String initPassword = added.getString("password");
        assertEquals("松江机械", added.getString("companyName"));
        assertEquals("采购主管", added.getString("position"));
        assertEquals("13900000009", PrefUtils.getString(app, "user_mobile", null));
        assertEquals(initPassword, PrefUtils.getString(app, "user_password", null));
        // After registering the app returns to the login screen, with the mobile as user name and
        // the initial password typed.
        NewLoginActivity back = next(NewLoginActivity.class);
        assertEquals("13900000009", text(back, R.id.new_login_user));
        assertEquals(initPassword, text(back, R.id.new_login_password));
    }

    @Test
    public void registerNamesTheFirstMissingOrWrongField() {
        RegistertActivity a = open();
        int[] fields = {R.id.registert_appkey, R.id.login_name, R.id.registert_name, R.id.registert_email, R.id.registert_mobile, R.id.registert_captcha};
        int[] notices = {R.string.show_register_1, R.string.show_register_8, R.string.show_register_2, R.string.show_register_3, R.string.show_register_4, R.string.show_register_5};
        // Each round submits, expects the notice for the first empty field, then fills it: field 0
        // gives notice 1, field 1 notice 8, and so on.
        for (int i = 0; i < fields.length; i++) {
            click(a, R.id.registert_btn);
            assertEquals(a.getString(notices[i]), toast());
            // Eleven digits fill the mobile field at round 4 but are refused as a mobile number; a
            // valid number follows.
            type(a, fields[i], i == 4 ? "12345678901" : "123456");
            if (i == 4) {
                click(a, R.id.registert_btn);
                assertEquals(a.getString(R.string.retrieve_password_mobile_error), toast());
                type(a, fields[i], "13900000009");
            }
        }
        click(a, R.id.registert_btn);
        // All fields are filled but no code was requested, so the typed code "123456" is rejected
        // with notice 11.
        assertEquals(a.getString(R.string.show_register_11), toast());
        type(a, R.id.registert_mobile, "1390000000");
        // Ten digits are refused before any code is requested.
        click(a, R.id.get_captcha);
        assertEquals(a.getString(R.string.show_register_12), toast());
    }
}

/*
 * Drives the password-reset screen against the ServerCase test server. Each test reaches the
 * screen through the login screen's link, fills mobile, captcha and new password, then checks the
 * toast, the account the server now holds, the saved mobile preference and the login screen it
 * returns to. fill chains open, the captcha fetch and the submit. account reads the server's
 * account list back, so a reset is checked where it is stored. The refusal test runs all its cases
 * on one screen instance, in a fixed order.
 */
package net.evmebex.bokaiyun.activity;

import com.alibaba.fastjson.JSONObject;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.ServerCase;
import net.evmebex.bokaiyun.util.PrefUtils;

import org.junit.Test;

import static net.evmebex.bokaiyun.activity.NewLoginActivityTest.*;
import static org.junit.Assert.assertEquals;

public class RetrievePasswordActivityTest extends ServerCase {

    /** The reset screen, opened from the login screen's new_retrieve_password link. */
    private static RetrievePasswordActivity open() {
        click(login(), R.id.new_retrieve_password);
        return next(RetrievePasswordActivity.class);
    }

    /**
     * The captcha comes from the helper imported from NewLoginActivityTest, which presses
     * retrieve_get_captcha for this mobile. It is typed before the password, and the screen is
     * returned after the reset button is pressed, so the caller reads the resulting toast.
     */
    private RetrievePasswordActivity fill(String mobile, String password) {
        RetrievePasswordActivity a = open();
        type(a, R.id.retrieve_mobile, mobile);
        type(a, R.id.retrieve_captcha, captcha(a, R.id.retrieve_get_captcha, "captcha", mobile, server));
        type(a, R.id.retrieve_password, password);
        click(a, R.id.retrieve_btn);
        return a;
    }

    /**
     * Returns null when no account has the mobile, so a caller's getString then throws a
     * NullPointerException rather than failing an assertion.
     */
    private JSONObject account(String mobile) {
        for (Object o : server.data().getJSONArray("accounts")) {
            if (mobile.equals(((JSONObject) o).getString("mobile"))) return (JSONObject) o;
        }
        return null;
    }

    /** 13800000002 is known on the bokaiyun side; 13800000001 only on the other side, reached after code 40010. */
    @Test
    public void resetOnEitherSideReturnsToLoginWithTheNewPassword() {
        for (String mobile : new String[]{"13800000002", "13800000001"}) {
            // The new password ends in the mobile's last three digits: substring(8) of 13800000002
            // is "002", giving "He+002". The two accounts therefore get different passwords.
            RetrievePasswordActivity a = fill(mobile, "He+" + mobile.substring(8));
            assertEquals(a.getString(R.string.retrieve_password_success), toast());
            assertEquals("He+" + mobile.substring(8), account(mobile).getString("password"));
            assertEquals(mobile, PrefUtils.getString(app, "user_mobile", null));
            NewLoginActivity back = next(NewLoginActivity.class);
            assertEquals(mobile, text(back, R.id.new_login_user));
            assertEquals("He+" + mobile.substring(8), text(back, R.id.new_login_password));
        }
    }

    @Test
    public void resetRefusesWhatItCannotUse() {
        RetrievePasswordActivity a = open();
        // Each row is mobile, captcha and password, and each row pairs by index with the notice
        // below. A ten-digit mobile gets mobile_error. Passwords of 4 and 21 characters get the
        // length notice. A 5-character password passes the length check and reaches the captcha
        // check, which refuses "123456".
        String[][] steps = {{"", "", ""}, {"1380000000", "", ""}, {"13800000002", "", ""}, {"13800000002", "123456", ""},
                {"13800000002", "123456", "1234"}, {"13800000002", "123456", "123456789012345678901"}, {"13800000002", "123456", "12345"}};
        int[] notices = {R.string.retrieve_password_mobile_not_blank, R.string.retrieve_password_mobile_error, R.string.retrieve_password_code_not_blank,
                R.string.retrieve_password_password_not_blank, R.string.retrieve_password_password_length_error,
                R.string.retrieve_password_password_length_error, R.string.retrieve_password_code_error};
        for (int i = 0; i < steps.length; i++) {
            type(a, R.id.retrieve_mobile, steps[i][0]);
            type(a, R.id.retrieve_captcha, steps[i][1]);
            type(a, R.id.retrieve_password, steps[i][2]);
            click(a, R.id.retrieve_btn);
            assertEquals(a.getString(notices[i]), toast());
        }
        // The captcha button also checks the mobile, refusing the ten-digit number with the same
        // notice as the reset button.
        type(a, R.id.retrieve_mobile, "1380000000");
        click(a, R.id.retrieve_get_captcha);
        assertEquals(a.getString(R.string.retrieve_password_mobile_error), toast());
        // A well-formed number that no server account holds is refused with the server's own
        // message rather than a string resource.
        fill("13900000001", "abcdef");
        assertEquals("手机号未注册", toast());
    }
}

/*
 * Tests the server-setup screen. An address and authorisation code typed into it are checked
 * against the test server, stored in the "bokaiyun" preferences, and followed by a dialog offering
 * login. The trial button then fills global state with trial data and opens the main screen. The
 * helpers find the two text fields by hint rather than by id, and poll with waitFor because the
 * checks finish asynchronously.
 */
package net.evmebex.bokaiyun.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.evmebex.bokaiyun.LoginActivity;
import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.ServerCase;
import net.evmebex.bokaiyun.global.GlobalContants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ServerSetActivityTest extends ServerCase {

    private ServerSetActivity start() {
        return Robolectric.buildActivity(ServerSetActivity.class).setup().get();
    }

    /** Fills the fields by the hint the user reads on them, then presses the login button. */
    private void login(ServerSetActivity a, String address, String code) {
        forgetLastClick();
        // The fields are siblings of the login button. Every EditText whose hint is not the
        // address hint gets the code, so any other EditText under the same parent would receive
        // the code too.
        ViewGroup root = (ViewGroup) a.findViewById(R.id.Sever_Login).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof EditText) {
                ((EditText) v).setText("服务器地址".contentEquals(((EditText) v).getHint()) ? address : code);
            }
        }
        a.findViewById(R.id.Sever_Login).performClick();
    }

    private AlertDialog waitForOffer() {
        // ProgressDialog extends AlertDialog, so the latest dialog must also not be a
        // ProgressDialog; otherwise a progress dialog could be returned as the offer.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void waitForToast(int id) {
        // Polls until the latest toast shows the given string, since these messages come only
        // after the asynchronous server check.
        waitFor(() -> app.getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginChecksServerAndCodeStoresThemAndOffersLogin() {
        ServerSetActivity a = start();
        login(a, server.base(), "BK-AUTH-2024");
        AlertDialog offer = waitForOffer();
        SharedPreferences p = app.getSharedPreferences("bokaiyun", 0);
        // The address is stored under both serverIP and thingWorxIP, and the code under
        // tockenNmae.
        assertEquals(server.base(), p.getString("serverIP", null));
        assertEquals("BK-AUTH-2024", p.getString("tockenNmae", null));
        assertEquals(server.base(), p.getString("thingWorxIP", null));
        // The positive button starts LoginActivity and finishes this screen. idleMainLooper runs
        // the posted work before the started activity is read.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void blankCodeBadAddressAndBadCodeShowTheirMessages() {
        ServerSetActivity a = start();
        login(a, server.base(), "");
        // A blank code is refused at once, without waiting, unlike the two cases below that need
        // the server.
        assertEquals(app.getString(R.string.server_set_auth_code_blank), ShadowToast.getTextOfLatestToast());
        // Appending /none gives an address the server does not answer as expected, producing the
        // URL error rather than the code error.
        login(a, server.base() + "/none", "BK-AUTH-2024");
        waitForToast(R.string.server_set_url_error);
        login(a, server.base(), "BK-NONE");
        waitForToast(R.string.server_set_code_error);
        // None of the failed attempts stored a code.
        assertNull(app.getSharedPreferences("bokaiyun", 0).getString("tockenNmae", null));
    }

    @Test
    public void tryUseLogsInWithTheTrialData() {
        ServerSetActivity a = start();
        login(a, server.base(), "BK-AUTH-2024");
        // The negative button dismisses the offer, leaving the same screen open for the trial
        // button.
        waitForOffer().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        forgetLastClick();
        a.findViewById(R.id.try_use).performClick();
        // The trial login finishes asynchronously, so the test waits until an activity start is
        // queued.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainMaterialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Trial data brings the TY-Demo-01 device and user "trial"; the code and address entered
        // earlier become the global token and server address.
        assertTrue(GlobalContants.deviceJSON.contains("TY-Demo-01"));
        assertEquals("trial", GlobalContants.user.getUserName());
        assertEquals("BK-AUTH-2024", GlobalContants.tocken);
        assertEquals(server.base(), GlobalContants.ServerIP);
    }

    @Test
    public void closeFinishes() {
        ServerSetActivity a = start();
        a.findViewById(R.id.close).performClick();
        assertTrue(a.isFinishing());
    }
}

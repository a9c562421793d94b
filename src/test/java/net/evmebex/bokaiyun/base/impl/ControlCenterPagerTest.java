/*
 * Tests controlCenterPager outside a device screen. open sets the global server address and code,
 * hosts the pager's root view in a blank activity and calls initData. initData loads the device's
 * control properties into a RecyclerView of switch rows inside flContent. Tests toggle switches
 * and compare the toast and the value stored on the server. They also check that a refused request
 * flips the switch back without sending a second request.
 */
package net.evmebex.bokaiyun.base.impl;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.kyleduo.switchbutton.SwitchButton;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.ServerCase;
import net.evmebex.bokaiyun.global.GlobalContants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

public class ControlCenterPagerTest extends ServerCase {

    /**
     * Assigned once the list has appeared; row reads it, so it must be set before row is called.
     */
    private RecyclerView rows;

    /**
     * Asserts the row's label as the prefix string plus the property name, which also pins the row
     * order, and returns that row's switch.
     */
    private SwitchButton row(int i, String property) {
        assertEquals(app.getString(R.string.pager_control_property_name) + property,
                ((TextView) rows.getChildAt(i).findViewById(R.id.recycler_item_tv)).getText().toString());
        return rows.getChildAt(i).findViewById(R.id.recycler_item_sb);
    }

    /**
     * Reads the stored value of a YS-Compressor-01 control from the server data. Throws
     * AssertionError when the property is absent, so a wrong name fails the test instead of
     * reading as false.
     */
    private boolean serverValue(String property) {
        for (Object d : server.data().getJSONArray("devices")) {
            if ("YS-Compressor-01".equals(((JSONObject) d).getString("name"))) {
                for (Object c : ((JSONObject) d).getJSONArray("controls")) {
                    if (property.equals(((JSONObject) c).getString("name"))) return ((JSONObject) c).getBooleanValue("value");
                }
            }
        }
        throw new AssertionError(property);
    }

    private void waitForToast(int id) {
        waitFor(() -> app.getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The pager as a device screen shows it, for a device of the authorisation code BK-AUTH-2024. */
    private controlCenterPager open(String serverIP, String deviceName) {
        GlobalContants.ServerIP = serverIP;
        GlobalContants.tocken = "BK-AUTH-2024";
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        controlCenterPager pager = new controlCenterPager(host, deviceName);
        host.setContentView(pager.mRootView);
        pager.initData();
        return pager;
    }

    @Test
    public void switchingSendsControlDeviceAndKeepsOrFlipsBack() throws Exception {
        controlCenterPager pager = open(server.base(), "YS-Compressor-01");
        // Waits until flContent holds exactly one child, the list, and that list has laid out its
        // two rows.
        waitFor(() -> pager.flContent.getChildCount() == 1 && ((RecyclerView) pager.flContent.getChildAt(0)).getChildCount() == 2);
        rows = (RecyclerView) pager.flContent.getChildAt(0);
        SwitchButton power = row(0, "power"), unload = row(1, "unload");
        assertFalse(power.isChecked() || unload.isChecked());

        power.performClick();
        waitForToast(R.string.pager_control_success);
        assertTrue(power.isChecked() && serverValue("power"));

        // Changing the global token after loading makes the next control request be refused by the
        // server.
        GlobalContants.tocken = "BK-REVOKED";
        int toasts = ShadowToast.shownToastCount();
        unload.performClick();
        waitForToast(R.string.pager_control_fail);
        assertFalse(unload.isChecked());
        // the flip back is no new switching: nothing more is sent or shown
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Exactly one toast, the failure, was added by the click; the flip back produced none.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(unload.isChecked() || serverValue("unload"));
    }

    @Test
    public void noPropertiesOrNoServerShowTheirMessageAndNoList() {
        // TY-Demo-02 has no control properties, so only the message appears and no list is added.
        controlCenterPager pager = open(server.base(), "TY-Demo-02");
        waitForToast(R.string.pager_on_control_device);
        assertEquals(0, pager.flContent.getChildCount());
        // An unknown path on the server gives the no-permission message instead.
        pager = open(server.base() + "/none", "YS-Compressor-01");
        waitForToast(R.string.pager_no_permission);
        assertEquals(0, pager.flContent.getChildCount());
    }
}

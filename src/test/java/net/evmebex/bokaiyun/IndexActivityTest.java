/*
 * Robolectric test of a device screen's side menu. openMenu starts IndexActivity for one device,
 * checks the title, then opens the hidden menu with the content's menu button. The test uses the
 * menu first to return to the device list, then on a new screen to log out, which must clear the
 * saved user, the global user and the device JSON.
 */
package net.evmebex.bokaiyun;

import android.content.Intent;
import android.widget.TextView;

import net.evmebex.bokaiyun.activity.MainMaterialActivity;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.thingWorxClass.User;
import net.evmebex.bokaiyun.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class IndexActivityTest extends ServerCase {

    /** Opens the device's screen and its side menu with the content's menu button. */
    private IndexActivity openMenu() {
        IndexActivity a = Robolectric.buildActivity(IndexActivity.class,
                new Intent(app, IndexActivity.class).putExtra("deviceName", "YS-Compressor-01")).setup().get();
        assertTrue(((TextView) a.findViewById(R.id.content_test_title)).getText().toString().endsWith("YS-Compressor-01"));
        assertFalse(a.findViewById(R.id.left_menu_index).isShown());
        a.findViewById(R.id.content_menu).performClick();
        assertTrue(a.findViewById(R.id.left_menu_index).isShown());
        return a;
    }

    @Test
    public void menuGoesBackToTheDeviceListOrLogsOut() {
        IndexActivity a = openMenu();
        // Tapping the menu panel itself opens MainMaterialActivity and finishes this screen.
        a.findViewById(R.id.left_menu_index).performClick();
        assertEquals(MainMaterialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // Login state is set first so the logout can be seen clearing it; the stored user ends as
        // an empty string, not a removed key.
        PrefUtils.setString(app, "bokaiyun", "userBokaiyun", "stored");
        GlobalContants.user = new User("lisi", "ls123456");
        GlobalContants.deviceJSON = "[{}]";
        a = openMenu();
        a.findViewById(R.id.left_menu_login_out).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals("", app.getSharedPreferences("bokaiyun", 0).getString("userBokaiyun", null));
        assertNull(GlobalContants.user);
        assertEquals("", GlobalContants.deviceJSON);
    }
}

package net.evmebex.bokaiyun;

import android.Manifest;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.SupportMapFragment;

import net.evmebex.bokaiyun.activity.NewOverlayGoogleMapActivity;
import net.evmebex.bokaiyun.bokaiwulian.BokaiwulianOverlayGoogleMapActivity;
import net.evmebex.bokaiyun.global.GlobalContants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two Google map screens without Google services: a map never calls back under Robolectric, so
 * this covers the layout, the location permission (PermissionRequest) and the close button.
 */
public class GoogleMapScreensTest extends ServerCase {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    @Test
    public void newOverlayGoogleMapReportsPermissionAndCloses() throws Exception {
        GlobalContants.deviceJSON = devices("lisi", "ls123456", "/bokaiyun-api/api/app/queryDevice");
        runWithoutMap(NewOverlayGoogleMapActivity.class);
    }

    @Test
    public void bokaiwulianOverlayGoogleMapReportsPermissionAndCloses() throws Exception {
        GlobalContants.deviceJSON = devices("zhangsan", "zs123456", "/gateway/api/v1/app/queryDevice");
        runWithoutMap(BokaiwulianOverlayGoogleMapActivity.class);
    }

    private void runWithoutMap(Class<? extends AppCompatActivity> screen) {
        ActivityController<? extends AppCompatActivity> c = Robolectric.buildActivity(screen).setup();
        AppCompatActivity a = c.get();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.google_map) instanceof SupportMapFragment);

        // the system asks; the user refuses
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{FINE}, r.requestedPermissions);
        shadowOf(app).denyPermissions(FINE);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.feedback_map_2), ShadowToast.getTextOfLatestToast());

        // granted later in the system settings, then back on the screen
        shadowOf(app).grantPermissions(FINE);
        c.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.feedback_map_1), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast(app.getString(R.string.feedback_map_11)));

        a.findViewById(R.id.close_new_activity).performClick();
        assertTrue(a.isFinishing());
    }

    /** The account's devices as the home screen keeps them (GlobalContants.deviceJSON). */
    private String devices(String user, String password, String queryDevice) throws Exception {
        String token = post(server.base() + "/gateway/api/v1/app/login?username=" + user + "&password=" + password).getJSONObject("data").getString("token");
        return post(server.base() + queryDevice + "?token=" + token).getString("data");
    }

}

/*
 * Tests the map screen. Devices from the test server's gateway endpoints are put in
 * GlobalContants.deviceJSON, and the activity starts with a Language extra. The tests read the
 * ArcGIS MapView for its tile layers, the coloured marker of each located device, the
 * location-permission flow and the info window a tapped marker opens. Helpers answer the
 * permission dialogs as a user would, and find markers by the device name in their JSON snippet.
 * They compare pin pictures through Robolectric's bitmap description, and tap by turning a map
 * point into window coordinates.
 */
package net.evmebex.bokaiyun.bokaiwulian;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.layers.WebTiledLayer;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.MapView;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.ServerCase;
import net.evmebex.bokaiyun.activity.DeviceActivity;
import net.evmebex.bokaiyun.gisUtils.TianDiMapUtils;
import net.evmebex.bokaiyun.global.GlobalContants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BokaiwulianTiandituActivityTest extends ServerCase {
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Index 2 is the scale of the fixed starting view; the last entry serves as the zoomed-in
     * scale.
     */
    private static final double[] SCALES = TianDiMapUtils.getSCALES();

    @Test
    public void showsLayersForLanguageAndOneColouredMarkerPerLocatedDevice_deniedLocationCentresMap() throws Exception {
        // Adds a device at 0,0 and one without coordinates; neither gets a marker, so only three
        // names remain.
        loadDevices(true);
        JSONArray l = JSON.parseArray(GlobalContants.deviceJSON);
        l.getJSONObject(2).remove("deviceStatus"); // XH-Fan-03 without a status object
        GlobalContants.deviceJSON = l.toJSONString();
        BokaiwulianTiandituActivity a = start("CN");
        MapView map = a.findViewById(R.id.gis_map);
        assertEquals(4490, map.getMap().getSpatialReference().getWkid());
        // Chinese uses annotation layer "cva" and English "eva", over base layer "vec" either way.
        assertLayers(map, "vec", "cva");
        Map<String, Graphic> m = markers(map, "deviceName");
        assertEquals(Set.of("XH-Boiler-01", "XH-Pump-02", "XH-Fan-03"), m.keySet());
        // Online is green, online with an alarm is red, and a device without a status object is
        // gray.
        assertPin(R.drawable.local_gree_1, m.get("XH-Boiler-01"));
        assertPin(R.drawable.local_red_1, m.get("XH-Pump-02"));
        assertPin(R.drawable.local_gray_1, m.get("XH-Fan-03"));

        // Denying coarse location leaves the map at its fixed centre and scale.
        answer(a, 100, COARSE, PERMISSION_DENIED);
        assertCentredOnFixedCentre(map);
    }

    @Test
    public void grantedLocationShowsTheDevicePosition() throws Exception {
        loadDevices(false);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.3);
        here.setLongitude(121.5);
        // A current GPS fix at 31.3, 121.5 that the shadow returns once location is granted.
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        BokaiwulianTiandituActivity a = start("EN");
        MapView map = a.findViewById(R.id.gis_map);
        assertLayers(map, "vec", "eva");

        answer(a, 100, COARSE, PERMISSION_GRANTED);
        Point p = map.getLocationDisplay().getLocation().getPosition();
        assertEquals(121.5, p.getX(), 1e-9);
        assertEquals(31.3, p.getY(), 1e-9);
        // With a position known, the view leaves the fixed centre's longitude.
        assertNotEquals(121.481, map.getViewpointCenter().getX(), 1e-9);
    }

    @Test
    public void tappedMarkerShowsInfoWindowLeadingToDeviceAndNavigation() throws Exception {
        loadDevices(false);
        BokaiwulianTiandituActivity a = start("CN");
        MapView map = a.findViewById(R.id.gis_map);
        answer(a, 100, COARSE, PERMISSION_GRANTED);
        assertCentredOnFixedCentre(map); // granted, but no position known yet
        Graphic pump = markers(map, "deviceName").get("XH-Pump-02");
        map.setViewpointCenterAsync(pump.getGeometry(), SCALES[SCALES.length - 1]); // the user zooms in on it

        tap(map, pump.getGeometry());
        // The four info-window lines pair each label with the pump's name, online state, model
        // PU-50 and alarm state, joined by two spaces.
        assertEquals(app.getString(R.string.layout_device_name) + "  XH-Pump-02", text(map, R.id.tv_entname));
        assertEquals(app.getString(R.string.layout_device_status) + "  " + app.getString(R.string.show_online), text(map, R.id.tv_checkdept));
        assertEquals(app.getString(R.string.layout_device_model_number) + "  PU-50", text(map, R.id.tv_checkuser));
        assertEquals(app.getString(R.string.layout_device_alert_status) + "  " + app.getString(R.string.show_alarm), text(map, R.id.tv_checktime));
        map.findViewById(R.id.map_device_info).performClick();
        Intent device = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), device.getComponent().getClassName());
        assertEquals("XH-Pump-02", device.getStringExtra("deviceName"));
        // Opening the device closes the info window.
        assertNull(map.findViewById(R.id.tv_entname));

        // A second tap reopens the window for the navigation button.
        tap(map, pump.getGeometry());
        map.findViewById(R.id.map_device_map).performClick();
        PopupWindow sheet = shadowOf(app).getLatestPopupWindow();
        assertTrue(sheet.isShowing());
        int[] buttons = {R.id.baidu_map, R.id.gaode_map, R.id.tencent_map};
        int[] missing = {R.string.feedback_map_12, R.string.feedback_map_13, R.string.feedback_map_14};
        String[] apps = {"com.baidu.BaiduMap", "com.autonavi.minimap", "com.tencent.map"};
        // For each of the three map apps, a first press without the app installed shows its toast
        // and starts nothing. After the package is installed, a second press starts an intent for
        // that package whose data holds the pump's coordinates 31.2401 and 121.4902 and its name.
        for (int i = 0; i < 3; i++) {
            View button = sheet.getContentView().findViewById(buttons[i]);
            button.performClick();
            assertEquals(app.getString(missing[i]), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedActivity());
            PackageInfo installed = new PackageInfo();
            installed.packageName = apps[i];
            shadowOf(app.getPackageManager()).installPackage(installed);
            button.performClick();
            Intent nav = shadowOf(app).getNextStartedActivity();
            assertEquals(apps[i], nav.getPackage());
            String to = nav.getDataString();
            assertTrue(to, to.matches(".*31\\.2401\\D+121\\.4902.*") && to.contains("XH-Pump-02"));
        }
        sheet.getContentView().findViewById(R.id.cancel_map).performClick();
        assertFalse(sheet.isShowing());

        a.findViewById(R.id.arc_map_btn_close).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void withCoarseLocationAlreadyGrantedAsksForBackgroundLocation() {
        // With coarse location already granted, the screen asks for background location under
        // request code 200 instead of coarse under 100.
        shadowOf(app).grantPermissions(COARSE);
        BokaiwulianTiandituActivity a = start("CN");
        answer(a, 200, Manifest.permission.ACCESS_BACKGROUND_LOCATION, PERMISSION_DENIED);
        assertCentredOnFixedCentre(a.findViewById(R.id.gis_map));
    }

    @Test
    public void unreadableDeviceDataLeavesMapWithoutMarkers() {
        // Truncated JSON gives no markers and the feedback_map_11 toast.
        GlobalContants.deviceJSON = "[{\"deviceName\":";
        assertTrue(markers(start("CN").findViewById(R.id.gis_map), "deviceName").isEmpty());
        assertEquals(app.getString(R.string.feedback_map_11), ShadowToast.getTextOfLatestToast());
    }

    /** zhangsan's /gateway devices as the home screen keeps them; optionally with one at 0,0 and one without coordinates. */
    private void loadDevices(boolean unlocated) throws Exception {
        if (unlocated) {
            // Added to the server's data before the login, so the query below returns them.
            server.data().getJSONArray("devices").add(JSON.parseObject("{company:'星河测试科技',name:'XH-Zero-04',latitude:'0.0',longitude:'0.0'}"));
            server.data().getJSONArray("devices").add(JSON.parseObject("{company:'星河测试科技',name:'XH-Blank-05',online:true}"));
        }
        // Logs in on the gateway for a token, then stores the queried data array as JSON text, as
        // the home screen would.
        String token = post(server.base() + "/gateway/api/v1/app/login?username=zhangsan&password=zs123456").getJSONObject("data").getString("token");
        GlobalContants.deviceJSON = post(server.base() + "/gateway/api/v1/app/queryDevice?token=" + token).getJSONArray("data").toJSONString();
    }

    private BokaiwulianTiandituActivity start(String language) {
        BokaiwulianTiandituActivity a = Robolectric.buildActivity(BokaiwulianTiandituActivity.class,
                new Intent(app, BokaiwulianTiandituActivity.class).putExtra("Language", language)).setup().get();
        // Runs the work setup posted to the main looper before the test reads the map.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Confirms the app's location notice, then answers the system's permission request as the user does. */
    private void answer(Activity a, int code, String permission, int result) {
        // The screen's own notice dialog comes first; its positive button leads to the system
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(code, r.requestCode);
        assertArrayEquals(new String[]{permission}, r.requestedPermissions);
        // The shadow's permission state is set to match the result delivered, so later permission
        // checks in the activity agree with it.
        if (result == PERMISSION_GRANTED) shadowOf(app).grantPermissions(permission); else shadowOf(app).denyPermissions(permission);
        a.onRequestPermissionsResult(code, r.requestedPermissions, new int[]{result});
        // Clears the start queue so later getNextStartedActivity checks see only what the screen
        // starts afterwards.
        shadowOf(app).clearNextStartedActivities(); // the system's permission screen
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertLayers(MapView map, String base, String annotation) {
        assertEquals(2, map.getMap().getOperationalLayers().size());
        WebTiledLayer b = map.getMap().getOperationalLayers().get(0), n = map.getMap().getOperationalLayers().get(1);
        // The trailing & makes the match cover the whole LAYER value rather than a prefix of a
        // longer one.
        assertTrue(b.getTemplateUri().contains("LAYER=" + base + "&") && b.isLoaded());
        assertTrue(n.getTemplateUri().contains("LAYER=" + annotation + "&") && n.isLoaded());
    }

    private static void assertCentredOnFixedCentre(MapView map) {
        // The fixed centre is longitude 121.481, latitude 31.227, at SCALES[2].
        assertEquals(121.481, map.getViewpointCenter().getX(), 1e-9);
        assertEquals(31.227, map.getViewpointCenter().getY(), 1e-9);
        assertEquals(SCALES[2], map.getMapScale(), 1e-6);
    }

    /** The markers by the device name that their snippet holds under the given key. */
    public static Map<String, Graphic> markers(MapView map, String nameKey) {
        Map<String, Graphic> m = new HashMap<>();
        // Walks every overlay. A later graphic whose snippet carries the same name replaces an
        // earlier one in the map.
        map.getGraphicsOverlays().forEach(o -> o.getGraphics().forEach(g ->
                m.put(JSON.parseObject((String) g.getAttributes().get("snippet")).getString(nameKey), g)));
        return m;
    }

    /** The marker's picture was made from this pin image (Robolectric notes a bitmap's source). */
    public static void assertPin(int drawable, Graphic marker) {
        // The description lists the bitmap's sources. The trailing space keeps local_gree_1 from
        // also matching a longer resource name starting with it.
        String made = shadowOf(marker.getSymbol().getImage().getBitmap()).getDescription();
        assertTrue(made, made.contains(RuntimeEnvironment.getApplication().getResources().getResourceName(drawable) + " "));
    }

    /** A finger down and up on the map point, through the window as the screen delivers it. */
    public static void tap(MapView map, Point point) {
        shadowOf(Looper.getMainLooper()).idle();
        // locationToScreen gives coordinates within the map view; adding the view's window offset
        // yields the coordinates the root view dispatches.
        android.graphics.Point s = map.locationToScreen(point);
        int[] at = new int[2];
        map.getLocationInWindow(at);
        // Down and up share one timestamp, so the pair reads as a tap rather than a long press.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            map.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, s.x + at[0], s.y + at[1], 0));
        }
        // Runs the work posted by the tap, such as showing the info window, before the caller
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}

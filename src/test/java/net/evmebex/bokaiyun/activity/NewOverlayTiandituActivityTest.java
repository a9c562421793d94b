/*
 * Tests the device map that the bokaiyun home's map entry opens, with pins built from the devices
 * the server returns. The first test adds three devices to the server data: offline with
 * coordinates, at zero coordinates and without coordinates, then checks that only located devices
 * get pins, each coloured by its state. It denies location and checks the map's fixed starting
 * point, then taps a pin after zooming in and follows the callout to DeviceActivity. The second
 * test grants location and checks that the pins are shown without any location fix and that
 * location display stops when the screen is closed and destroyed.
 */
package net.evmebex.bokaiyun.activity;

import android.Manifest;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.MapView;

import net.evmebex.bokaiyun.HomeScreenCase;
import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.bokaiwulian.BokaiwulianTiandituActivity;
import net.evmebex.bokaiyun.bokaiwulian.BokaiwulianTiandituActivityTest;
import net.evmebex.bokaiyun.gisUtils.TianDiMapUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;
import java.util.Set;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static net.evmebex.bokaiyun.bokaiwulian.BokaiwulianTiandituActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The bokaiyun device map, as the bokaiyun home's map entry opens it (English, without Google services). */
public class NewOverlayTiandituActivityTest extends HomeScreenCase {

    @Test
    public void homeMapEntryShowsAPinPerLocatedDeviceAndATappedOneLeadsToItsDevice() {
        JSONArray devices = server.data().getJSONArray("devices");
        // Offline and without alarm, so it expects the gray pin.
        devices.add(JSON.parseObject("{company:'远山示范工厂',name:'YS-Idle-03',latitude:'30.2900',longitude:'120.1700',online:false,alarm:false}"));
        // Zero coordinates and missing coordinates both get no pin, as the marker set below shows.
        devices.add(JSON.parseObject("{company:'远山示范工厂',name:'YS-Zero-04',latitude:'0.0',longitude:'0.0',online:true}"));
        devices.add(JSON.parseObject("{company:'远山示范工厂',name:'YS-Blank-05',online:true}"));
        login("lisi", "ls123456", "bokaiyun");
        tap(start(MainMaterialActivity.class), R.id.device_local);
        Intent i = awaitStart();
        assertEquals(NewOverlayTiandituActivity.class.getName(), i.getComponent().getClassName());
        // The home entry passes the language "EN" to the map screen.
        assertEquals("EN", i.getStringExtra("Language"));
        NewOverlayTiandituActivity a = start(NewOverlayTiandituActivity.class, i);
        MapView map = a.findViewById(R.id.gis_map);
        // The map uses spatial reference 4490, and its second operational layer's tile address
        // requests the eva layer.
        assertEquals(4490, map.getMap().getSpatialReference().getWkid());
        assertTrue(map.getMap().getOperationalLayers().get(1).getTemplateUri().contains("LAYER=eva&"));
        Map<String, Graphic> m = markers(map, "name");
        // The markers are keyed by their name attribute; only the three devices with non-zero
        // coordinates appear.
        assertEquals(Set.of("YS-Compressor-01", "YS-Chiller-02", "YS-Idle-03"), m.keySet());
        // Pin colour follows state: green for the first device, red for the chiller with its
        // alarm, gray for the offline idle device.
        assertPin(R.drawable.local_gree_1, m.get("YS-Compressor-01"));
        assertPin(R.drawable.local_red_1, m.get("YS-Chiller-02"));
        assertPin(R.drawable.local_gray_1, m.get("YS-Idle-03"));

        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // On opening, the screen asks for fine and coarse location together.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, r.requestedPermissions);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        shadowOf(app).clearNextStartedActivities(); // the system's permission screen
        // With both refused, the map stays centred on its fixed starting point.
        assertEquals(121.481, map.getViewpointCenter().getX(), 1e-9);
        assertEquals(31.227, map.getViewpointCenter().getY(), 1e-9);

        // Another map screen is opened before the tap, so the tap on this map must still resolve
        // its own pins and callout.
        start(BokaiwulianTiandituActivity.class, new Intent(app, BokaiwulianTiandituActivity.class).putExtra("Language", "EN")); // the gateway's map, opened meanwhile
        Graphic chiller = m.get("YS-Chiller-02");
        double[] scales = TianDiMapUtils.getSCALES();
        // Zooms to the last entry of getSCALES, centred on the pin, so the tap lands on it.
        map.setViewpointCenterAsync(chiller.getGeometry(), scales[scales.length - 1]); // the user zooms in on it
        BokaiwulianTiandituActivityTest.tap(map, chiller.getGeometry());
        // The callout lists the device name, the offline status and the alarm status, each after
        // its label and two spaces.
        assertEquals(app.getString(R.string.layout_device_name) + "  YS-Chiller-02", text(map, R.id.tv_entname));
        assertEquals(app.getString(R.string.layout_device_status) + "  " + app.getString(R.string.show_offline), text(map, R.id.tv_checkdept));
        assertEquals(app.getString(R.string.layout_device_alert_status) + "  " + app.getString(R.string.show_alarm), text(map, R.id.tv_checktime));
        map.findViewById(R.id.map_device_info).performClick();
        Intent device = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), device.getComponent().getClassName());
        // The info button starts DeviceActivity for the tapped device by name.
        assertEquals("YS-Chiller-02", device.getStringExtra("deviceName"));
    }

    @Test
    public void withLocationGrantedOpensBeforeAnyFixAndStopsLocationWhenClosed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        login("lisi", "ls123456", "bokaiyun");
        ActivityController<NewOverlayTiandituActivity> c = Robolectric.buildActivity(NewOverlayTiandituActivity.class,
                new Intent(app, NewOverlayTiandituActivity.class).putExtra("Language", "EN")).setup();
        MapView map = c.get().findViewById(R.id.gis_map);
        // With location already granted, the pins are present as soon as setup ends, before any
        // position arrives.
        assertEquals(Set.of("YS-Compressor-01", "YS-Chiller-02"), markers(map, "name").keySet());
        assertTrue(map.getLocationDisplay().isStarted());
        c.get().findViewById(R.id.arc_map_btn_close).performClick();
        c.pause().stop().destroy();
        // After close and the full pause, stop and destroy sequence, location display is stopped.
        assertFalse(map.getLocationDisplay().isStarted());
    }
}

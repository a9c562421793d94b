package net.evmebex.bokaiyun.activity;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.MapView;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.bokaiwulian.BokaiwulianTiandituActivityTest;
import net.evmebex.bokaiyun.ServerCase;
import net.evmebex.bokaiyun.gisUtils.TianDiMapUtils;
import net.evmebex.bokaiyun.global.GlobalContants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** NewOverlayTiandituActivity, the twin of BokaiwulianTiandituActivity that nothing starts. */
public class NewOverlayTiandituActivityTest extends ServerCase {

    @Test
    public void showsMarkersAndTheInfoWindowLeadsToTheDevice() throws Exception {
        String token = post(server.base() + "/gateway/api/v1/app/login?username=zhangsan&password=zs123456").getJSONObject("data").getString("token");
        GlobalContants.deviceJSON = post(server.base() + "/gateway/api/v1/app/queryDevice?token=" + token).getString("data");
        NewOverlayTiandituActivity a = Robolectric.buildActivity(NewOverlayTiandituActivity.class,
                new Intent(app, NewOverlayTiandituActivity.class).putExtra("Language", "EN")).setup().get();
        MapView map = a.findViewById(R.id.gis_map);
        assertEquals(4490, map.getMap().getSpatialReference().getWkid());
        assertTrue(map.getMap().getOperationalLayers().get(1).getTemplateUri().contains("LAYER=eva&"));
        List<Graphic> markers = map.getGraphicsOverlays().get(0).getGraphics();
        assertEquals(3, markers.size());

        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, r.requestedPermissions);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        shadowOf(app).clearNextStartedActivities(); // the system's permission screen
        assertEquals(121.481, map.getViewpointCenter().getX(), 1e-9);
        assertEquals(31.227, map.getViewpointCenter().getY(), 1e-9);

        Graphic boiler = markers.get(0);
        assertEquals("XH-Boiler-01", JSON.parseObject((String) boiler.getAttributes().get("snippet")).getString("deviceName"));
        double[] scales = TianDiMapUtils.getSCALES();
        map.setViewpointCenterAsync(boiler.getGeometry(), scales[scales.length - 1]); // the user zooms in on it
        BokaiwulianTiandituActivityTest.tap(map, boiler.getGeometry());
        assertTrue(((TextView) map.findViewById(R.id.tv_entname)).getText().toString().endsWith("XH-Boiler-01"));
        map.findViewById(R.id.map_device_info).performClick();
        Intent device = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), device.getComponent().getClassName());
        assertEquals("XH-Boiler-01", device.getStringExtra("deviceName"));
    }

}

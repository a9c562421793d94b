/*
 * Robolectric tests of the two Google map screens, each given a GoogleMap whose delegate is a
 * java.lang.reflect.Proxy that records every call as text. run checks the map fragment and calls
 * onMapReady by hand. It then takes the location permission through a refusal and a later grant,
 * and presses close. The third test checks an info window against a second screen. Before a screen
 * starts, devices fills GlobalContants.deviceJSON through a login and a device query on the
 * server.
 */
package net.evmebex.bokaiyun;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import net.evmebex.bokaiyun.activity.DeviceActivity;
import net.evmebex.bokaiyun.activity.NewOverlayGoogleMapActivity;
import net.evmebex.bokaiyun.adapter.GoogleMapInfoWindow;
import net.evmebex.bokaiyun.bokaiwulian.BokaiwulianOverlayGoogleMapActivity;
import net.evmebex.bokaiyun.global.GlobalContants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two Google map screens without Google services: a map never calls back under Robolectric, so
 * the tests hand a screen a GoogleMap over a stand-in that notes the calls made to it. They cover the
 * layout, the location permission (PermissionRequest), the location set-up, the info window and the close button.
 */
public class GoogleMapScreensTest extends ServerCase {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    @Test
    public void newOverlayGoogleMapReportsPermissionAndCloses() throws Exception {
        // Both screens log in the same way but read devices from their own queryDevice path, and
        // the result must be in the global before run builds the activity.
        GlobalContants.deviceJSON = devices("lisi", "ls123456", "/bokaiyun-api/api/app/queryDevice");
        run(NewOverlayGoogleMapActivity.class);
    }

    @Test
    public void bokaiwulianOverlayGoogleMapReportsPermissionAndCloses() throws Exception {
        GlobalContants.deviceJSON = devices("zhangsan", "zs123456", "/gateway/api/v1/app/queryDevice");
        run(BokaiwulianOverlayGoogleMapActivity.class);
    }

    /**
     * setup() brings the activity to resumed; the map fragment must already be in R.id.google_map,
     * while onMapReady comes from the test with the recording map.
     */
    private void run(Class<? extends AppCompatActivity> screen) throws Exception {
        ActivityController<? extends AppCompatActivity> c = Robolectric.buildActivity(screen).setup();
        AppCompatActivity a = c.get();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.google_map) instanceof SupportMapFragment);
        List<String> calls = new ArrayList<>();
        ((OnMapReadyCallback) a).onMapReady(map(calls)); // ready before the user answers

        // the system asks; the user refuses
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper first lets the screen's request go out, so the last requested
        // permission can be read.
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{FINE}, r.requestedPermissions);
        // The shadow is denied too, so a later permission check agrees with the PERMISSION_DENIED
        // result passed in.
        shadowOf(app).denyPermissions(FINE);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.feedback_map_2), ShadowToast.getTextOfLatestToast());
        // A call is recorded as its name plus Arrays.toString of its arguments, so turning on the
        // location layer shows as setMyLocationEnabled[true].
        assertFalse(calls.contains("setMyLocationEnabled[true]"));

        // granted later in the system settings, then back on the screen
        shadowOf(app).grantPermissions(FINE);
        // The grant made outside the screen must be noticed somewhere in restart, start and
        // resume: feedback_map_1 is shown, feedback_map_11 never is, and location is turned on.
        c.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.feedback_map_1), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast(app.getString(R.string.feedback_map_11)));
        assertTrue(calls.contains("setMyLocationEnabled[true]"));

        // The close button must finish the activity; the controller then runs the rest of the
        // lifecycle down to destroy.
        a.findViewById(R.id.close_new_activity).performClick();
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void aBokaiyunMarkerWindowStillLeadsToItsDeviceAfterTheGatewayMapOpened() throws Exception {
        // A second window is made for the gateway screen to check that the first window still
        // leads from the first screen afterwards.
        NewOverlayGoogleMapActivity first = Robolectric.buildActivity(NewOverlayGoogleMapActivity.class).setup().get();
        GoogleMapInfoWindow window = new GoogleMapInfoWindow(first); // as its onMapReady makes it
        new GoogleMapInfoWindow(Robolectric.buildActivity(BokaiwulianOverlayGoogleMapActivity.class).setup().get());
        List<String> calls = new ArrayList<>();
        // The snippet carries the device JSON the window reads; the proxy answers getSnippet and
        // getPosition with these values.
        Marker chiller = marker("{name:'YS-Chiller-02',isConnected:'false',isAlerted:'true'}", new LatLng(30.281, 120.162), calls);
        first.onMarkerClick(chiller);
        TextView name = window.getInfoWindow(chiller).findViewById(R.id.tv_entname);
        // The name row is the layout_device_name label, two spaces, then the name from the
        // snippet.
        assertEquals(app.getString(R.string.layout_device_name) + "  YS-Chiller-02", name.getText().toString());
        // Earlier starts are cleared, so the next started activity can only come from the window
        // click.
        shadowOf(app).clearNextStartedActivities();
        window.onInfoWindowClick(chiller);
        Intent device = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), device.getComponent().getClassName());
        assertEquals("YS-Chiller-02", device.getStringExtra("deviceName"));
        // The click also hides the window, seen as a hideInfoWindow call on the marker's delegate.
        assertTrue(calls.contains("hideInfoWindow"));
    }

    /** A GoogleMap (and the marker pictures' factory) over stand-ins for Play services' side. */
    private static GoogleMap map(List<String> calls) throws Exception {
        // Each static one-parameter method of BitmapDescriptorFactory that takes an interface gets
        // a proxy of that interface, so marker icons can be made without Play services.
        for (Method m : BitmapDescriptorFactory.class.getMethods()) {
            if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isInterface()) m.invoke(null, fake(m.getParameterTypes()[0], Map.of(), new ArrayList<>()));
        }
        return new GoogleMap(fake(IGoogleMapDelegate.class, Map.of(), calls));
    }

    private static Marker marker(String snippet, LatLng position, List<String> calls) throws Exception {
        // The first public constructor is called with one argument: a proxy of its first parameter
        // type.
        Constructor<?> c = Marker.class.getConstructors()[0];
        return (Marker) c.newInstance(fake(c.getParameterTypes()[0], Map.of("getSnippet", snippet, "getPosition", position), calls));
    }

    /** A stand-in for a Play services interface: notes each call with its arguments and answers by name, else a stand-in or the type's default. */
    private static <T> T fake(Class<T> type, Map<String, Object> answers, List<String> calls) {
        // Answers in order: a value from answers by method name; a new recording proxy for an
        // interface return type; zero or false for a primitive other than void, read from a new
        // one-element array; otherwise null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            calls.add(m.getName() + (args == null ? "" : Arrays.toString(args)));
            Class<?> r = m.getReturnType();
            return answers.containsKey(m.getName()) ? answers.get(m.getName()) : r.isInterface() ? fake(r, Map.of(), calls)
                    : r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        }));
    }

    /** The account's devices as the home screen keeps them (GlobalContants.deviceJSON). */
    private String devices(String user, String password, String queryDevice) throws Exception {
        // The login token is passed to the given queryDevice path, and that reply's data field, as
        // a string, is what the screens read.
        String token = post(server.base() + "/gateway/api/v1/app/login?username=" + user + "&password=" + password).getJSONObject("data").getString("token");
        return post(server.base() + queryDevice + "?token=" + token).getString("data");
    }

}

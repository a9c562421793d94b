package net.evmebex.bokaiyun;

import android.app.Application;
import android.os.Looper;

import net.evmebex.bokaiyun.base.BuildConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubs.server.AppServer;

import static org.robolectric.Shadows.shadowOf;

/** Base of the screen tests: the app-server stand-in on a free port, with the app's server addresses pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCase {
    protected AppServer server;
    protected Application app;

    @Before
    public void startServer() {
        forgetLastClick();
        server = AppServer.start(0);
        BuildConfig.APP_SERVER = server.base() + "/bokaiyun-api";
        BuildConfig.BOKAIWULIAN_APP_SERVER = server.base() + "/gateway";
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A POST to the app-server stand-in, as the app's xUtils requests send it; the JSON answer. */
    protected static JSONObject post(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
            try (InputStream in = c.getInputStream()) {
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** xUtils ignores an @Event click within 300 ms of the one before (the previous test's too): lets the next one through. */
    protected static void forgetLastClick() {
        try {
            Field lastClick = Class.forName("org.xutils.view.EventListenerManager$DynamicHandler").getDeclaredField("lastClickTime");
            lastClick.setAccessible(true);
            lastClick.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (where xUtils posts its callbacks) until the condition holds, for at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

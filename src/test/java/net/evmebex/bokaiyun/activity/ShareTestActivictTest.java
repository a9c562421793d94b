/*
 * Checks the splash screen with its image URL pointed at the test server. The skip label starts at
 * 跳过(2) or 跳过(3), loses one each second of main-looper time, and reads 进入 after three more
 * seconds. The image is loaded in the end.
 */
package net.evmebex.bokaiyun.activity;

import android.os.Looper;

import net.evmebex.bokaiyun.ServerCase;
import net.evmebex.bokaiyun.global.GlobalContants;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ShareTestActivictTest extends ServerCase {

    @Test
    public void showsTheAdImageAndCountsDown() {
        GlobalContants.SHARE_PHOTO_URL = server.base() + "/files/splash.png";
        ShareTestActivict a = Robolectric.buildActivity(ShareTestActivict.class).setup().get();
        String first = a.tvSecond.getText().toString();
        assertTrue(first, first.matches("跳过\\([23]\\)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // charAt(3) is the digit inside the parentheses; subtracting '1' yields one less as an
        // int, e.g. '3' - '1' = 2, so 跳过(3) must become 跳过(2).
        assertEquals("跳过(" + (first.charAt(3) - '1') + ")", a.tvSecond.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("进入", a.tvSecond.getText().toString());
        waitFor(() -> a.imageView.getDrawable() != null);
    }
}

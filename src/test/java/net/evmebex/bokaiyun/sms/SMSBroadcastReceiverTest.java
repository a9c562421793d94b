/*
 * Delivers one SMS_RECEIVED intent holding two hand-built PDUs to SMSBroadcastReceiver and checks
 * that only the body carrying the bracketed mark reaches the listener, exactly once.
 */
package net.evmebex.bokaiyun.sms;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SMSBroadcastReceiverTest {

    /** A GSM SMS-DELIVER PDU from 10086 with a UCS-2 body. */
    private static byte[] pdu(String body) {
        // UTF-16BE gives two bytes per character and no byte-order mark; the marked body's 18
        // characters become 36 bytes.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header ends with the body length in bytes, cast to a single byte, so a body may be
        // at most 255 bytes.
        out.writeBytes(new byte[]{0x00, 0x04, 0x05, (byte) 0x81, 0x01, (byte) 0x80, (byte) 0xF6, 0x00, 0x08,
                0x42, 0x10, 0x50, 0x21, 0x00, 0x00, 0x00, (byte) text.length});
        out.writeBytes(text);
        return out.toByteArray();
    }

    @Test
    public void handsOnlyAnSmsWithTheMarkToTheListener() {
        List<String> received = new ArrayList<>();
        SMSBroadcastReceiver receiver = new SMSBroadcastReceiver();
        receiver.setOnReceivedMessageListener(received::add);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("您的验证码是 123456"), pdu("【博云控】您的验证码是 654321")});
        receiver.onReceive(RuntimeEnvironment.getApplication(), sms);
        assertEquals(List.of("【博云控】您的验证码是 654321"), received);
    }
}

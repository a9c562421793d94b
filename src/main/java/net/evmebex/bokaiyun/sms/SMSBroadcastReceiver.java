/*
 * Receives incoming SMS broadcasts and decodes each PDU into an SmsMessage. For each message it
 * logs the sender and the formatted receive time. It forwards the body to the registered
 * MessageListener when that body contains the text 博云控. The listener must be set through
 * setOnReceivedMessageListener before a matching message arrives.
 */
package net.evmebex.bokaiyun.sms;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SMSBroadcastReceiver extends BroadcastReceiver {
    private MessageListener mMessageListener;
    private static final String TAG = "SMSBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("sms receiver");
        // Holds one raw PDU per message part, and each part is decoded and checked on its own in
        // the loop.
        Object[] pdus = (Object[]) intent.getExtras().get("pdus"); // pdu:Protocol Data Unit 即协议数据单元
        for (Object pdu : pdus) {
            SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
            // 短信的内容
            String message = sms.getMessageBody();
            // 收到短信的时间戳
            long timestamp = sms.getTimestampMillis();
            Date date = new Date(timestamp);
            @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String receiveTime = format.format(date);
            // 短信来源
            String address = sms.getDisplayOriginatingAddress();
            Log.e(TAG, "onReceive: 短信来自:" + address);
            Log.e(TAG, "onReceive: 短信时间:" + receiveTime);
            // An indexOf greater than -1 means the marker appears anywhere in this part's body, so
            // one message can trigger one callback per matching part.
            if( message.indexOf("博云控")>-1){
                mMessageListener.OnReceived(message);
            }




        }
    }

    /*
     * 定义接口
     */
    public interface MessageListener { // 回调函数，有一个参数
        void OnReceived(String message);
    }

    /*
     * 注册回调接口的方法，供外部调用
     */
    public void setOnReceivedMessageListener(MessageListener messageListener) {
        // Replaces any previous listener, so only the most recently set one is called.
        this.mMessageListener = messageListener;
    }

}

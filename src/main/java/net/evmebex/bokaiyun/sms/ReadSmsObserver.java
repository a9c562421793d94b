/*
 * Watches for SMS content changes and, on each change, queries the inbox for unread messages,
 * newest first, logging the sender of the latest one. The creator must register it with a
 * ContentResolver. The handler passed in picks the thread onChange runs on.
 */
package net.evmebex.bokaiyun.sms;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Telephony;
import android.util.Log;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class ReadSmsObserver  extends ContentObserver {

    private static final String SMS_INBOX_URI = "content://sms/inbox";

    private static final String[] PROJECTION = {
            Telephony.Sms._ID,
            Telephony.Sms.ADDRESS,
            Telephony.Sms.BODY,
            Telephony.Sms.DATE,
    };

    private final Context context;


    public ReadSmsObserver(Handler handler,Context context) {
        super(handler);
        this.context = context;

    }

        /*观察者状态改变后该方法会被调用，读取短信箱中的短信*/

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange);
        Log.d("ReadSmsObserver","onChange: ");
        // Notifications for the raw table are skipped, so only other SMS changes trigger a query.
        // The uri must be non-null, or toString throws.
        if (uri.toString().equals("content://sms/raw")) {
            return;
        }
        Uri uriSms = Uri.parse(SMS_INBOX_URI);

        // The read=0 selection keeps only unread messages. DATE DESC puts the newest first, so
        // moveToFirst reaches the most recent one.
        Cursor cursor =  context.getContentResolver().query(uriSms, PROJECTION,
                Telephony.Sms.READ+"=?", new String[]{"0"}, Telephony.Sms.DATE + " DESC");

        if (cursor == null) {
            return;
        }

        if (cursor.moveToFirst()) {
            String address = cursor.getString(cursor.getColumnIndex("address"));
            Log.d("ReadSmsObserver","onChange: address = "+ address);
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
    }
}

/*
 * Checks under Robolectric that ReadSmsObserver logs the sender of the newest unread inbox row
 * after each change notice. SmsStore is an in-memory SQLite table behind the sms authority that
 * sends a notice on each insert. receive inserts a row and drains the main looper, and
 * addressesRead pulls the logged addresses back in order.
 */
package net.evmebex.bokaiyun.sms;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ReadSmsObserverTest {

    /** An SMS store in memory: a table queried as asked, and a change notice on every insert. */
    public static class SmsStore extends ContentProvider {
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            // create(null) opens a database held only in memory, so each run starts with an empty
            // sms table.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table sms(_id integer primary key, address text, body text, date integer, read integer)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("sms", projection, selection, args, null, null, order);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert("sms", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, id);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void receive(ContentResolver resolver, String address, long date, int read) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", "text");
        v.put("date", date);
        v.put("read", read);
        resolver.insert(Uri.parse("content://sms/inbox"), v);
        // Runs the observer's posted callback now; otherwise every callback would run after the
        // last insert and see the same table.
        ShadowLooper.idleMainLooper();
    }

    private static List<String> addressesRead() {
        // The prefix "onChange: address = " is 20 characters long, so substring(20) leaves just
        // the address.
        return ShadowLog.getLogsForTag("ReadSmsObserver").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("onChange: address = ")).map(m -> m.substring(20)).collect(Collectors.toList());
    }

    @Test
    public void readsTheNewestUnreadInboxMessageWhenTheInboxChanges() {
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.registerContentObserver(Uri.parse("content://sms"), true,
                new ReadSmsObserver(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication()));
        receive(resolver, "10001", 1000, 0);
        // 10002 is the newest by date but already read, so 10001 is reported again; then 10003
        // (date 2000) beats 10001 (date 1000).
        receive(resolver, "10002", 3000, 1);
        receive(resolver, "10003", 2000, 0);
        assertEquals(List.of("10001", "10001", "10003"), addressesRead());
        // A bare change under raw, with no new row, must add no log line.
        resolver.notifyChange(Uri.parse("content://sms/raw"), null);
        ShadowLooper.idleMainLooper();
        assertEquals(3, addressesRead().size());
    }
}

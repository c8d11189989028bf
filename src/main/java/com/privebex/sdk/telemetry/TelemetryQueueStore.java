package com.privebex.sdk.telemetry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privebex.sdk.core.SdkLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite queue of telemetry events waiting for upload, oldest first. Public methods log and swallow
 * database errors, returning false, 0 or an empty list instead of throwing.
 */
public final class TelemetryQueueStore extends SQLiteOpenHelper {
    private static final String DB_NAME = "chsdk_telemetry.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "telemetry_queue";

    /** One queued event: its row id and the event JSON. */
    public static final class Entry {
        public final long id;
        public final String json;

        Entry(long id, String json) {
            this.id = id;
            this.json = json;
        }
    }

    public TelemetryQueueStore(Context context) { super(context.getApplicationContext(), DB_NAME, null, DB_VERSION); }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "event_json TEXT NOT NULL,"
                + "created_at INTEGER NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    public boolean enqueue(String eventJson) {
        ContentValues v = new ContentValues();
        v.put("event_json", eventJson);
        v.put("created_at", System.currentTimeMillis());
        try { return getWritableDatabase().insert(TABLE, null, v) != -1; }
        catch (Exception e) { SdkLogger.e("telemetry enqueue failed", e); return false; }
    }

    /** Up to limit of the oldest events, in the order they were queued. */
    public List<Entry> peek(int limit) {
        List<Entry> out = new ArrayList<>(); Cursor c = null;
        try { c = getReadableDatabase().query(TABLE, new String[]{"id", "event_json"}, null, null, null, null, "id ASC", String.valueOf(limit));
            while (c.moveToNext()) out.add(new Entry(c.getLong(0), c.getString(1))); }
        catch (Exception e) { SdkLogger.e("telemetry queue read failed", e); }
        finally { if (c != null) { try { c.close(); } catch (Exception ignored) { } } }
        return out;
    }

    /** Removes every event up to and including the given id. */
    public void removeThrough(long id) {
        try { getWritableDatabase().delete(TABLE, "id <= ?", new String[]{String.valueOf(id)}); }
        catch (Exception e) { SdkLogger.e("telemetry queue delete failed", e); }
    }

    public long count() {
        try { return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE); }
        catch (Exception e) { SdkLogger.e("telemetry queue count failed", e); return 0; }
    }
}

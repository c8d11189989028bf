/*
 * Keeps each purchase order's context in a local SQLite table keyed by transaction key, so
 * unfinished purchases can be found again by key, order number or purchase-token hash and then
 * resumed. Rows are written whole with replace-on-conflict. List queries return rows oldest-first,
 * and unfinished rows past a cutoff are marked EXPIRED one at a time. Audit reduction strips bulky
 * payloads, and delete removes a row. Every public method catches database exceptions and returns
 * false, null, a possibly shortened list, or nothing instead of throwing; the two secondary
 * lookups skip the log.
 */
package com.privebex.sdk.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privebex.sdk.core.SdkLogger;

import java.util.ArrayList;
import java.util.List;

public final class OrderContextStore extends SQLiteOpenHelper {
    /**
     * Changing this file name makes the helper open a new, empty database and leaves the stored
     * orders behind.
     */
    private static final String DB_NAME = "chsdk_orders.db";
    /**
     * Raising this number runs onUpgrade on existing installs, so each new column must be added
     * both there and in onCreate.
     */
    private static final int DB_VERSION = 3;
    private static final String TABLE = "order_context";

    /**
     * The application context is used so the helper never keeps a short-lived context passed in by
     * the caller.
     */
    public OrderContextStore(Context context) { super(context.getApplicationContext(), DB_NAME, null, DB_VERSION); }

    @Override public void onCreate(SQLiteDatabase db) {
        // Fresh installs get the full version-3 schema here and skip onUpgrade; the
        // transaction_key primary key is what lets upsert replace an existing row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + "transaction_key TEXT PRIMARY KEY,"
                + "client_purchase_id TEXT NOT NULL DEFAULT '',"
                + "source TEXT NOT NULL,"
                + "product_id TEXT NOT NULL,"
                + "product_kind TEXT NOT NULL,"
                + "payment_backend_mode TEXT NOT NULL DEFAULT '',"
                + "order_no TEXT,"
                + "purchase_token_sealed TEXT,"
                + "purchase_token_hash TEXT,"
                + "order_id TEXT,"
                + "reward_json TEXT,"
                + "grant_id TEXT,"
                + "projection_json TEXT,"
                + "result_state TEXT NOT NULL,"
                + "purchase_state INTEGER NOT NULL DEFAULT 0,"
                + "attempt_count INTEGER NOT NULL DEFAULT 0,"
                + "created_at INTEGER NOT NULL,"
                + "updated_at INTEGER NOT NULL)");
    }

    /**
     * The steps run one after another, so a version-1 database gets both columns in order and a
     * version-2 database gets only the second.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            try {
                // Any failure of this ALTER is ignored so that the upgrade still reaches the
                // version-3 step.
                db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN payment_backend_mode TEXT NOT NULL DEFAULT ''");
            } catch (Exception ignored) {
            }
        }
        if (oldVersion < 3) {
            // NOT NULL DEFAULT '' fills existing rows with an empty string, which
            // PurchaseContextMatcher relies on when it calls isEmpty on clientPurchaseId.
            db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN client_purchase_id TEXT NOT NULL DEFAULT ''");
        }
    }

    /**
     * CONFLICT_REPLACE drops any row with the same transaction_key and inserts this one, so
     * callers must pass the complete context and not a partial update.
     */
    public boolean upsert(OrderContext c) {
        ContentValues v = new ContentValues();
        v.put("transaction_key", c.transactionKey); v.put("client_purchase_id", c.clientPurchaseId); v.put("source", c.source);
        v.put("product_id", c.productId); v.put("product_kind", c.productKind);
        v.put("payment_backend_mode", c.paymentBackendMode);
        v.put("order_no", c.orderNo); v.put("purchase_token_sealed", c.purchaseTokenSealed); v.put("purchase_token_hash", c.purchaseTokenHash);
        v.put("order_id", c.orderId); v.put("reward_json", c.rewardJson); v.put("grant_id", c.grantId);
        v.put("projection_json", c.projectionJson); v.put("result_state", c.resultState); v.put("purchase_state", c.purchaseState);
        v.put("attempt_count", c.attemptCount); v.put("created_at", c.createdAt); v.put("updated_at", c.updatedAt);
        // Returns true when SQLite gives back a row id; it returns false on -1 or on a logged
        // exception.
        try { return getWritableDatabase().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE) != -1; }
        catch (Exception e) { SdkLogger.e("order context persist failed", e); return false; }
    }

    public OrderContext find(String key) {
        Cursor c = null; try { c = getReadableDatabase().query(TABLE, null, "transaction_key=?", new String[]{key}, null, null, null);
            return c.moveToFirst() ? fromCursor(c) : null; } catch (Exception e) { SdkLogger.e("order context query failed", e); return null; }
        finally { closeQuietly(c); }
    }

    /**
     * No ordering is requested, so when several rows share an order number SQLite decides which
     * one is returned; failures give null without logging.
     */
    public OrderContext findByOrderNo(String orderNo) {
        Cursor c = null; try { c = getReadableDatabase().query(TABLE, null, "order_no=?", new String[]{orderNo}, null, null, null);
            return c.moveToFirst() ? fromCursor(c) : null; } catch (Exception e) { return null; } finally { closeQuietly(c); }
    }

    public OrderContext findByTokenHash(String hash) {
        // A null or empty hash returns null before any query runs, so a blank hash never selects a
        // row.
        if (hash == null || hash.isEmpty()) return null;
        Cursor c = null; try { c = getReadableDatabase().query(TABLE, null, "purchase_token_hash=?", new String[]{hash}, null, null, null);
            return c.moveToFirst() ? fromCursor(c) : null; } catch (Exception e) { return null; } finally { closeQuietly(c); }
    }

    /**
     * Returns every row not yet COMPLETED or EXPIRED, oldest first.
     */
    public List<OrderContext> loadUnfinished() {
        return loadByWhere("result_state NOT IN (?,?)", new String[]{"COMPLETED", "EXPIRED"});
    }

    /**
     * Builds one placeholder per state, so ["PENDING","FAILED"] becomes "result_state IN (?,?)"
     * with those two values bound in the same order.
     */
    public List<OrderContext> loadByStates(List<String> states) {
        StringBuilder where = new StringBuilder("result_state IN (");
        List<String> args = new ArrayList<>();
        for (int i = 0; i < states.size(); i++) {
            if (i > 0) where.append(',');
            where.append('?');
            args.add(states.get(i));
        }
        where.append(')');
        return loadByWhere(where.toString(), args.toArray(new String[0]));
    }

    /**
     * Shared loader that orders rows by created_at ascending; on failure it logs and returns the
     * rows read so far, never null.
     */
    private List<OrderContext> loadByWhere(String where, String[] args) {
        List<OrderContext> out = new ArrayList<>(); Cursor c = null;
        try { c = getReadableDatabase().query(TABLE, null, where, args, null, null, "created_at ASC");
            while (c.moveToNext()) out.add(fromCursor(c)); } catch (Exception e) { SdkLogger.e("order context load failed", e); }
        finally { closeQuietly(c); }
        return out;
    }

    /**
     * Every unfinished row created at or before the cutoff is updated by its key in a separate
     * statement, not in one transaction. Only rows whose update touched a row are returned, and
     * those objects still hold the state they were loaded with, not EXPIRED.
     */
    public List<OrderContext> expireUnfinishedOlderThan(long createdBefore) {
        List<OrderContext> orders = loadByWhere("result_state NOT IN (?,?) AND created_at <= ?",
                new String[]{"COMPLETED", "EXPIRED", String.valueOf(createdBefore)});
        List<OrderContext> expired = new ArrayList<>();
        for (OrderContext order : orders) {
            ContentValues v = new ContentValues();
            v.put("result_state", "EXPIRED");
            // Each row is stamped with the time of its own update.
            v.put("updated_at", System.currentTimeMillis());
            try {
                if (getWritableDatabase().update(TABLE, v, "transaction_key=?", new String[]{order.transactionKey}) > 0)
                    expired.add(order);
            } catch (Exception e) { SdkLogger.e("order context expire failed", e); }
        }
        return expired;
    }

    /**
     * Clears the sealed token, reward and projection payloads but keeps the identifiers, token
     * hash, state and timestamps, so the row can still be found afterwards; failures are only
     * logged.
     */
    public void reduceToAudit(String transactionKey) {
        ContentValues v = new ContentValues(); v.putNull("purchase_token_sealed"); v.putNull("reward_json"); v.putNull("projection_json"); v.put("updated_at", System.currentTimeMillis());
        try { getWritableDatabase().update(TABLE, v, "transaction_key=?", new String[]{transactionKey}); } catch (Exception e) { SdkLogger.e("order context audit reduce failed", e); }
    }

    /**
     * Removing a key that does not exist changes nothing.
     */
    public void delete(String transactionKey) {
        try { getWritableDatabase().delete(TABLE, "transaction_key=?", new String[]{transactionKey}); } catch (Exception e) { SdkLogger.e("order context delete failed", e); }
    }

    /**
     * Argument order must match the OrderContext constructor, with client_purchase_id last.
     * getColumnIndexOrThrow makes a missing required column throw, and the callers' catch blocks
     * turn that into null or a shortened list.
     */
    private static OrderContext fromCursor(Cursor c) {
        return new OrderContext(c.getString(c.getColumnIndexOrThrow("transaction_key")), c.getString(c.getColumnIndexOrThrow("source")),
                c.getString(c.getColumnIndexOrThrow("product_id")), c.getString(c.getColumnIndexOrThrow("product_kind")),
                cursorString(c, "payment_backend_mode"),
                c.getString(c.getColumnIndexOrThrow("order_no")), c.getString(c.getColumnIndexOrThrow("purchase_token_sealed")),
                c.getString(c.getColumnIndexOrThrow("purchase_token_hash")), c.getString(c.getColumnIndexOrThrow("order_id")),
                c.getString(c.getColumnIndexOrThrow("reward_json")), c.getString(c.getColumnIndexOrThrow("grant_id")),
                c.getString(c.getColumnIndexOrThrow("projection_json")), c.getString(c.getColumnIndexOrThrow("result_state")),
                c.getInt(c.getColumnIndexOrThrow("purchase_state")), c.getInt(c.getColumnIndexOrThrow("attempt_count")),
                c.getLong(c.getColumnIndexOrThrow("created_at")), c.getLong(c.getColumnIndexOrThrow("updated_at")),
                cursorString(c, "client_purchase_id"));
    }

    /**
     * A lenient lookup for the columns added by upgrades: a cursor without the column gives ""
     * instead of throwing.
     */
    private static String cursorString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? "" : cursor.getString(index);
    }

    private static void closeQuietly(Cursor c) { if (c != null) { try { c.close(); } catch (Exception ignored) { } } }
}

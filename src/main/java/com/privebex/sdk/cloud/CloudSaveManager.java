/*
 * Keeps a per-account journal of host snapshots on disk and mirrors its newest entry to a cloud
 * route. initialSync must run first, since checkpointLocal, markCloudDirty and saveCloudNow do
 * nothing until initialAttemptStarted is set. It restores from a confirmed local copy or from the
 * cloud load, then marks the manager established. Each host edit is checkpointed into the journal
 * through the SnapshotProvider, then debounced on the Scheduler before uploadPending sends the
 * first unacknowledged entry. Failures back off through scheduleRetry, and the session counter
 * plus account checks drop async results that arrive after resetAccountSession or an account
 * switch.
 */
package com.privebex.sdk.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privebex.sdk.MergeCallback;
import com.privebex.sdk.SnapshotProvider;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.telemetry.TelemetryManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class CloudSaveManager {
    public interface RulesProvider { MergeRulesParser.ParsedRules getRules(); }
    public interface AccountProvider { String getUserId(); }
    public interface SnapshotProviderProvider { SnapshotProvider get(); }
    public interface MergeCallbackProvider { MergeCallback get(); }
    public interface Callback { void onResult(boolean ok, String errorCode); }

    /**
     * These values go to the Sink on every transition; in the Android constructor they become the
     * "state" field of the CloudSyncStateChanged event.
     */
    public static final String STATE_LOADING="LOADING", STATE_DIRTY="DIRTY", STATE_SAVING="SAVING", STATE_MERGING="MERGING", STATE_IDLE="IDLE", STATE_ERROR="ERROR";
    /**
     * The delay is indexed by failures, capped at the last slot: the first retry waits 5 s, then
     * 15 s, 30 s, and 60 s from the fourth onward.
     */
    private static final long[] RETRY_MS = {5000, 15000, 30000, 60000};

    private final File backupRoot;
    private final String packageName, fullKey;
    private final long maxBytes, debounceMillis;
    private final CloudSaveRoute route;
    private final SnapshotProviderProvider providers;
    private final Scheduler handler;
    private final Sink sink;
    private File confirmationRoot;
    /**
     * session is bumped only by resetAccountSession, so async callbacks that captured an older
     * value are ignored. changes counts business edits; initialSync compares it before and after
     * the load to see whether the player changed something meanwhile.
     */
    private final AtomicLong session = new AtomicLong(), changes = new AtomicLong();
    /**
     * saving allows one upload in flight, and syncing allows one initial sync; both are released
     * on completion, failure or stale callbacks that still pass current().
     */
    private final AtomicBoolean saving = new AtomicBoolean(), syncing = new AtomicBoolean();
    /**
     * capturePending is set when a checkpoint throws, and uploadPending refuses to upload until a
     * later checkpoint succeeds. This stops an older journal entry from being sent while the host
     * state it should reflect was never captured.
     */
    private volatile boolean initialAttemptStarted, established, stopped, capturePending;
    /**
     * cached holds the last snapshot known to match the cloud copy, either loaded and applied or
     * acknowledged after a save; it is reset to "{}" on account reset.
     */
    private volatile String state = STATE_IDLE, cached = "{}", account = "", application = "";
    private volatile LocalSnapshotJournal journal;
    private volatile AccountProvider accounts;
    private int failures;
    /**
     * Each holds its scheduled runnable so it can be cancelled; null means nothing of that kind is
     * queued.
     */
    private Runnable debounce, deadline, retry;

    interface Sink {
        void state(String state, String errorCode, boolean dirty);
        void saved(LocalSnapshotJournal.Entry entry);
    }
    interface Scheduler {
        void post(Runnable r); void postDelayed(Runnable r, long delay); void removeCallbacks(Runnable r); void clear();
    }

    /**
     * The scheduler and sink are injected here, and confirmationRoot stays null, so bind never
     * sets a confirmation root on this path. For example, package "pkg" and key "slot" give
     * fullKey "pkg.slot".
     */
    CloudSaveManager(File backupRoot, String packageName, String key, long maxBytes, long debounce,
                     CloudSaveRoute route, SnapshotProviderProvider providers, Scheduler scheduler, Sink sink) {
        this.backupRoot = backupRoot; this.packageName = packageName; this.maxBytes = maxBytes; this.debounceMillis = debounce;
        this.route = route; this.providers = providers; this.handler = scheduler; this.sink = sink; this.fullKey = packageName + "." + key;
    }

    public CloudSaveManager(Context context, CommonSdkConfig config, EventDispatcher dispatcher, CloudSaveRoute route,
                            SdkPreferences prefs, TelemetryManager telemetry, SnapshotProviderProvider providers,
                            MergeCallbackProvider ignored) {
        // Backup copies live under the app files directory, while confirmation markers go under
        // getNoBackupFilesDir, which Android excludes from automatic backup, so a restored backup
        // directory arrives without its confirmations.
        this(new File(context.getFilesDir(), "chsdk-cloud-backups"), context.getPackageName(), config.cloudSaveDataKey,
                config.cloudSaveMaxBytes, config.cloudSaveDebounceMillis(), route, providers, androidScheduler(),
                new Sink() {
                    @Override public void state(String state, String error, boolean dirty) {
                        // The dirty flag is persisted on every state change, not only on
                        // transitions into DIRTY.
                        prefs.putBoolean("cloud_dirty", dirty);
                        dispatcher.emit("CloudSyncStateChanged", Json.object().put("state", state).put("errorCode", error).put("backupMode", "SINGLE_DEVICE"));
                    }
                    @Override public void saved(LocalSnapshotJournal.Entry entry) {
                        // Only the first 8 characters of the entry hash are reported.
                        telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object().put("result", "saved")
                                .put("generation", entry.generation).put("hash", entry.hash.substring(0, 8)));
                    }
                });
        // This is assigned after this(...) returns, which is why the field cannot be final.
        this.confirmationRoot = new File(context.getNoBackupFilesDir(), "chsdk-cloud-confirmations");
    }

    /**
     * Every callback runs on the main looper, and clear removes every pending runnable and message
     * from that handler.
     */
    private static Scheduler androidScheduler() {
        Handler handler = new Handler(Looper.getMainLooper());
        return new Scheduler() {
            @Override public void post(Runnable r) { handler.post(r); }
            @Override public void postDelayed(Runnable r, long delay) { handler.postDelayed(r, delay); }
            @Override public void removeCallbacks(Runnable r) { handler.removeCallbacks(r); }
            @Override public void clear() { handler.removeCallbacksAndMessages(null); }
        };
    }

    public void setIdentityProvider(String applicationId, AccountProvider accountProvider) {
        // A null or empty application id falls back to the package name, which becomes part of the
        // journal scope.
        this.application = applicationId == null || applicationId.isEmpty() ? packageName : applicationId;
        this.accounts = accountProvider;
    }
    public void setRulesProvider(RulesProvider ignored) { /* Rules are not used. */ }
    public String getState() { return state; }
    public String getFullKey() { return fullKey; }
    public String getCachedRemoteSnapshot() { return cached; }

    /**
     * The journal is created lazily for the first non-empty account id and then pinned to it; a
     * different id, a stopped manager or a missing id throws instead. Because stopped is never
     * cleared, every bind after resetAccountSession throws.
     */
    private synchronized LocalSnapshotJournal bind() {
        AccountProvider provider = accounts;
        String id = provider == null ? "" : provider.getUserId();
        if (stopped || id == null || id.isEmpty()) throw new IllegalStateException("Cloud account is unavailable");
        if (journal != null && !account.equals(id)) throw new IllegalStateException("Cloud account changed without reset");
        if (journal == null) {
            account = id;
            journal = new LocalSnapshotJournal(backupRoot, application, id, fullKey, maxBytes);
            if (confirmationRoot != null) journal.setConfirmationRoot(confirmationRoot);
        }
        return journal;
    }
    /**
     * A result is still valid only if no reset happened, the session matches the captured one, and
     * both the bound account and the provider's current id equal the captured user.
     */
    private boolean current(long sessionId, String userId) {
        AccountProvider provider = accounts;
        return !stopped && sessionId == session.get() && userId.equals(account) && provider != null && userId.equals(provider.getUserId());
    }

    /**
     * The method returns true without writing when no SnapshotProvider exists, and also when the
     * snapshot has no persistable data and is skipped. It returns false only for a stale session
     * or an exception, and the exception path sets capturePending so the retry loop re-captures.
     */
    public boolean checkpointLocal() {
        if (!initialAttemptStarted || stopped) return false;
        changes.incrementAndGet();
        SnapshotProvider provider = providers.get();
        if (provider == null) return true;
        long sessionId = session.get();
        try {
            LocalSnapshotJournal target = bind();
            String userId = account;
            LocalSnapshot snapshot = buildLocalSnapshot(provider);
            // The snapshot may take time to build, so the session is re-checked before anything is
            // committed.
            if (!current(sessionId, userId)) return false;
            if (uploadAllowed(provider, snapshot, snapshot.migrated)) target.commit(snapshot.migrated);
            capturePending = false;
            return true;
        } catch (Exception e) { capturePending = true; SdkLogger.e("local cloud checkpoint failed", e); return false; }
    }

    public void initialSync(Callback callback) {
        if (stopped) { callback.onResult(false, "LOCAL_STORE_ERROR"); return; }
        AccountProvider provider = accounts;
        String id = provider == null ? "" : provider.getUserId();
        if (id == null || id.isEmpty()) { callback.onResult(false, "UNAUTHORIZED"); return; }
        // This is set before the busy check, so even a CLOUD_BUSY or failing attempt enables later
        // checkpoints.
        initialAttemptStarted = true;
        if (!syncing.compareAndSet(false, true)) { callback.onResult(false, "CLOUD_BUSY"); return; }
        long sessionId = session.get();
        SnapshotProvider snapshotProvider = providers.get();
        long beforeLoad = changes.get();
        setState(STATE_LOADING, "");
        try {
            LocalSnapshotJournal target = bind();
            String userId = account;
            if (snapshotProvider == null) throw new IllegalStateException("Snapshot provider is unavailable");
            String currentSnapshot = null;
            // A failure here leaves currentSnapshot null, which makes a local backup apply
            // directly instead of through tryApplySnapshot.
            try { currentSnapshot = snapshotProvider.buildSnapshot(); } catch (Throwable ignored) { }
            List<LocalSnapshotJournal.Entry> candidates = target.candidates();
            boolean confirmed = target.confirmed();
            SdkLogger.i("cloud initial decision: confirmed_local=" + confirmed + ", copies=" + candidates.size());
            // Local candidates are tried only when the journal is confirmed, in the order
            // candidates() returns them. The first one that migrates and has persistable data
            // finishes the sync without a cloud load; rejected copies are skipped.
            for (LocalSnapshotJournal.Entry candidate : confirmed ? candidates : Collections.<LocalSnapshotJournal.Entry>emptyList()) {
                String snapshot;
                try {
                    snapshot = normalizeSnapshot(snapshotProvider, candidate.payload, "local_backup");
                    if (!evaluateHasPersistableData(snapshotProvider, snapshot, "local_backup")) { continue; }
                }
                catch (RuntimeException e) { SdkLogger.w("local backup schema rejected"); continue; }
                setState(STATE_MERGING, "");
                // Without a current snapshot the backup is applied outright. Otherwise a failed
                // merge is acceptable only if the player made an edit after beforeLoad and that
                // edit was checkpointed instead.
                if (currentSnapshot == null) { snapshotProvider.applySnapshot(snapshot); target.commit(snapshot); }
                else if (snapshotProvider.tryApplySnapshot(currentSnapshot, snapshot)) target.commit(snapshot);
                else if (!preserveBusinessChanges(snapshotProvider, target, beforeLoad)) throw new IllegalStateException("Host projection changed without a business checkpoint; retrying restore");
                completeInitial(sessionId, userId, callback); return;
            }
            // The pre-load state serves as the base passed to tryApplySnapshot, and localVersion
            // marks which edits happened during the load.
            LocalSnapshot localState = buildLocalSnapshot(snapshotProvider);
            long localVersion = changes.get();
            // Only a 12-character hash prefix of the application, user and key scope is logged.
            SdkLogger.i("cloud load requested: scope=" + LocalSnapshotJournal.hash(application + ":" + userId + ":" + fullKey).substring(0, 12));
            route.load(fullKey, (status, payload, revision, errorCode, ignored) -> handler.post(() -> {
                if (!current(sessionId, userId)) return;
                try {
                    SdkLogger.i("cloud load result: status=" + status + ", bytes=" + (payload == null ? 0 : payload.getBytes(StandardCharsets.UTF_8).length));
                    boolean loaded = "SUCCESS".equals(status) || "NOT_FOUND".equals(status);
                    // Local changes made while loading win over the loaded snapshot.
                    if (loaded && changes.get() != localVersion && preserveBusinessChanges(snapshotProvider, target, localVersion)) {
                        setState(STATE_MERGING, "");
                        completeInitial(sessionId, userId, callback);
                        return;
                    }
                    if ("SUCCESS".equals(status)) {
                        String remoteSnapshot = normalizeSnapshot(snapshotProvider, payload, "remote");
                        if (!evaluateHasPersistableData(snapshotProvider, remoteSnapshot, "remote"))
                            throw new IllegalStateException("Cloud snapshot contains no player data");
                        // The remote copy is journaled and the journal confirmed before applying,
                        // but it is acknowledged only if the apply succeeds. Otherwise a newer
                        // local commit stays unacknowledged and completeInitial uploads it.
                        LocalSnapshotJournal.Entry remoteEntry = target.commit(remoteSnapshot);
                        target.confirm();
                        setState(STATE_MERGING, "");
                        if (snapshotProvider.tryApplySnapshot(localState.raw, remoteSnapshot)) {
                            target.acknowledge(remoteEntry);
                            cached = remoteSnapshot;
                        }
                        else if (!preserveBusinessChanges(snapshotProvider, target, localVersion))
                            throw new IllegalStateException("Host projection changed without a business checkpoint; retrying restore");
                    } else if ("NOT_FOUND".equals(status)) {
                        // When the cloud has nothing, the current local state is journaled, so
                        // pending() is true in completeInitial and an upload follows.
                        LocalSnapshot current = buildLocalSnapshot(snapshotProvider);
                        if (uploadAllowed(snapshotProvider, current, current.migrated)) target.commit(current.migrated);
                        setState(STATE_MERGING, "");
                    } else { initialFailure(sessionId, userId, callback, errorCode); return; }
                    completeInitial(sessionId, userId, callback);
                } catch (Throwable e) {
                    SdkLogger.e("cloud restore failed; local progress retained", e); initialFailure(sessionId, userId, callback, "LOCAL_STORE_ERROR");
                }
            }));
        } catch (Throwable e) {
            // Synchronous failures release syncing directly because no session check applies yet,
            // then enter the same backoff as async failures.
            SdkLogger.e("cloud initial sync failed", e); syncing.set(false); setState(STATE_ERROR, "LOCAL_STORE_ERROR");
            callback.onResult(false, "LOCAL_STORE_ERROR"); scheduleRetry();
        }
    }
    /**
     * This returns false when no edit happened since observedVersion, or when the current snapshot
     * has no persistable data; otherwise the snapshot is committed as the newest entry.
     */
    private boolean preserveBusinessChanges(SnapshotProvider provider, LocalSnapshotJournal target, long observedVersion) throws IOException {
        if (changes.get() == observedVersion) return false;
        LocalSnapshot snapshot = buildLocalSnapshot(provider);
        if (!uploadAllowed(provider, snapshot, snapshot.migrated)) return false;
        target.commit(snapshot.migrated); return true;
    }
    /**
     * A stale completion is dropped without touching syncing or calling the callback. A confirm
     * failure turns the whole sync into LOCAL_STORE_ERROR.
     */
    private void completeInitial(long sessionId, String userId, Callback callback) {
        if (!current(sessionId, userId)) return;
        try { journal.confirm(); } catch (Exception e) {
            initialFailure(sessionId, userId, callback, "LOCAL_STORE_ERROR"); return;
        }
        established = true; syncing.set(false); failures = 0;
        boolean pending = pending(); setState(pending ? STATE_DIRTY : STATE_IDLE, "");
        callback.onResult(true, ""); if (pending) handler.post(this::uploadPending);
    }
    /**
     * A null or empty error becomes CLOUD_TRANSPORT_ERROR before it is reported and retried.
     */
    private void initialFailure(long sessionId, String userId, Callback callback, String error) {
        if (!current(sessionId, userId)) return; syncing.set(false);
        String value = error == null || error.isEmpty() ? "CLOUD_TRANSPORT_ERROR" : error;
        setState(STATE_ERROR, value); callback.onResult(false, value); scheduleRetry();
    }
    /**
     * Pending means the first journal candidate is unacknowledged. Read errors count as pending,
     * so the reported dirty flag errs toward true.
     */
    private boolean pending() {
        try { if (journal == null) return false; List<LocalSnapshotJournal.Entry> candidates = journal.candidates(); return !candidates.isEmpty() && !journal.acknowledged(candidates.get(0)); }
        catch (Exception e) { SdkLogger.e("cannot read pending cloud backup", e); return true; }
    }

    /**
     * changes is incremented here and again inside checkpointLocal, so one call raises it by 2;
     * callers only test for inequality. Each call restarts the debounce, so with a debounce of
     * 2000 ms and calls every second, only the deadline fires, 30 s after the first call.
     */
    public void markCloudDirty(String reason) {
        if (!initialAttemptStarted || stopped) return; changes.incrementAndGet();
        if (!checkpointLocal()) { setState(STATE_ERROR, "LOCAL_STORE_ERROR"); scheduleRetry(); return; }
        handler.post(() -> {
            if (stopped) return; if (established && !saving.get()) setState(STATE_DIRTY, "");
            cancelDebounce(); debounce = () -> { debounce = null; cancelDeadline(); uploadPending(); };
            handler.postDelayed(debounce, debounceMillis);
            // The deadline forces an upload within 30 seconds even while the debounce keeps being restarted.
            if (deadline == null) {
                deadline = () -> { deadline = null; cancelDebounce(); uploadPending(); };
                handler.postDelayed(deadline, 30_000L);
            }
        });
    }
    /**
     * This is the immediate variant: after the same checkpoint it cancels both timers and uploads
     * on the next scheduler turn.
     */
    public void saveCloudNow(String reason) { if (!initialAttemptStarted || stopped) return; changes.incrementAndGet(); if (!checkpointLocal()) { setState(STATE_ERROR, "LOCAL_STORE_ERROR"); scheduleRetry(); return; } handler.post(() -> { cancelDebounce(); cancelDeadline(); uploadPending(); }); }
    private void cancelDebounce() { if (debounce != null) handler.removeCallbacks(debounce); debounce = null; }
    private void cancelDeadline() { if (deadline != null) handler.removeCallbacks(deadline); deadline = null; }

    /**
     * Uploads wait for an established session and never overlap, because saving is claimed by
     * compare-and-set.
     */
    private void uploadPending() {
        if (capturePending) { scheduleRetry(); return; }
        if (stopped || !established || !saving.compareAndSet(false, true)) return;
        long sessionId = session.get(); String userId = account; LocalSnapshotJournal target = journal; LocalSnapshotJournal.Entry entry;
        // When nothing is unacknowledged, the flag is released and the state returns to IDLE
        // without contacting the route.
        try { List<LocalSnapshotJournal.Entry> candidates = target.candidates(); if (candidates.isEmpty() || target.acknowledged(candidates.get(0))) { saving.set(false); setState(STATE_IDLE, ""); return; } entry = candidates.get(0); }
        catch (Exception e) { saving.set(false); setState(STATE_ERROR, "LOCAL_STORE_ERROR"); scheduleRetry(); return; }
        setState(STATE_SAVING, "");
        try {
            route.save(fullKey, entry.payload, (ok, error, ignored) -> handler.post(() -> {
                if (!current(sessionId, userId)) return; saving.set(false);
                if (ok) {
                    // If the acknowledgement cannot be written, the entry stays unacknowledged, so
                    // the retry uploads it again.
                    try { target.acknowledge(entry); } catch (Exception e) { setState(STATE_ERROR, "LOCAL_STORE_ERROR"); scheduleRetry(); return; }
                    failures = 0; cached = entry.payload;
                    SdkLogger.i("cloud saved: " + entry.payload.getBytes(StandardCharsets.UTF_8).length + " bytes, generation " + entry.generation + ", hash " + entry.hash.substring(0, 8));
                    sink.saved(entry); setState(pending() ? STATE_DIRTY : STATE_IDLE, "");
                    // A second pending check means a checkpoint landed during the upload, so
                    // another upload is chained right away.
                    if (pending()) handler.post(this::uploadPending);
                } else { setState(STATE_ERROR, error == null ? "CLOUD_TRANSPORT_ERROR" : error); scheduleRetry(); }
            }));
        } catch (RuntimeException e) { saving.set(false); setState(STATE_ERROR, "CLOUD_TRANSPORT_ERROR"); scheduleRetry(); }
    }
    /**
     * Only one retry is ever queued. failures caps at RETRY_MS.length - 1, so repeated failures
     * settle at 60 s until completeInitial or a successful save resets it to 0.
     */
    private void scheduleRetry() {
        handler.post(() -> {
            if (stopped || retry != null) return; long delay = RETRY_MS[Math.min(failures, RETRY_MS.length - 1)]; failures = Math.min(failures + 1, RETRY_MS.length - 1);
            // A retry first re-captures if the last checkpoint failed; if that fails again it
            // reschedules without attempting any cloud call.
            retry = () -> { retry = null; if (capturePending && !checkpointLocal()) { scheduleRetry(); return; } if (established) uploadPending(); else initialSync((ok,error) -> { }); };
            handler.postDelayed(retry, delay);
        });
    }
    /**
     * The reset is permanent: stopped is never cleared, the session bump invalidates in-flight
     * callbacks, and clear drops queued timers.
     */
    public void resetAccountSession() { stopped = true; session.incrementAndGet(); established = false; cached = "{}"; handler.clear(); }
    public void onHostStop() { if (established) saveCloudNow("background"); }
    /**
     * Restored connectivity cancels any waiting backoff and tries at once. failures is not reset,
     * so a further failure continues from the current backoff step.
     */
    public void onNetworkRestored() { handler.post(() -> { if (stopped || !initialAttemptStarted) return; if (retry != null) { handler.removeCallbacks(retry); retry = null; } if (established) uploadPending(); else initialSync((ok,error) -> { }); }); }
    /**
     * The dirty flag sent to the Sink is true while a capture is outstanding or the journal holds
     * an unacknowledged entry.
     */
    private void setState(String value, String error) { state = value; sink.state(value, error == null ? "" : error, capturePending || pending()); }
    static final class LocalSnapshot { final String raw, migrated; final boolean hasPersistableData; LocalSnapshot(String raw, String migrated, boolean hasPersistableData){this.raw=raw;this.migrated=migrated;this.hasPersistableData=hasPersistableData;} }
    /**
     * Provider failures and blank output become IllegalStateException. Persistability is judged on
     * the raw snapshot, while the stored form is the migrated one.
     */
    static LocalSnapshot buildLocalSnapshot(SnapshotProvider provider) { String raw; try { raw = provider.buildSnapshot(); } catch (Throwable e) { throw new IllegalStateException("buildSnapshot failed", e); } if (raw == null || raw.trim().isEmpty()) throw new IllegalStateException("buildSnapshot returned an empty value"); boolean hasData = evaluateHasPersistableData(provider, raw, "local"); return new LocalSnapshot(raw, normalizeSnapshot(provider, raw, "local"), hasData); }
    static boolean evaluateHasPersistableData(SnapshotProvider provider, String payload, String label) { try { return provider.hasPersistableData(payload); } catch (Throwable e) { throw new IllegalStateException(label + " hasPersistableData failed", e); } }
    /**
     * All three checks must pass. Callers pass snapshot.migrated as payload, so the migrated form
     * is checked twice.
     */
    static boolean uploadAllowed(SnapshotProvider provider, LocalSnapshot snapshot, String payload) { return snapshot.hasPersistableData && evaluateHasPersistableData(provider, snapshot.migrated, "migrated") && evaluateHasPersistableData(provider, payload, "payload"); }
    /**
     * The migrated snapshot must be non-blank and must parse as a JSON object; any failure is
     * rethrown with the label naming its source.
     */
    private static String normalizeSnapshot(SnapshotProvider provider, String raw, String label) { String migrated; try { migrated = provider.migrateSnapshot(raw); } catch (Throwable e) { throw new IllegalStateException(label + " snapshot migration failed", e); } if (migrated == null || migrated.trim().isEmpty()) throw new IllegalStateException("Empty migrated snapshot"); try { new JSONObject(migrated); } catch (Exception e) { throw new IllegalStateException(label + " snapshot is not valid JSON after migration", e); } return migrated; }
}

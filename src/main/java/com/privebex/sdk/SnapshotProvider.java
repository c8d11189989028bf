package com.privebex.sdk;

/** The host's game state as JSON snapshots, for cloud save and restore. */
public interface SnapshotProvider {
    String buildSnapshot();

    boolean tryApplySnapshot(String currentSnapshotJson, String snapshotJson);

    void applySnapshot(String snapshotJson);

    String migrateSnapshot(String snapshotJson);

    boolean hasPersistableData(String snapshotJson);
}

/*
 * Keeps a durable local journal of backup JSON payloads for one app, user and key identity. commit
 * checks a payload and writes the next numbered snapshot record. candidates reads back, newest
 * first, the records that pass every integrity check. acknowledge writes a per-generation marker
 * holding that snapshot's hash, and acknowledged checks it. A separate confirmation marker can sit
 * under another root chosen with setConfirmationRoot. Files are written to a synced temporary file
 * and then renamed, and every public method is synchronized on the instance.
 */
package com.privebex.sdk.cloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local backup snapshots and their acknowledgement records, kept in a directory named after a
 * hash of the backup identity. Only the newest three of each kind are retained.
 */
public final class LocalSnapshotJournal {
    public static final class Entry {
        /**
         * hash is the SHA-256 of scope, generation and payload, and it is the content an
         * acknowledgement file must match.
         */
        public final long generation; public final String payload; public final String hash;
        Entry(long generation, String payload, String hash) {
            this.generation = generation; this.payload = payload; this.hash = hash;
        }
    }

    private final File directory;
    private final String scope;
    /**
     * Starts as the snapshot directory and can be moved by setConfirmationRoot, so it is not
     * final.
     */
    private File confirmationDirectory;
    private final long maxBytes;

    public LocalSnapshotJournal(File root, String applicationId, String userId, String keyId, long maxBytes) {
        if (applicationId == null || applicationId.isEmpty() || userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("Cloud backup identity is required");
        }
        // Length prefixes keep identities apart: app "ab" with user "c" hashes "2:ab1:c…" while
        // app "a" with user "bc" hashes "1:a2:bc…". The directory name is the hex digest, not the
        // raw identity.
        scope = hash(applicationId.length() + ":" + applicationId + userId.length() + ":" + userId + keyId);
        directory = new File(root, scope);
        confirmationDirectory = directory;
        this.maxBytes = maxBytes;
    }

    public synchronized List<Entry> candidates() throws IOException {
        List<Entry> out = new ArrayList<>();
        for (File f : files("snapshot-")) {
            try {
                JSONObject o = new JSONObject(read(f));
                long generation = o.getLong("generation");
                String payload = o.getString("payload");
                String stored = o.getString("hash");
                // A record counts only if it has version 1 and its own scope, its positive
                // generation matches the file name, the recomputed hash matches, and the payload
                // fits maxBytes, so a renamed file or one copied from another scope is rejected.
                if (o.getInt("version") == 1 && scope.equals(o.getString("scope")) && generation > 0
                        && f.getName().equals(name("snapshot-", generation))
                        && stored.equals(hash(scope + ":" + generation + ":" + payload))
                        && payload.getBytes(StandardCharsets.UTF_8).length <= maxBytes) {
                    // The payload must also parse as JSON; any parse or missing-field error lands
                    // in the catch and skips that file silently.
                    new JSONObject(payload); out.add(new Entry(generation, payload, stored));
                }
            } catch (Exception ignored) { }
        }
        Collections.sort(out, (a, b) -> Long.compare(b.generation, a.generation));
        return out;
    }

    /** Durably commits the payload; a payload equal to the newest snapshot reuses that snapshot. */
    public synchronized Entry commit(String payload) throws IOException {
        try { new JSONObject(payload); } catch (Exception e) { throw new IOException("Invalid backup JSON", e); }
        if (payload.getBytes(StandardCharsets.UTF_8).length > maxBytes) {
            throw new IOException("Backup is too large");
        }
        List<Entry> candidates = candidates();
        // Only the newest valid snapshot is compared; an identical payload returns it without
        // writing, so repeated commits do not create new generations.
        if (!candidates.isEmpty() && candidates.get(0).payload.equals(payload)) return candidates.get(0);
        long generation = 1;
        // The next generation is one past the highest number in any snapshot file name, valid or
        // not, so files …5 and …7 give 8. Names that do not parse are skipped.
        for (File f : files("snapshot-")) {
            try {
                long value = number(f, "snapshot-");
                // Fails rather than letting value + 1 overflow.
                if (value == Long.MAX_VALUE) throw new IOException("Backup generation is exhausted");
                generation = Math.max(generation, value + 1);
            }
            catch (NumberFormatException ignored) { }
        }
        String digest = hash(scope + ":" + generation + ":" + payload);
        try { write(name("snapshot-", generation), new JSONObject().put("version", 1).put("scope", scope)
                .put("generation", generation).put("payload", payload).put("hash", digest).toString()); }
        catch (JSONException e) { throw new IOException("Cannot encode backup", e); }
        // Pruning after the write keeps the three highest generations, including the new one.
        prune("snapshot-", 3);
        return new Entry(generation, payload, digest);
    }

    /**
     * True only if that generation's ack file holds exactly this snapshot's hash, so an ack left
     * by a different payload at the same generation does not count; an unreadable file counts as
     * unacknowledged.
     */
    public synchronized boolean acknowledged(Entry entry) throws IOException {
        File f = new File(directory, name("ack-", entry.generation));
        if (!f.isFile()) return false;
        try { return read(f).equals(entry.hash); } catch (IOException e) { return false; }
    }

    public synchronized void acknowledge(Entry entry) throws IOException {
        // The write is skipped when a matching ack already exists; pruning then keeps the three
        // newest ack files.
        if (!acknowledged(entry)) write(name("ack-", entry.generation), entry.hash);
        prune("ack-", 3);
    }

    public synchronized boolean confirmed() throws IOException {
        File file = new File(confirmationDirectory, "confirmed-v2.json");
        // The marker's content comes from the scope, so a marker copied from another identity's
        // directory does not match.
        return file.isFile() && read(file).equals(hash(scope + ":confirmed-v2"));
    }

    public synchronized void confirm() throws IOException {
        if (!confirmed()) write(confirmationDirectory, "confirmed-v2.json", hash(scope + ":confirmed-v2"));
    }

    /**
     * Keeps the scope-named subdirectory under the new root; it affects only confirm and confirmed
     * calls made after it.
     */
    void setConfirmationRoot(File root) { confirmationDirectory = new File(root, scope); }

    private List<File> files(final String prefix) throws IOException {
        // A missing directory means nothing has been committed yet; a null listing of an existing
        // path is treated as an error.
        if (!directory.exists()) return new ArrayList<>();
        File[] found = directory.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".json"));
        if (found == null) throw new IOException("Cannot list local backups");
        return new ArrayList<>(Arrays.asList(found));
    }

    private void prune(String prefix, int keep) throws IOException {
        List<File> files = files(prefix);
        // Names are zero-padded to 19 digits, so reverse string order equals reverse numeric
        // order; without padding "10" would sort before "9". Failed deletes are ignored.
        Collections.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
        for (int i = keep; i < files.size(); i++) files.get(i).delete();
    }

    private static String name(String prefix, long generation) {
        // Nineteen digits fit any non-negative long, so generation 42 becomes
        // "snapshot-0000000000000000042.json".
        return prefix + String.format(Locale.ROOT, "%019d", generation) + ".json";
    }
    private static long number(File f, String prefix) {
        // Strips the prefix and the five-character ".json" suffix; a non-numeric middle throws
        // NumberFormatException.
        return Long.parseLong(f.getName().substring(prefix.length(), f.getName().length() - 5));
    }
    private String read(File file) throws IOException {
        // The limit is derived from maxBytes plus fixed headroom, so maxBytes 1000 allows 10,096
        // bytes; it is checked on the stated file length and again while reading.
        if (file.length() > maxBytes * 6 + 4096) throw new IOException("Backup record is too large");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > maxBytes * 6 + 4096) throw new IOException("Backup record is too large");
                output.write(buffer, 0, read);
            }
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
    private void write(String name, String value) throws IOException {
        write(directory, name, value);
    }
    private void write(File targetDirectory, String name, String value) throws IOException {
        // The directory is created on the first write.
        if (!targetDirectory.isDirectory() && !targetDirectory.mkdirs()) throw new IOException("Cannot create backup directory");
        File target = new File(targetDirectory, name); File tmp = new File(targetDirectory, name + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            // The data is synced before the rename, so the target holds either the old record or
            // the complete new one. A leftover ".json.tmp" file fails the ".json" suffix filter in
            // files() and is ignored.
            out.write(value.getBytes(StandardCharsets.UTF_8)); out.flush(); out.getFD().sync();
        }
        if (!tmp.renameTo(target)) throw new IOException("Cannot commit local backup");
    }
    /**
     * Returns 64 lowercase hex characters; a missing SHA-256 provider is treated as fatal.
     */
    static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException("SHA-256 is unavailable", e); }
    }
}

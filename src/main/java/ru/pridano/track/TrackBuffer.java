package ru.pridano.track;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logs GPS fixes to an append-only file (jsonl) in internal storage and hands
 * them out in batches for upload.
 *
 * Flow:
 *  - append() writes every fix to FILE (jsonl, one compact JSON object per line).
 *  - drainTwoPhase() moves the stored points to PENDING under a batch token;
 *    ack() deletes PENDING once the token and point count match, so fixes
 *    arriving mid-upload stay in FILE.
 *
 * The last fix and its time are also persisted to prefs, throttled to PREFS_EVERY_MS.
 */
class TrackBuffer {
    private static final String PREFS = "kolesim_track";
    private static final String FILE = "track.jsonl";
    private static final String PENDING = "track.pending"; // handed-out points awaiting ack
    private static final String TAKEN = "track.taken"; // temporary name of the active file while it is drained
    private static final long MAX_BYTES = 20L * 1024 * 1024; // appends stop once FILE exceeds this
    private static final long PREFS_EVERY_MS = 5000L;

    private static TrackBuffer instance;
    private static final Object LOCK = new Object();
    private final Context context;

    private int memCount;
    private long memLastAt;
    private long memLastFixAt;
    private Location memLastFix;
    private int pendingCount;      // points in PENDING awaiting ack
    
    // Points discarded for poor accuracy; reset by resetDropped().
    private int droppedAcc = 0;
    private float lastDroppedAcc = 0f;

    private long lastPrefsWrite = 0L; // last time memCount+lastAt were persisted to prefs
    private long lastFixPrefsWrite = 0L; // last time lastFixAt was persisted

    /*
     * Counts a point discarded for poor accuracy and remembers its accuracy.
     */
    public synchronized void markDropped(float accuracyM) {
        // Guarded by this object's monitor, not LOCK, so these counters never contend with file
        // work.
        droppedAcc++;
        lastDroppedAcc = accuracyM;
        // Kept in memory only, not written to disk.
    }

    /** Points discarded since the last reset. */
    public synchronized int droppedCount() {
        return droppedAcc;
    }

    /** Accuracy of the last discarded point. */
    public synchronized float lastDroppedAccuracy() {
        return lastDroppedAcc;
    }

    /** Zeroes the discarded-point counter. */
    public synchronized void resetDropped() {
        droppedAcc = 0;
        lastDroppedAcc = 0f;
    }

    static TrackBuffer get(Context c) {
        synchronized (LOCK) {
            if (instance == null) instance = new TrackBuffer(c);
            return instance;
        }
    }

    private TrackBuffer(Context c) {
        // Holds the application context so the singleton outlives no Activity.
        this.context = c.getApplicationContext();
        SharedPreferences p = prefs();
        this.memCount = p.getInt("count", 0);
        this.memLastAt = p.getLong("lastAt", 0L);
        this.memLastFixAt = p.getLong("lastFixAt", 0L);
        // Unacknowledged points may have survived a restart in PENDING.
        this.pendingCount = countLines(new File(this.context.getFilesDir(), PENDING));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    void append(Location loc) {
        append(loc, null);
    }

    /*
     * Adds a point. A non-null drop is stored as the point's "drop" tag.
     */
    void append(Location loc, String drop) {
        JSONObject o = new JSONObject();
        try {
            if (drop != null) {
                o.put("drop", drop);
            }
            o.put("lat", loc.getLatitude());
            o.put("lng", loc.getLongitude());
            // Fixes without a time (0) get the wall-clock time of the append instead.
            o.put("t", loc.getTime() > 0 ? loc.getTime() : System.currentTimeMillis());
            // One decimal place: 4.567 m becomes round(45.67) = 46, stored as 4.6.
            if (loc.hasAccuracy()) o.put("acc", Math.round(loc.getAccuracy() * 10) / 10.0);       // м, 0.1
            // Two decimal places: 3.14159 m/s becomes round(314.159) = 314, stored as 3.14.
            if (loc.hasSpeed()) o.put("spd", Math.round(loc.getSpeed() * 100) / 100.0);           // м/с, 0.01
            if (loc.hasBearing()) o.put("brg", Math.round(loc.getBearing()));                      // °
            if (loc.hasAltitude()) o.put("alt", Math.round(loc.getAltitude()));
            String prov = loc.getProvider();
            if (prov != null && !prov.isEmpty()) o.put("prov", prov);
            // Elapsed-realtime nanoseconds converted to milliseconds; 0 when the fix carries none,
            // and then the field is omitted.
            long mono = loc.getElapsedRealtimeNanos() / 1_000_000L;
            if (mono > 0) o.put("mono", mono);
            if (isMock(loc)) o.put("mock", true);
        } catch (Exception e) {
            // A field could not be serialised; the point is skipped silently.
            return;
        }
        synchronized (LOCK) {
            File f = new File(context.getFilesDir(), FILE);
            // Checked before writing, so FILE can end up one line larger than MAX_BYTES; once
            // over, every append is refused until a drain empties it.
            if (f.length() > MAX_BYTES) {
                setProblem("buffer_full");
                return;
            }
        
            try (FileOutputStream fos = new FileOutputStream(f, true)) {
                fos.write((o.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Point was not written (disk full/I/O); flag the problem.
                Log.e(KolesimTrackService.TAG, "не смогли записать точку на диск", e);
                setProblem("write_failed");
                return;
            }
        
            memCount++;
            long now = System.currentTimeMillis();
            memLastAt = now;
            // Prefs are written at most once per PREFS_EVERY_MS, so after a process kill the
            // persisted count and lastAt can trail the file by up to about 5 s of points.
            if (now - lastPrefsWrite > PREFS_EVERY_MS) {
                lastPrefsWrite = now;
                prefs().edit().putInt("count", memCount).putLong("lastAt", memLastAt).apply();
            }
        }
    }

    private static boolean isMock(Location loc) {
        try {
            // isMock() exists from API 31; older releases only have isFromMockProvider(). Any
            // throw is reported as not mock.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return loc.isMock();
            return loc.isFromMockProvider();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Read all SAVED points as one array and CLEAR. */
    JSONArray drain() {
        JSONArray arr = new JSONArray();
        synchronized (LOCK) {
            File pending = new File(context.getFilesDir(), PENDING);
            File file = new File(context.getFilesDir(), FILE);
            File taken = new File(context.getFilesDir(), TAKEN);
        
            // Recover leftovers from a previous send attempt.
            if (pending.exists()) {
                if (readInto(pending, arr)) pending.delete();
            }
            if (taken.exists()) {
                if (readInto(taken, arr)) taken.delete();
            }
            // A TAKEN left unread keeps the active file where it is, so the rename can't overwrite it.
            if (file.exists() && !taken.exists()) {
                // Atomic pickup: move the active file, the writer will recreate a new one on the next append.
                if (file.renameTo(taken)) {
                    if (readInto(taken, arr)) taken.delete();
                } else {
                    // Rename failed: read the active file directly,
                    // delete right after full read.
                    if (readInto(file, arr)) file.delete();
                }
            }
            memCount = 0;
            pendingCount = 0;
            // Plain drain() also drops the two-phase token, so a later ack() for it returns false.
            prefs().edit().putInt("count", 0).remove("pendingBatch").apply();
        }
        return arr;
    }

    /**
     * Two-phase pickup for sending: moves all stored points into PENDING and
     * returns them with a batch token. While a previous PENDING is still
     * unacknowledged its token is reused; points appended meanwhile keep
     * accumulating in FILE. Returns {"points":[...],"batch":"<token>"};
     * "batch" is omitted when there are no points.
     */
    JSONObject drainTwoPhase() {
        JSONObject out = new JSONObject();
        JSONArray arr = new JSONArray();
        synchronized (LOCK) {
            File dir = context.getFilesDir();
            File pending = new File(dir, PENDING);
            File file = new File(dir, FILE);
            File taken = new File(dir, TAKEN);

            // Sampled before this drain adds anything: the stored token is reused only when
            // PENDING already held an unacknowledged batch, so a retry keeps its token while a
            // fresh batch gets a new one.
            boolean carry = pending.exists() && pending.length() > 0;
            // Move leftovers from a broken previous drain into PENDING without
            // losing points.
            if (taken.exists()) {
                // Order matters: older leftovers go into PENDING before the current FILE, so
                // points stay oldest first.
                if (appendFile(taken, pending)) taken.delete();
            }
            // A TAKEN that could not be moved keeps the active file where it is, so the rename can't
            // overwrite it.
            if (file.exists() && !taken.exists()) {
                // Move current points from the active file into PENDING.
                if (file.renameTo(taken)) {
                    if (appendFile(taken, pending)) taken.delete();
                } else {
                    if (appendFile(file, pending)) file.delete();
                }
            }
            memCount = 0;
            SharedPreferences p = prefs();
            String batch = null;
            String storedBatch = p.getString("pendingBatch", null);
            if (pending.exists() && pending.length() > 0) {
                // A reused token can now cover more points than first handed out, since new FILE
                // points were merged in; an ack carrying the old count then fails in ack().
                if (carry && storedBatch != null) batch = storedBatch;
                else batch = "b" + System.currentTimeMillis();
                readInto(pending, arr);
                pendingCount = arr.length();
                prefs().edit().putString("pendingBatch", batch).putInt("count", 0).apply();
            } else {
                pendingCount = 0;
                prefs().edit().remove("pendingBatch").putInt("count", 0).apply();
            }
            try {
                out.put("points", arr);
                if (batch != null) out.put("batch", batch);
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /**
     * Deletes PENDING and clears the batch ONLY when both the token and the
     * point count match; otherwise the batch stays in place.
     */
    boolean ack(String batch, int uploadedCount) {
        synchronized (LOCK) {
            SharedPreferences p = prefs();
            String pb = p.getString("pendingBatch", null);
            // Null on either side, or a different token, leaves PENDING untouched.
            if (batch == null || pb == null || !pb.equals(batch)) return false;
            File pending = new File(context.getFilesDir(), PENDING);
            // Counts the points in PENDING as it is now, not the size returned by
            // drainTwoPhase().
            if (countLines(pending) != uploadedCount) return false;
            pending.delete();
            pendingCount = 0;
            p.edit().remove("pendingBatch").apply();
            return true;
        }
    }

    /**
     * Appends src to dst whole or not at all: a copy that fails part-way is cut back off dst.
     * Returns false when src was not copied and must stay.
     */
    private static boolean appendFile(File src, File dst) {
        long had = dst.length();
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst, true)) {
            byte[] b = new byte[64 * 1024];
            int n;
            try {
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
            } catch (IOException e) {
                out.getChannel().truncate(had);
                throw e;
            }
            return true;
        } catch (IOException e) {
            Log.e(KolesimTrackService.TAG, "не смогли перенести точки в пачку", e);
            return false;
        }
    }

    /** One stored point, or null for a blank or broken line, which is skipped. */
    private static JSONObject parsePoint(String line) {
        line = line.trim();
        if (line.isEmpty()) return null;
        try {
            return new JSONObject(line);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Missing file or I/O error counts as 0; only lines that parsePoint() takes, as readInto() does,
     * are counted.
     */
    private static int countLines(File f) {
        int n = 0;
        if (f == null || !f.exists()) return 0;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (parsePoint(line) != null) n++;
            }
        } catch (IOException ignored) {
        }
        return n;
    }

    /*
     * Parse the file into JSONArray: one broken line must not block the rest.
     */
    private boolean readInto(File f, JSONArray arr) {
        // I/O failure stops reading, keeps whatever was already added to arr and returns false.
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                JSONObject point = parsePoint(line);
                if (point != null) arr.put(point);
            }
            return true;
        } catch (IOException e) {
            Log.e(KolesimTrackService.TAG, "не смогли прочитать накопленное", e);
            return false;
        }
    }

    int count() {
        synchronized (LOCK) {
            // Unacknowledged PENDING points are still counted.
            return memCount + pendingCount;
        }
    }

    long lastAt() {
        synchronized (LOCK) {
            return memLastAt;
        }
    }

    /**
     * Records the time of any fix and caches the fix itself. The time and the
     * fix's lat/lng/acc/time are persisted together in one prefs write, at most
     * every PREFS_EVERY_MS.
     */
    void markFix(Location fix) {
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            memLastFixAt = now;
            if (fix != null) memLastFix = fix;
            // Throttled: within PREFS_EVERY_MS only the in-memory time and fix are updated.
            if (now - lastFixPrefsWrite < PREFS_EVERY_MS) return;
            lastFixPrefsWrite = now;
        }
        // Prefs are written outside LOCK; the throttle stamp was already claimed under it, so only
        // one caller per interval gets here.
        SharedPreferences.Editor e = prefs().edit().putLong("lastFixAt", now);
        if (fix != null) {
            // SharedPreferences has no double type; raw long bits keep full precision for lat/lng.
            e.putLong("lastFixLatBits", Double.doubleToRawLongBits(fix.getLatitude()))
                    .putLong("lastFixLngBits", Double.doubleToRawLongBits(fix.getLongitude()))
                    .putFloat("lastFixAcc", fix.hasAccuracy() ? fix.getAccuracy() : -1f)
                    .putLong("lastFixTime", fix.getTime() > 0 ? fix.getTime() : now);
        }
        e.apply();
    }

    /** Time of the last fix (0 if none). */
    long lastFixAt() {
        synchronized (LOCK) {
            // Falls back to prefs only while memory still holds 0, i.e. before the first markFix()
            // since start.
            if (memLastFixAt > 0) return memLastFixAt;
        }
        return prefs().getLong("lastFixAt", 0L);
    }

    /**
     * The last fix as JSON, from memory or, after a restart, from prefs.
     * null — if nothing has been saved.
     */
    JSONObject lastFix() {
        Location f;
        synchronized (LOCK) {
            f = memLastFix;
        }
        try {
            JSONObject o = new JSONObject();
            if (f != null) {
                o.put("lat", f.getLatitude());
                o.put("lng", f.getLongitude());
                o.put("acc", f.hasAccuracy() ? f.getAccuracy() : -1.0);
                o.put("t", f.getTime() > 0 ? f.getTime() : System.currentTimeMillis());
                return o;
            }
            // No fix in memory: restore the one persisted as raw bits.
            SharedPreferences p = prefs();
            // Both coordinates must exist; acc defaults to -1 and t to 0 when only those keys are
            // missing.
            if (p.contains("lastFixLatBits") && p.contains("lastFixLngBits")) {
                o.put("lat", Double.longBitsToDouble(p.getLong("lastFixLatBits", 0L)));
                o.put("lng", Double.longBitsToDouble(p.getLong("lastFixLngBits", 0L)));
                o.put("acc", p.getFloat("lastFixAcc", -1f));
                o.put("t", p.getLong("lastFixTime", 0L));
                return o;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Null clears the stored problem; any other value replaces it.
     */
    void setProblem(String problemOrNull) {
        SharedPreferences.Editor e = prefs().edit();
        if (problemOrNull == null) e.remove("problem");
        else e.putString("problem", problemOrNull);
        e.apply();
    }

    String problem() {
        return prefs().getString("problem", null);
    }
}

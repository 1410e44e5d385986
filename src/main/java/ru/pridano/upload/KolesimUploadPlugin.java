/*
 * A Capacitor plugin that stages upload files in a cache subfolder and hands jobs to WorkManager.
 * The caller first calls begin to create an empty file with a random prefix, then calls append
 * repeatedly to add decoded base64 chunks, then calls enqueue to write the job JSON into the same
 * folder and schedule UploadWorker with that file's path. status combines the latest WorkManager
 * state for the job's unique work name with counts read from the job file. Each begin call also
 * prunes entries older than MAX_AGE_MS from the folder.
 */
package ru.pridano.upload;

import android.util.Base64;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Фоновая загрузка файлов через WorkManager с NetworkType.CONNECTED.
 *
 * API:
 *   begin(name?)                      → { path }    временный файл в cache
 *   append({ path, dataB64 })         → { size }    дописать чанк base64 в файл
 *   enqueue({ job })                  → { queued }  job = { id, ... } сохраняется в файл и ставится в очередь
 *   status({ id })                    → { state, filesTotal?, filesDone? }
 *
 * Файлы в папке загрузок старше ~3 суток удаляются при вызове begin().
 */
@CapacitorPlugin(name = "KolesimUpload")
public class KolesimUploadPlugin extends Plugin {

    /**
     * Three days: 3*24*60*60*1000 = 259,200,000 ms, compared against file modification times in
     * cleanupOld.
     */
    private static final long MAX_AGE_MS = 3 * 24 * 60 * 60 * 1000L;
    static final String DIR = "kc-uploads";

    /**
     * The mkdirs result is ignored, so the folder is recreated whenever the cache was cleared, and
     * the File is returned even if creation failed.
     */
    private File uploadsDir() {
        File dir = new File(getContext().getCacheDir(), DIR);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    @PluginMethod
    public void begin(PluginCall call) {
        String name = call.getString("name", "file");
        File dir = uploadsDir();
        cleanupOld(dir);
        // Every character outside letters, digits, dot, underscore and dash becomes an underscore,
        // e.g. "фото 1.jpg" → "_____1.jpg".
        String safeName = name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeps the last 60 characters so the extension survives truncation.
        if (safeName.length() > 60) safeName = safeName.substring(safeName.length() - 60);
        // An empty or dot-leading name gets a "file" prefix, e.g. ".jpg" → "file.jpg", so no
        // hidden or nameless file is made.
        if (safeName.isEmpty() || safeName.startsWith(".")) safeName = "file" + safeName;
        // An 8-character random UUID prefix keeps repeated uploads of the same name apart.
        File out = new File(dir, UUID.randomUUID().toString().substring(0,8) + "-" + safeName);
        try {
            // createNewFile returns false if the name already exists, so an existing file is never
            // reused.
            if (!out.createNewFile()) {
                call.reject("не удалось создать файл");
                return;
            }
        } catch (IOException e) {
            call.reject("не удалось создать файл: " + e.getMessage());
            return;
        }
        JSObject r = new JSObject().put("path", out.getAbsolutePath());
        call.resolve(r);
    }

    @PluginMethod
    public void append(PluginCall call) {
        String pathArg = call.getString("path");
        String dataB64 = call.getString("dataB64");
        if (pathArg == null || pathArg.isEmpty() || dataB64 == null || dataB64.isEmpty()) {
            call.reject("нужны path и dataB64"); return;
        }
        File out = new File(pathArg);
        // Защита от path traversal — нельзя писать за пределы uploadsDir
        try {
            // Canonical paths resolve ".." and symlinks; the trailing separator stops a sibling
            // such as "kc-uploads2" from passing the prefix check.
            String base = uploadsDir().getCanonicalPath() + File.separator;
            if (!out.getCanonicalPath().startsWith(base)) {
                call.reject("path вне папки загрузок"); return;
            }
        } catch (IOException e) {
            call.reject("плохой path: " + e.getMessage()); return;
        }
        if (!out.exists()) { call.reject("файла нет — сначала begin()"); return; }

        byte[] bytes;
        try {
            String raw = dataB64;
            // Strips a data URL header, e.g. "data:image/png;base64,AAAA" → "AAAA".
            if (raw.startsWith("data:")) {
                int comma = raw.indexOf(',');
                if (comma >= 0) raw = raw.substring(comma + 1);
            }
            bytes = Base64.decode(raw, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("не удалось разобрать base64"); return;
        }
        // Append mode makes chunks concatenate in call order, so callers must send them
        // sequentially.
        try (FileOutputStream fos = new FileOutputStream(out, /*append*/ true)) {
            fos.write(bytes);
        } catch (IOException e) {
            call.reject("не удалось дописать: " + e.getMessage()); return;
        }
        // Returns the whole file length after this chunk, not the chunk size.
        call.resolve(new JSObject().put("size", out.length()));
    }

    @PluginMethod
    public void enqueue(PluginCall call) {
        JSObject job = call.getObject("job");
        if (job == null) { call.reject("нужен job"); return; }
        String id = job.getString("id");
        if (id == null || id.isEmpty()) { call.reject("нужен job.id"); return; }
        // Same sanitizing as in status, so both derive the same job file and work name.
        String safeId = id.replaceAll("[^A-Za-z0-9._-]", "_");
        File jobFile = new File(uploadsDir(), safeId + ".job.json");
        // Overwrites any earlier job file with the same id.
        try (FileOutputStream fos = new FileOutputStream(jobFile)) {
            fos.write(job.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            call.reject("не удалось сохранить задание: " + e.getMessage());
            return;
        }

        Data input = new Data.Builder().putString(UploadWorker.KEY_JOB_PATH, jobFile.getAbsolutePath()).build();
        // Failed attempts retry with exponential backoff starting at 10 seconds, and each run
        // waits for a connected network.
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setInputData(input)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build();
        // With KEEP, a request is dropped while unfinished work of the same name exists, though
        // the job file above was already rewritten.
        WorkManager.getInstance(getContext()).enqueueUniqueWork(
                "kc-upload-" + safeId, ExistingWorkPolicy.KEEP, req);
        // Resolves queued=true even when KEEP dropped the request.
        call.resolve(new JSObject().put("queued", true));
    }

    @PluginMethod
    public void status(PluginCall call) {
        String id = call.getString("id");
        if (id == null || id.isEmpty()) { call.reject("нужен id"); return; }
        String safeId = id.replaceAll("[^A-Za-z0-9._-]", "_");
        String state = "UNKNOWN";
        try {
            // Blocks up to 3 seconds; a timeout or any other failure leaves the state as UNKNOWN.
            List<WorkInfo> infos = WorkManager.getInstance(getContext())
                    .getWorkInfosForUniqueWork("kc-upload-" + safeId).get(3, TimeUnit.SECONDS);
            if (infos != null && !infos.isEmpty()) {
                // Takes the last entry's state name, e.g. ENQUEUED, RUNNING or SUCCEEDED.
                state = infos.get(infos.size() - 1).getState().name();
            }
        } catch (Exception ignored) {}
        JSObject r = new JSObject().put("state", state);
        // опционально — приложить прогресс из job-файла
        File jobFile = new File(uploadsDir(), safeId + ".job.json");
        if (jobFile.exists()) {
            try {
                JSONObject jo = UploadWorker.readJobFile(jobFile);
                // An entry counts as done if it has an "uploaded" key, whatever its value.
                if (jo != null && jo.has("files")) {
                    int total = jo.getJSONArray("files").length();
                    int done = 0;
                    for (int i = 0; i < total; i++) {
                        if (jo.getJSONArray("files").getJSONObject(i).has("uploaded")) done++;
                    }
                    r.put("filesTotal", total).put("filesDone", done);
                }
            } catch (Exception ignored) {}
        }
        call.resolve(r);
    }

    private void cleanupOld(File dir) {
        try {
            File[] children = dir.listFiles();
            if (children == null) return;
            long now = System.currentTimeMillis();
            for (File f : children) {
                // Job JSON files age out too; the delete result is ignored, so a failed delete is
                // retried on the next begin.
                if (now - f.lastModified() > MAX_AGE_MS) f.delete();
            }
        } catch (Throwable ignored) {}
    }
}

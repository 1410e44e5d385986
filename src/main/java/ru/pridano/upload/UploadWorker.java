/*
 * Uploads a queued batch of photos and videos to the club API in the background, then sends one
 * final JSON request that lists every uploaded file, and shows a notification with a progress bar.
 * The job is a JSON file whose path comes in the worker input. Per-file "uploaded" results and the
 * "actionDone" flag are written back to that file after each step, so a WorkManager retry resumes
 * where the last run stopped. Network failures become RetryEx and rejected or malformed jobs
 * become FatalEx, and doWork maps them to retry or failure. Every terminal outcome deletes the job
 * file and any local media it still references.
 */
package ru.pridano.upload;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Фоновая отправка снимков в клуб с уведомлением о прогрессе. Задание хранится JSON-файлом,
 * прогресс сохраняется в нём после каждого шага, поэтому повтор после обрыва доотправляет только
 * неудавшееся: уже загруженные файлы не перезаливаются, а итоговый запрос не повторяется.
 */
public class UploadWorker extends Worker {

    /**
     * Input-data key that holds the absolute path of the job JSON file; doWork fails at once
     * without it.
     */
    static final String KEY_JOB_PATH = "jobPath";

    private static final String TAG = "KolesimUpload";
    private static final String CHANNEL_ID = "ru.pridano.upload";
    /**
     * doWork gives up when getRunAttemptCount() + 1 reaches this value; with a zero-based count, a
     * RetryEx on the run whose count is 14 fails the job instead of retrying it.
     */
    private static final int MAX_ATTEMPTS = 15;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 60000;

    /**
     * isClubUrl compares the URL host to this host and the raw path to this prefix; every upload,
     * poster and action URL must pass that check.
     */
    private static final String CLUB_HOST = "club.example";
    private static final String CLUB_API_PREFIX = "/api/pridano/";

    /**
     * Пропускает только адреса API клуба: https, ровно хост клуба (без userinfo и нестандартного
     * порта), путь под CLUB_API_PREFIX, без обхода каталогов и кодированных слэшей/backslash.
     */
    static boolean isClubUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            URI u = new URI(url);
            if (!"https".equalsIgnoreCase(u.getScheme())) return false;
            if (!CLUB_HOST.equalsIgnoreCase(u.getHost())) return false;
            // Без нестандартного порта и без userinfo.
            if (u.getPort() != -1 && u.getPort() != 443) return false;
            if (u.getRawUserInfo() != null) return false;
            String path = u.getRawPath();
            if (path == null || !path.startsWith(CLUB_API_PREFIX)) return false;
            // Обход каталогов и закодированные точки/слэши; сравниваем в нижнем регистре.
            String low = path.toLowerCase(Locale.ROOT);
            // Lowercasing first lets one check catch both "%2E"/"%2e" and "%2F"/"%2f".
            if (low.contains("..") || low.contains("%2e")
                    || low.contains("%2f") || low.contains("\\")) return false;
            return true;
        } catch (Exception e) {
            // Невалидный URI — не адрес клуба.
            return false;
        }
    }

    /**
     * Turns a foreign URL into FatalEx rather than RetryEx, because retrying the same job file
     * would fail the same way.
     */
    private static void requireClubUrl(String url) throws FatalEx {
        if (!isClubUrl(url)) {
            throw new FatalEx("адрес отправки не принадлежит клубу — задание отклонено");
        }
    }

    /** Невосстановимое (кривое задание, сервер отверг навсегда) → failure, чистка. */
    private static class FatalEx extends Exception {
        FatalEx(String m) { super(m); }
    }

    /** Временное (нет сети, 429, 5xx) → retry. */
    private static class RetryEx extends Exception {
        RetryEx(String m) { super(m); }
    }

    public UploadWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    // Состояние уведомления: время последнего обновления прогресса и id уведомления.
    private long lastNotifyAt = 0;
    private int notifId = 0;

    @Override
    public Result doWork() {
        // A missing key is a broken request and fails at once; a missing file means an earlier run
        // already finished and cleaned up, so it counts as success.
        String jobPath = getInputData().getString(KEY_JOB_PATH);
        if (jobPath == null || jobPath.isEmpty()) return Result.failure();
        File job = new File(jobPath);
        if (!job.exists()) return Result.success(); // уже убрано

        // A job file that cannot be read or parsed is deleted here, because cleanupJob would need
        // the parsed JSON to find its media files.
        JSONObject j = readJobFile(job);
        if (j == null) {
            job.delete();
            return Result.failure();
        }
        // The id is stable across retries, so every run of the same job updates one notification
        // slot instead of adding new ones.
        notifId = ("kc-upload-" + j.optString("id", job.getName())).hashCode();
        try {
            JSONArray files = j.optJSONArray("files");
            if (files == null) files = new JSONArray();
            int total = files.length();
            String uploadUrl = j.optString("uploadUrl", "");
            String posterTpl = j.optString("posterUrlTemplate", "");
            String token = j.optString("authToken", "");
            // An empty token becomes null, and null tells the HTTP helpers to send no
            // Authorization header.
            String auth = token.isEmpty() ? null : token;
            // Заголовок уведомления зависит от того, есть ли среди файлов видео.

            String title = "Отправляю фото в клуб…";
            // Only the first file whose mime starts with "video" matters; the loop stops there.
            for (int i = 0; i < total; i++) {
                if (files.getJSONObject(i).optString("mime", "").startsWith("video")) {
                    title = "Отправляю видео в клуб…";
                    break;
                }
            }

            // 1. Файлы: уже загруженные (есть "uploaded") пропускаем, отправленный файл сразу удаляем.
            for (int i = 0; i < total; i++) {
                JSONObject f = files.getJSONObject(i);
                // A file that already has a server result from an earlier run is skipped, and its
                // local copy was deleted back then.
                if (f.has("uploaded")) continue;
                notifyProgress(title, "файл " + (i + 1) + " из " + total, i, total, false);

                File file = new File(f.optString("path", ""));
                // A file that is gone cannot be recovered by retrying, so the whole job fails and
                // is cleaned up.
                if (!file.exists()) throw new FatalEx("файл пропал с устройства");
                JSONObject result = uploadMultipart(uploadUrl, file,
                        f.optString("name", file.getName()),
                        f.optString("mime", "application/octet-stream"), auth);
                // The result is saved before the local file is deleted. If the order were
                // reversed, a crash between the two steps would leave a file that is deleted but
                // not marked, and the next run would fail on it as missing.
                f.put("uploaded", result);
                saveJobFile(job, j); // прогресс: на повторе этот файл не перезальётся

                // Постер не критичен: ошибка его отправки только пишется в лог.
                String posterPath = f.optString("posterPath", "");
                // The poster is sent only when the job has a poster template and the file has a
                // poster path not yet marked done.
                if (!posterPath.isEmpty() && !f.optBoolean("posterDone", false) && !posterTpl.isEmpty()) {
                    try {
                        String mediaUrl = result.optString("url", "");
                        // The poster endpoint takes the server-side file name. For example, url
                        // ".../media/abc.mp4?v=2" gives "abc.mp4", which replaces "%s" in the
                        // template.
                        String fileName = lastSegment(mediaUrl);
                        File pf = new File(posterPath);
                        if (!fileName.isEmpty() && pf.exists()) {
                            uploadMultipart(posterTpl.replace("%s", fileName), pf, "poster.jpg",
                                    "image/jpeg", auth);
                        }
                        // This is set even when the step was skipped because the name was empty or
                        // the poster file was missing.
                        f.put("posterDone", true); // на повторе постер заново не отправляем
                        saveJobFile(job, j);
                    } catch (Throwable posterErr) {
                        Log.w(TAG, "постер не доехал (не страшно): " + posterErr.getMessage());
                    }
                }
                // Both local copies are deleted only after the server result is saved in the job
                // file.
                file.delete();
                deleteIfSet(posterPath);
                // This second call often does nothing, because of the one-second throttle in
                // notifyProgress.
                notifyProgress(title, "файл " + (i + 1) + " из " + total, i + 1, total, false);
            }

            // 2. Итоговый запрос, когда все файлы отправлены; actionDone не даёт повторить его на ретрае.
            if (!j.optBoolean("actionDone", false)) {
                notifyProgress(title, "сохраняю в клубе…", total, total, false);
                JSONArray models = new JSONArray();
                // Every entry has "uploaded" by this point, so the models follow file order. With
                // zero files the array is empty.
                for (int i = 0; i < total; i++) {
                    JSONObject m = files.getJSONObject(i).optJSONObject("uploaded");
                    if (m != null) models.put(m);
                }
                runAction(j, models, auth);
                j.put("actionDone", true);
                saveJobFile(job, j);
            }

            // On success nothing remains to upload, so this mostly removes the job file and any
            // leftover ".tmp" copy.
            cleanupJob(job, j);
            String okText = total > 0 ? "Фото и видео доехали до клуба" : "Готово";
            notifyFinal("✅ Отправлено", okText, false);
            return Result.success();

        } catch (RetryEx re) {
            // The job file survives a retry, so the next run resumes from its saved flags. Once
            // attempts run out, the unsent media are deleted along with the job file.
            if (getRunAttemptCount() + 1 >= MAX_ATTEMPTS) {
                Log.e(TAG, "исчерпаны попытки: " + re.getMessage());
                cleanupJob(job, j);
                notifyFinal("⚠️ Не отправилось", re.getMessage() + " (попытки кончились)", true);
                return Result.failure();
            }
            Log.w(TAG, "повторю позже: " + re.getMessage());
            notifyFinal("⏳ Отправка прервалась", re.getMessage() + " — повторю автоматически", false);
            return Result.retry();
        } catch (FatalEx fe) {
            Log.e(TAG, "загрузка безнадёжна: " + fe.getMessage());
            cleanupJob(job, j);
            notifyFinal("⚠️ Не отправилось", String.valueOf(fe.getMessage()), true);
            return Result.failure();
        } catch (Throwable unexpected) {
            // Любая другая ошибка — провал без повтора.
            Log.e(TAG, "неожиданная ошибка загрузки", unexpected);
            cleanupJob(job, j);
            notifyFinal("⚠️ Не отправилось", String.valueOf(unexpected.getMessage()), true);
            return Result.failure();
        }
    }

    /** POST multipart с одним полем file; в ответе сервер должен вернуть url файла. */
    private JSONObject uploadMultipart(String uploadUrl, File file, String name, String mime, String token)
            throws RetryEx, FatalEx {
        // The URL is checked before any connection is opened, so the bearer token is sent only to
        // the club host.
        requireClubUrl(uploadUrl);
        boolean auth = token != null;
        // The loop repeats only after a 401 while a token was sent. auth becomes false then, so
        // there are at most two requests.
        while (true) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                if (auth) conn.setRequestProperty("Authorization", "Bearer " + token);

                // The boundary is rebuilt on each pass, and the head and tail bytes are built from
                // it.
                String boundary = "----PridaNo" + System.currentTimeMillis();
                // Quotes and line breaks in the name could otherwise end the filename parameter or
                // the header line early.
                String safeName = name.replace("\"", "'").replace("\r", " ").replace("\n", " ");
                String head = "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + safeName + "\"\r\n"
                        + "Content-Type: " + mime + "\r\n\r\n";
                byte[] headBytes = head.getBytes(StandardCharsets.UTF_8);
                byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // Фиксированная длина: файл не копим в памяти — Content-Length считаем сами.
                conn.setFixedLengthStreamingMode(headBytes.length + file.length() + tailBytes.length);
                try (OutputStream out = conn.getOutputStream();
                     FileInputStream in = new FileInputStream(file)) {
                    out.write(headBytes);
                    byte[] buf = new byte[65536];
                    int len;
                    while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                    out.write(tailBytes);
                    out.flush();
                }
                int code = conn.getResponseCode();
                String body = readBody(conn, code);
                if (code < 200 || code >= 300) {
                    // На 401 с токеном повторяем запрос один раз без него.
                    if (code == 401 && auth) {
                        auth = false;
                        continue;
                    }
                    // 429 and 5xx are treated as temporary. Any other non-2xx code, including a
                    // second 401 or any 4xx, is a permanent refusal.
                    if (code == 429 || code >= 500) {
                        throw new RetryEx("сервер: " + code);
                    }
                    throw new FatalEx("сервер отказал: " + code + " " + shortBody(body));
                }
                try {
                    JSONObject m = new JSONObject(body);
                    // A 2xx reply without a usable "url" is retried. The JSONException catch
                    // handles only a body that does not parse.
                    if (m.optString("url", "").isEmpty()) throw new RetryEx("сервер ответил без адреса файла");
                    return m;
                } catch (JSONException e) {
                    throw new RetryEx("ответ сервера не разобрался");
                }
            } catch (IOException e) {
                // Обрыв, DNS, таймаут — всё временное.
                throw new RetryEx("нет связи: " + e.getMessage());
            } finally {
                // Runs on every pass, including the 401 continue, so each attempt releases its own
                // connection.
                if (conn != null) conn.disconnect();
            }
        }
    }

    /**
     * Итоговый POST/PATCH с JSON-телом, в котором плейсхолдер __KC_ATTACHMENTS__ заменён массивом
     * описаний загруженных файлов.
     */
    private void runAction(JSONObject j, JSONArray uploadedModels, String auth) throws RetryEx, FatalEx {
        String actionUrl = j.optString("actionUrl", "");
        // With no action URL the step is skipped, and doWork still marks actionDone.
        if (actionUrl.isEmpty()) return;
        // Тот же контроль адреса, что и у uploadUrl: запрос несёт токен.
        requireClubUrl(actionUrl);
        // The method is uppercased first, so "patch" in the job is accepted as PATCH.
        String method = j.optString("actionMethod", "POST").toUpperCase();
        if (!"POST".equals(method) && !"PATCH".equals(method)) {
            throw new FatalEx("метод " + method + " не разрешён");
        }
        String template = j.optString("actionBody", "{}");
        String attachments = uploadedModels.toString();
        // The quoted form is replaced as a whole so the array lands as JSON, not as a string.
        // Example: {"media":"__KC_ATTACHMENTS__"} becomes {"media":[{...}]}. A bare placeholder is
        // replaced the same way.
        String body = template.contains("\"__KC_ATTACHMENTS__\"")
                ? template.replace("\"__KC_ATTACHMENTS__\"", attachments)
                : template.replace("__KC_ATTACHMENTS__", attachments);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();
        // The body is built once and reused if the request is sent again without a token after a
        // 401.
        RequestBody rb = RequestBody.create(body, MediaType.parse("application/json; charset=utf-8"));
        boolean authed = auth != null;
        while (true) {
            Request.Builder rq = new Request.Builder().url(actionUrl).method(method, rb);
            if (authed) rq.header("Authorization", "Bearer " + auth);
            // try-with-resources closes the response on every path, including the continue after a
            // 401.
            try (Response r = client.newCall(rq.build()).execute()) {
                int code = r.code();
                if (code >= 200 && code < 300) return;
                if (code == 401 && authed) {
                    authed = false;
                    continue; // повтор без токена
                }
                // The body is read only for the error message. A read failure leaves it empty
                // rather than hiding the status code.
                String text = "";
                try {
                    text = r.body() == null ? "" : r.body().string();
                } catch (Throwable ignored) {}
                if (code == 429 || code >= 500) throw new RetryEx("сервер: " + code);
                throw new FatalEx("клуб отказал: " + code + " " + shortBody(text));
            } catch (IOException e) {
                throw new RetryEx("нет связи: " + e.getMessage());
            }
        }
    }

    // --- job-файл ---

    static JSONObject readJobFile(File job) {
        // Returns null for a missing file, a read error or invalid JSON, and doWork treats null as
        // a broken job.
        try (FileInputStream in = new FileInputStream(job)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) > 0) b.write(buf, 0, r);
            return new JSONObject(b.toString("UTF-8"));
        } catch (Throwable t) {
            Log.e(TAG, "job-файл не читается: " + t.getMessage());
            return null;
        }
    }

    private static void saveJobFile(File job, JSONObject j) {
        // Пишем во временный и переименовываем: обрыв посреди записи не оставит битый json,
        // из-за которого задание отвалилось бы совсем.
        try {
            File tmp = new File(job.getAbsolutePath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(j.toString().getBytes(StandardCharsets.UTF_8));
            }
            // If the rename fails, the job is written in place as a fallback. An IOException is
            // only logged, so the next run may repeat a step whose progress was not saved.
            if (!tmp.renameTo(job)) {
                try (FileOutputStream out = new FileOutputStream(job)) {
                    out.write(j.toString().getBytes(StandardCharsets.UTF_8));
                }
                tmp.delete();
            }
        } catch (IOException e) {
            Log.w(TAG, "не удалось сохранить прогресс задания: " + e.getMessage());
        }
    }

    /** Уборка при финале: файлы, которые не дошли, чистим; отправленные уже удалены сразу. */
    private void cleanupJob(File job, JSONObject j) {
        try {
            // Every referenced file is deleted whether it was sent or not. Errors are swallowed so
            // the job file below is still removed.
            JSONArray files = j != null ? j.optJSONArray("files") : null;
            if (files != null) {
                for (int i = 0; i < files.length(); i++) {
                    JSONObject f = files.optJSONObject(i);
                    if (f == null) continue;
                    deleteIfSet(f.optString("path", ""));
                    deleteIfSet(f.optString("posterPath", ""));
                }
            }
        } catch (Throwable ignored) {}
        job.delete();
        // Removes a temp copy left behind by an interrupted saveJobFile.
        new File(job.getAbsolutePath() + ".tmp").delete();
    }

    /**
     * Empty strings come from optString defaults and mean that no file is set.
     */
    private static void deleteIfSet(String path) {
        if (path != null && !path.isEmpty()) {
            new File(path).delete();
        }
    }

    // --- уведомление с прогресс-баром ---

    private void notifyProgress(String title, String text, int done, int max, boolean force) {
        // Updates closer than one second apart are dropped unless force is set. The max is at
        // least 1 so a job with zero files still gets a valid bar (0 of 1).
        long now = System.currentTimeMillis();
        if (!force && now - lastNotifyAt < 1000) return;
        lastNotifyAt = now;
        show(title, text, true, false, done, Math.max(max, 1));
    }

    /**
     * Uses the same notifId, so the final message replaces the progress one. It is not ongoing,
     * has no bar and is dismissed when tapped.
     */
    private void notifyFinal(String title, String text, boolean failed) {
        show(title, text, false, true, 0, 0);
    }

    private void show(String title, String text, boolean ongoing, boolean finished, int done, int max) {
        Context ctx = getApplicationContext();
        // Android 13+: без разрешения на уведомления молча ничего не показываем.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            ensureChannel(ctx);
            // The icon is looked up by resource name at runtime. Any failure in building or
            // posting is logged and never reaches doWork.
            int icon = ctx.getResources().getIdentifier("ic_launcher", "mipmap", ctx.getPackageName());
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setOngoing(ongoing)
                    .setOnlyAlertOnce(true); // тихо: прогресс обновляется молча
            if (finished) {
                b.setAutoCancel(true);
            } else {
                b.setProgress(max, done, false);
            }
            NotificationManagerCompat.from(ctx).notify(notifId, b.build());
        } catch (Throwable t) {
            Log.w(TAG, "уведомление не показалось: " + t.getMessage());
        }
    }

    private void ensureChannel(Context ctx) {
        // Channels exist only from API 26. The channel is created once and later calls find it and
        // return; low importance without light, vibration or sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Загрузка фото и видео",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Показывает, как идёт фоновая отправка снимков в клуб");
        ch.enableLights(false);
        ch.enableVibration(false);
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
    }

    // --- http-хелперы ---

    private static String readBody(HttpURLConnection conn, int code) {
        // Non-2xx replies come from the error stream, which may be null. Reading stops once 256
        // KiB are buffered, so the total can exceed that by at most one 8 KiB chunk.
        try (InputStream in = code >= 200 && code < 300
                ? conn.getInputStream() : conn.getErrorStream()) {
            if (in == null) return "";
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) > 0 && b.size() < 256 * 1024) b.write(buf, 0, r);
            return b.toString("UTF-8");
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Used only in error messages: newlines are flattened and the text is cut to 120 characters
     * plus "…".
     */
    private static String shortBody(String b) {
        if (b == null) return "";
        String s = b.replace("\n", " ").trim();
        return s.length() > 120 ? s.substring(0, 120) + "…" : s;
    }

    /**
     * Drops the query first and then takes the text after the last slash. For example,
     * "a/b/c.jpg?x=1" gives "c.jpg", and "c.jpg" gives itself.
     */
    private static String lastSegment(String url) {
        if (url == null || url.isEmpty()) return "";
        int q = url.indexOf('?');
        if (q >= 0) url = url.substring(0, q);
        int slash = url.lastIndexOf('/');
        return slash >= 0 ? url.substring(slash + 1) : url;
    }
}

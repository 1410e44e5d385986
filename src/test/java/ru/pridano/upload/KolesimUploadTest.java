/*
 * Exercises the upload plugin end to end against ClubApi. begin and append stage files in the
 * cache's kc-uploads folder, and enqueue saves a job and queues unique WorkManager work. run()
 * then lets that work execute once on a synchronous executor. Tests script ClubApi answers with
 * fail() and check the requests it received, the state of the work, the staged files left on disk
 * and the last notification. Each test builds a new bridge and a new ClubApi, and closes the
 * ClubApi afterwards.
 */
package ru.pridano.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import ru.pridano.AppBridge;
import ru.pridano.ClubApi;

@RunWith(RobolectricTestRunner.class)
public class KolesimUploadTest {
    /**
     * Every URL a job names is built on this base, under ClubApi.HOST.
     */
    private static final String API = ClubApi.HOST + "/api/pridano/";
    private AppBridge bridge;
    private ClubApi club;

    @Before
    public void launch() throws Exception {
        bridge = new AppBridge();
        // A synchronous executor runs the worker on the calling thread, so a run is finished when
        // the test driver call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(bridge.app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Granted so the worker's result notifications can be posted and read back.
        shadowOf(bridge.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        club = new ClubApi();
    }

    @After
    public void close() throws Exception {
        club.close();
    }

    private JSONObject upload(String method, JSONObject options) throws Exception {
        return bridge.call("KolesimUpload", method, options);
    }

    private String rejection(String method, JSONObject options) throws Exception {
        return bridge.rejection("KolesimUpload", method, options);
    }

    private static String b64(String text) {
        // Encodes the UTF-8 bytes, so Cyrillic and other text round-trips through append byte for
        // byte.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** begin() and append() as the web code writes a picked file into the upload folder. */
    private String file(String name, String content) throws Exception {
        String path = upload("begin", new JSONObject().put("name", name)).getString("path");
        // One append of the whole content; the path returned by begin is the only handle to the
        // staged file.
        upload("append", new JSONObject().put("path", path).put("dataB64", b64(content)));
        return path;
    }

    private static JSONObject entry(String path, String name, String mime) throws Exception {
        return new JSONObject().put("path", path).put("name", name).put("mime", mime);
    }

    private static JSONObject job(String id, JSONObject... files) throws Exception {
        // The action body carries the placeholder inside quotes; the poster URL template gets a
        // media id in place of %s.
        return new JSONObject().put("id", id).put("uploadUrl", API + "upload")
                .put("posterUrlTemplate", API + "media/%s/poster").put("authToken", "t0ken")
                .put("actionUrl", API + "posts/7").put("actionBody", "{\"photos\":\"__KC_ATTACHMENTS__\"}")
                .put("files", new JSONArray(files));
    }

    private void enqueue(JSONObject job) throws Exception {
        assertTrue(upload("enqueue", new JSONObject().put("job", job)).getBoolean("queued"));
    }

    /** WorkManager runs the queued work once, as when its network constraint is met. */
    private WorkInfo run(String id) throws Exception {
        WorkManager wm = WorkManager.getInstance(bridge.app);
        // Unique work is named "kc-upload-" plus the id. A raw id is passed, so this helper only
        // fits ids that need no changing, unlike "trip/1".
        List<WorkInfo> infos = wm.getWorkInfosForUniqueWork("kc-upload-" + id).get();
        // Marking the constraints met on the single queued work item is what makes the synchronous
        // executor run it once.
        WorkManagerTestInitHelper.getTestDriver(bridge.app).setAllConstraintsMet(infos.get(0).getId());
        // Read after the run, so the state is ENQUEUED for a retry, SUCCEEDED or FAILED.
        return wm.getWorkInfoById(infos.get(0).getId()).get();
    }

    private String lastNotificationTitle() {
        NotificationManager nm = (NotificationManager) bridge.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // The title of the most recently posted notification; with none posted, get(-1) throws.
        return all.get(all.size() - 1).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void workerUploadsFilesAndPosterThenSavesTheAction() throws Exception {
        String photo = file("photo.jpg", "JPEG bytes");
        String video = file("ride.mp4", "MP4 bytes");
        String poster = file("ride.jpg", "poster bytes");
        enqueue(job("post-7", entry(photo, "photo.jpg", "image/jpeg"),
                entry(video, "ride.mp4", "video/mp4").put("posterPath", poster)));
        assertEquals(WorkInfo.State.SUCCEEDED, run("post-7").getState());

        assertArrayEquals("JPEG bytes".getBytes(), club.files.get(API + "media/1-photo.jpg"));
        assertArrayEquals("MP4 bytes".getBytes(), club.files.get(API + "media/2-ride.mp4"));
        // The template's %s is filled with the video's media id, 2-ride.mp4, giving
        // media/2-ride.mp4/poster.
        assertArrayEquals("poster bytes".getBytes(), club.files.get(API + "media/2-ride.mp4/poster"));
        for (ClubApi.Received r : club.received) assertEquals("Bearer t0ken", r.authorization);
        ClubApi.Received action = club.at("/api/pridano/posts/7").get(0);
        assertEquals("POST", action.method);
        // The quoted placeholder is replaced by an array of objects, one per entry in job order,
        // each holding its media URL.
        JSONArray photos = new JSONObject(action.body).getJSONArray("photos");
        assertEquals(API + "media/1-photo.jpg", photos.getJSONObject(0).getString("url"));
        assertEquals(API + "media/2-ride.mp4", photos.getJSONObject(1).getString("url"));
        // All staged files, poster included, are deleted once the job succeeds.
        assertFalse(new File(photo).exists() || new File(video).exists() || new File(poster).exists());
        assertEquals("✅ Отправлено", lastNotificationTitle());
    }

    @Test
    public void beginMakesACleanUniqueEmptyFileAndRemovesOldOnes() throws Exception {
        File dir = new File(bridge.app.getCacheDir(), "kc-uploads");
        dir.mkdirs();
        File old = new File(dir, "old.jpg");
        File recent = new File(dir, "recent.jpg");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // Four days old against two: begin must delete the older file and keep the newer one.
        old.setLastModified(System.currentTimeMillis() - 4 * 24 * 3600_000L);
        recent.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600_000L);

        File a = new File(upload("begin", new JSONObject().put("name", "моё фото (1).jpg")).getString("path"));
        File b = new File(upload("begin", new JSONObject().put("name", "моё фото (1).jpg")).getString("path"));
        assertEquals(dir.getCanonicalFile(), a.getParentFile().getCanonicalFile());
        // Worked name: 8 hex digits and a dash, then the base with each of its ten characters "моё
        // фото (" turned into "_", the "1" kept, ")" turned into "_", and the extension kept.
        assertTrue(a.getName().matches("[0-9a-f]{8}-_{10}1_\\.jpg"));
        // The same name twice gives two different files, so nothing is overwritten.
        assertFalse(a.equals(b));
        assertTrue(a.exists() && a.length() == 0);
        assertFalse(old.exists());
        assertTrue(recent.exists());

        String hidden = upload("begin", new JSONObject().put("name", ".jpg")).getString("path");
        // A name with no base before the extension gets "file" as its base.
        assertTrue(hidden.endsWith("-file.jpg"));
        String longName = "x".repeat(100) + ".mp4";
        String cut = new File(upload("begin", new JSONObject().put("name", longName)).getString("path")).getName();
        // substring(9) skips the 8-hex prefix and dash; the 100-character base is cut to 56, and
        // the extension is kept.
        assertEquals("x".repeat(56) + ".mp4", cut.substring(9));
    }

    @Test
    public void appendAddsBase64ChunksAndRejectsBadInput() throws Exception {
        String path = upload("begin", new JSONObject().put("name", "a.txt")).getString("path");
        assertEquals(6, upload("append", new JSONObject().put("path", path).put("dataB64", b64("hello "))).getInt("size"));
        // The size returned is the file's total so far: 6 after "hello ", then 11 after "world".
        assertEquals(11, upload("append", new JSONObject().put("path", path)
                .put("dataB64", "data:text/plain;base64," + b64("world"))).getInt("size"));
        assertEquals("hello world", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));

        File dir = new File(path).getParentFile();
        // A sibling folder whose name begins with the upload folder's name must still count as
        // outside it.
        File outside = new File(dir.getParentFile(), "kc-uploads2/x.txt");
        assertEquals("path вне папки загрузок", rejection("append",
                new JSONObject().put("path", outside.getPath()).put("dataB64", b64("x"))));
        assertEquals("path вне папки загрузок", rejection("append",
                new JSONObject().put("path", dir + "/../x.txt").put("dataB64", b64("x"))));
        assertEquals("файла нет — сначала begin()", rejection("append",
                new JSONObject().put("path", dir + "/gone.txt").put("dataB64", b64("x"))));
        assertEquals("не удалось разобрать base64", rejection("append",
                new JSONObject().put("path", path).put("dataB64", "QUJD=x")));
        assertEquals("нужны path и dataB64", rejection("append", new JSONObject().put("path", path)));
        // Still 11 bytes: none of the rejected calls added to the file.
        assertEquals(11, new File(path).length());
    }

    @Test
    public void enqueueSavesTheJobAndQueuesUniqueNetworkWork() throws Exception {
        enqueue(job("trip/1", entry(file("a.jpg", "a"), "a.jpg", "image/jpeg")));
        // The "/" in the id becomes "_" in both the saved job file's name and the unique work
        // name; the saved JSON keeps the original id.
        File saved = new File(bridge.app.getCacheDir(), "kc-uploads/trip_1.job.json");
        assertEquals("trip/1", new JSONObject(new String(Files.readAllBytes(saved.toPath()))).getString("id"));
        List<WorkInfo> infos = WorkManager.getInstance(bridge.app).getWorkInfosForUniqueWork("kc-upload-trip_1").get();
        assertEquals(1, infos.size());
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());
        // The work waits for a connected network, which run() satisfies by marking constraints
        // met.
        assertEquals(androidx.work.NetworkType.CONNECTED, infos.get(0).getConstraints().getRequiredNetworkType());

        assertEquals("нужен job", rejection("enqueue", new JSONObject()));
        assertEquals("нужен job.id", rejection("enqueue", new JSONObject().put("job", new JSONObject().put("files", new JSONArray()))));
    }

    private JSONObject status(String id) throws Exception {
        return upload("status", new JSONObject().put("id", id));
    }

    @Test
    public void statusCountsDoneFilesAndARetrySendsOnlyWhatIsLeft() throws Exception {
        enqueue(job("s1", entry(file("a.jpg", "a"), "a.jpg", "image/jpeg"),
                entry(file("b.jpg", "b"), "b.jpg", "image/jpeg")));
        JSONObject queued = status("s1");
        // Before any run, the job counts two files and none done.
        assertEquals("ENQUEUED", queued.getString("state"));
        assertEquals(2, queued.getInt("filesTotal"));
        assertEquals(0, queued.getInt("filesDone"));

        // The first upload gets 200 and the second 503, so one file is done and the work is left
        // for a retry.
        club.fail("/api/pridano/upload", 200, 503);
        run("s1");
        JSONObject retrying = status("s1");
        assertEquals("ENQUEUED", retrying.getString("state"));
        assertEquals(1, retrying.getInt("filesDone"));

        assertEquals(WorkInfo.State.SUCCEEDED, run("s1").getState());
        assertEquals("SUCCEEDED", status("s1").getString("state"));
        // Three upload requests: a and b in the first run, then only b in the second; two files
        // stored and one action sent.
        assertEquals(3, club.at("/api/pridano/upload").size());
        assertEquals(2, club.files.size());
        assertEquals(1, club.at("/api/pridano/posts/7").size());
    }

    @Test
    public void a401IsAnsweredByOneRetryWithoutTheToken() throws Exception {
        enqueue(job("auth", entry(file("a.jpg", "a"), "a.jpg", "image/jpeg")));
        // One 401 on each path: each is retried once without the Authorization header, and both
        // retries succeed.
        club.fail("/api/pridano/upload", 401);
        club.fail("/api/pridano/posts/7", 401);
        assertEquals(WorkInfo.State.SUCCEEDED, run("auth").getState());
        for (String path : new String[] {"/api/pridano/upload", "/api/pridano/posts/7"}) {
            List<ClubApi.Received> sent = club.at(path);
            assertEquals(2, sent.size());
            assertEquals("Bearer t0ken", sent.get(0).authorization);
            assertNull(sent.get(1).authorization);
        }
        enqueue(job("auth2", entry(file("b.jpg", "b"), "b.jpg", "image/jpeg")));
        club.fail("/api/pridano/upload", 401, 401);
        // A second 401 on the retry fails the work outright.
        assertEquals(WorkInfo.State.FAILED, run("auth2").getState());
    }

    @Test
    public void serverErrorsAndDropsAreRetriedFifteenRunsAndOtherAnswersFail() throws Exception {
        String a = file("a.jpg", "a");
        enqueue(job("busy", entry(a, "a.jpg", "image/jpeg")));
        // A 429, a 500 and a dropped connection each leave the work ENQUEUED for another run, with
        // its attempt count going up.
        club.fail("/api/pridano/upload", 429, 500, ClubApi.DROP);
        for (int i = 0; i < 3; i++) {
            WorkInfo info = run("busy");
            assertEquals(WorkInfo.State.ENQUEUED, info.getState());
            assertEquals(i + 1, info.getRunAttemptCount());
        }
        // While retries remain, the staged file is kept.
        assertTrue(new File(a).exists());
        for (int i = 3; i < 14; i++) club.fail("/api/pridano/upload", 503);
        for (int i = 3; i < 14; i++) assertEquals(WorkInfo.State.ENQUEUED, run("busy").getState());
        club.fail("/api/pridano/upload", 502);
        // Three runs above, eleven in the loop and this one make 15; at that count the work fails
        // instead of retrying.
        assertEquals(WorkInfo.State.FAILED, run("busy").getState());   // the 15th run
        assertEquals(15, club.at("/api/pridano/upload").size());
        // Once the work has failed, its staged file is deleted.
        assertFalse(new File(a).exists());

        String b = file("b.jpg", "b");
        String poster = file("b-poster.jpg", "p");
        enqueue(job("bad", entry(b, "b.jpg", "image/jpeg").put("posterPath", poster)));
        // A 400 is not retried: the first run fails.
        club.fail("/api/pridano/upload", 400);
        assertEquals(WorkInfo.State.FAILED, run("bad").getState());
        assertFalse(new File(b).exists() || new File(poster).exists());
        // A failed job leaves nothing behind: its staged files, poster and saved job JSON are all
        // removed.
        assertFalse(new File(bridge.app.getCacheDir(), "kc-uploads/bad.job.json").exists());
        assertEquals("⚠️ Не отправилось", lastNotificationTitle());
        // With the upload failed, the action is never sent.
        assertTrue(club.at("/api/pridano/posts/7").isEmpty());
    }

    @Test
    public void anAddressOutsideTheClubIsRefusedBeforeAnyRequest() throws Exception {
        String a = file("a.jpg", "a");
        // Another host gives a FAILED run without any request being made.
        enqueue(job("far", entry(a, "a.jpg", "image/jpeg")).put("uploadUrl", "https://club.example.org/api/pridano/upload"));
        assertEquals(WorkInfo.State.FAILED, run("far").getState());
        // A path on the right host that leaves /api/pridano/ through ".." is refused the same way.
        enqueue(job("far2").put("actionUrl", ClubApi.HOST + "/api/pridano/../admin"));
        assertEquals(WorkInfo.State.FAILED, run("far2").getState());
        // Neither job reached the server, and the first job's staged file was removed when it
        // failed.
        assertTrue(club.received.isEmpty());
        assertFalse(new File(a).exists());
    }

    @Test
    public void aRetryAfterTheFilesSendsOnlyTheAction() throws Exception {
        enqueue(job("act", entry(file("a.jpg", "a"), "a.jpg", "image/jpeg")));
        club.fail("/api/pridano/posts/7", 500);
        // The file upload succeeded; only the action's 500 sends the work back for a retry.
        assertEquals(WorkInfo.State.ENQUEUED, run("act").getState());
        assertEquals(WorkInfo.State.SUCCEEDED, run("act").getState());
        assertEquals(1, club.at("/api/pridano/upload").size());
        // The retry sends the action alone, so one upload in all and two action requests.
        assertEquals(2, club.at("/api/pridano/posts/7").size());
    }

    @Test
    public void aPatchTakesTheBarePlaceholder() throws Exception {
        // The lowercase method is sent as PATCH, and this placeholder stands bare, outside quotes,
        // in the body.
        enqueue(job("patch", entry(file("a.jpg", "a"), "a.jpg", "image/jpeg"))
                .put("actionMethod", "patch").put("actionBody", "{\"media\":__KC_ATTACHMENTS__,\"note\":\"x\"}"));
        assertEquals(WorkInfo.State.SUCCEEDED, run("patch").getState());
        ClubApi.Received action = club.at("/api/pridano/posts/7").get(0);
        assertEquals("PATCH", action.method);
        JSONObject body = new JSONObject(action.body);
        assertEquals(API + "media/1-a.jpg", body.getJSONArray("media").getJSONObject(0).getString("url"));
        // The placeholder becomes a JSON array in place, and the other fields of the body are
        // kept.
        assertEquals("x", body.getString("note"));
    }
}

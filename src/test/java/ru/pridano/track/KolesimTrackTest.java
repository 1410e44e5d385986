/*
 * Drives the track plugin through AppBridge as the web code would, and plays Android's part by
 * hand. Robolectric does not run started services, so deliver() hands each intent the plugin sends
 * to a KolesimTrackService controller. fix() injects GPS locations on an advancing clock. Tests
 * then read the outcome back through drain, stop, status and ack, or from the notifications and
 * the activities and services that were started. Each test resets the buffer singleton first, so
 * state from an earlier test cannot leak in.
 */
package ru.pridano.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import ru.pridano.AppBridge;

@RunWith(RobolectricTestRunner.class)
public class KolesimTrackTest {
    private AppBridge bridge;
    private LocationManager lm;

    @Before
    public void launch() throws Exception {
        // The buffer is a process-wide singleton; each test is a new process with its own files.
        Field instance = TrackBuffer.class.getDeclaredField("instance");
        // The static field is private, so reflection is needed; setting it to null makes the next
        // use build a new buffer over this test's files.
        instance.setAccessible(true);
        instance.set(null, null);
        bridge = new AppBridge();
        lm = (LocationManager) bridge.app.getSystemService(Context.LOCATION_SERVICE);
    }

    private JSONObject track(String method, String options) throws Exception {
        return bridge.call("KolesimTrack", method, new JSONObject(options));
    }

    /** Android's part in a plugin call: the service is handed the very intent the plugin sent. */
    private ServiceController<KolesimTrackService> deliver(ServiceController<KolesimTrackService> svc) {
        Intent sent = shadowOf(bridge.app).getNextStartedService();
        // The first delivery builds and creates the service from the sent intent; later ones reuse
        // the given controller, so a second command reaches the same running service.
        if (svc == null) svc = Robolectric.buildService(KolesimTrackService.class, sent).create();
        // Each call consumes one started-service intent, so deliveries must follow the plugin
        // calls that sent them, one for one, in order.
        return svc.withIntent(sent).startCommand(0, 1);
    }

    private ServiceController<KolesimTrackService> start(String options) throws Exception {
        assertTrue(track("start", options).getBoolean("started"));
        return deliver(null);
    }

    /** start() as the recording screen calls it, with GPS fixes flowing once fused stays silent. */
    private ServiceController<KolesimTrackService> recording() throws Exception {
        grantLocation();
        ServiceController<KolesimTrackService> svc = start("{}");
        // Twenty seconds passes the 15 s of fused silence after which the GPS listener is
        // registered, so fixes made after this reach the service.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        return svc;
    }

    private void grantLocation() {
        shadowOf(bridge.app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A GPS fix one second on (the GPS listener asks for 1 Hz), stamped on the device's clocks. */
    private void fix(double lat, double lng, float acc) {
        // Advancing first gives each fix its own second on both clocks. The time filter then sees
        // fixes made back to back as one second apart.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(acc);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        // Runs the listener callbacks the simulated location queued, so the fix is recorded before
        // the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    private String notificationText(int id) {
        NotificationManager nm = (NotificationManager) bridge.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        // Returns "title / text". If no notification with that id was posted, getNotification
        // gives null and this throws.
        return n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void startRecordsFixesByTheFilterRules() throws Exception {
        grantLocation();
        ServiceController<KolesimTrackService> svc =
                start("{\"distanceFilter\":10,\"minAccuracy\":30,\"minIntervalMs\":3000}");
        // The service must be in the foreground as soon as it takes the start command.
        assertNotNull(shadowOf(svc.get()).getLastForegroundNotification());
        // Fused stays silent here: after 15 s of it the service's own watch turns on the system GPS.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        // At 14 s the GPS listener must not be registered yet; six more seconds carry past the 15
        // s mark.
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // Timeline after the 20 s idle: this fix lands at 21 s and is accepted; the next lands at
        // 22 s, the one after at 23 s.
        fix(55.0, 37.0, 5);
        fix(55.001, 37.0, 80);                  // worse than 30 m
        // The 22 s fix was dropped for accuracy, so the last accepted is still the 21 s one: 23 −
        // 21 = 2 s, under the 3 s minimum.
        fix(55.002, 37.0, 5);                   // 2 s after the last accepted one
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // With the extra second this lands at 25 s, 4 s after the last accepted one, so only the
        // 10 m distance rule can drop it.
        fix(55.00005, 37.0, 5);                 // about 5.5 m from it
        // Lands at 26 s, 5 s and 111 m from the 21 s fix, so it passes every rule.
        fix(55.001, 37.0, 5);                   // about 111 m from it
        JSONObject drained = track("drain", "{}");
        JSONArray points = drained.getJSONArray("points");
        // Dropped fixes are still handed out, marked by their "drop" reason, so the five fixes
        // give five points.
        assertEquals(5, points.length());
        assertFalse(points.getJSONObject(0).has("drop"));
        assertEquals("acc", points.getJSONObject(1).getString("drop"));
        assertEquals("often", points.getJSONObject(2).getString("drop"));
        assertEquals("near", points.getJSONObject(3).getString("drop"));
        assertFalse(points.getJSONObject(4).has("drop"));
        // Only the 80 m fix counts as dropped for accuracy; the "often" and "near" drops do not
        // add to this count.
        assertEquals(1, drained.getInt("droppedByAccuracy"));
        assertEquals(80.0, drained.getDouble("lastDroppedAccuracy"), 0.01);
    }

    @Test
    public void stopEndsRecordingAndHandsOutThePoints() throws Exception {
        ServiceController<KolesimTrackService> svc = recording();
        fix(55.0, 37.0, 5);
        // twoPhase asks for a batch token along with the points, for a later ack.
        JSONObject out = track("stop", "{\"twoPhase\":true}");
        // Hands the stop intent to the running service, which must then stop itself.
        deliver(svc);
        assertTrue(out.getBoolean("stopped"));
        assertEquals(1, out.getJSONArray("points").length());
        assertTrue(out.getString("batch").startsWith("b"));
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        // Made after recording ended: buffered stays 1. The 1 is the handed-out point, still held
        // because the two-phase batch was never acked.
        fix(55.01, 37.0, 5);
        JSONObject status = track("status", "{}");
        assertFalse(status.getBoolean("running"));
        assertFalse(status.getBoolean("alive"));
        assertEquals(1, status.getInt("buffered"));
    }

    @Test
    public void drainHandsOutPointsWhileRecordingGoesOn() throws Exception {
        recording();
        // The 90 m fix is kept as a point with a drop reason, so two points come out and one
        // accuracy drop is counted.
        fix(55.0, 37.0, 90);
        fix(55.01, 37.0, 5);
        JSONObject out = track("drain", "{\"twoPhase\":true}");
        assertEquals(2, out.getJSONArray("points").length());
        assertTrue(out.has("batch"));
        assertEquals(1, out.getInt("droppedByAccuracy"));
        assertEquals(90.0, out.getDouble("lastDroppedAccuracy"), 0.01);
        assertFalse(out.has("problem"));
        fix(55.02, 37.0, 5);
        // Three buffered: the two handed out but not yet acked, plus the fix made since.
        assertEquals(3, track("status", "{}").getInt("buffered"));
        // A batch that can't be written keeps the points where they were, for the next drain.
        assertTrue(track("ack", "{\"batch\":\"" + out.getString("batch") + "\",\"n\":2}").getBoolean("acked"));
        File pending = new File(bridge.app.getFilesDir(), "track.pending");
        // A directory standing at the batch file's path blocks writing the next batch.
        assertTrue(pending.mkdir());
        // The blocked drain hands out nothing. The point is still there once the directory is
        // gone.
        assertEquals(0, track("drain", "{\"twoPhase\":true}").getJSONArray("points").length());
        assertTrue(pending.delete());
        assertEquals(1, track("drain", "{\"twoPhase\":true}").getJSONArray("points").length());
    }

    @Test
    public void ackRemovesABatchOnlyWhenTokenAndCountMatch() throws Exception {
        recording();
        fix(55.0, 37.0, 5);
        String batch = track("drain", "{\"twoPhase\":true}").getString("batch");
        // Right token but a count of 2 for a batch of 1 point: refused, nothing removed.
        assertFalse(track("ack", "{\"batch\":\"" + batch + "\",\"n\":2}").getBoolean("acked"));
        // A token that was never issued is refused, even with the right count.
        assertFalse(track("ack", "{\"batch\":\"b1\",\"n\":1}").getBoolean("acked"));
        fix(55.01, 37.0, 5);
        // The retry hands the unacknowledged points out again, with what came since, under the same token.
        JSONObject retry = track("drain", "{\"twoPhase\":true}");
        assertEquals(batch, retry.getString("batch"));
        assertEquals(2, retry.getJSONArray("points").length());
        assertTrue(track("ack", "{\"batch\":\"" + batch + "\",\"n\":2}").getBoolean("acked"));
        JSONObject empty = track("drain", "{\"twoPhase\":true}");
        assertEquals(0, empty.getJSONArray("points").length());
        // With nothing to hand out, no batch token is issued.
        assertFalse(empty.has("batch"));
        // A plain drain takes the points and drops the token of the batch it took.
        fix(55.02, 37.0, 5);
        // A new batch after an acked one gets a fresh token.
        String next = track("drain", "{\"twoPhase\":true}").getString("batch");
        assertFalse(next.equals(batch));
        assertEquals(1, track("drain", "{}").getJSONArray("points").length());
        // After the plain drain, the two-phase token issued before it no longer acks anything.
        assertFalse(track("ack", "{\"batch\":\"" + next + "\",\"n\":1}").getBoolean("acked"));
        // A line cut short by a killed process is skipped, and the batch is acked by the points it holds.
        Files.write(new File(bridge.app.getFilesDir(), "track.jsonl").toPath(),
                "{\"lat\":55.0,\"ln".getBytes(StandardCharsets.UTF_8));
        fix(55.03, 37.0, 5);
        fix(55.04, 37.0, 5);
        JSONObject cut = track("drain", "{\"twoPhase\":true}");
        assertEquals(1, cut.getJSONArray("points").length());
        // Two fixes follow, yet one point is handed out and the ack with n 1 succeeds. The ack
        // count is the points the batch holds, not the fixes made.
        assertTrue(track("ack", "{\"batch\":\"" + cut.getString("batch") + "\",\"n\":1}").getBoolean("acked"));
    }

    @Test
    public void notifyProgressShowsTheTextInTheRecordingNotification() throws Exception {
        ServiceController<KolesimTrackService> svc = recording();
        assertTrue(track("notifyProgress", "{\"title\":\"Маршрут\",\"text\":\"12 км\"}").getBoolean("ok"));
        // The plugin answers at once; the notification only changes when the service handles the
        // intent it sent.
        deliver(svc);
        assertEquals("Маршрут / 12 км", notificationText(28352));
    }

    @Test
    public void statusReportsBufferServiceAndDevice() throws Exception {
        recording();
        fix(55.5, 37.5, 7);
        JSONObject s = track("status", "{}");
        assertEquals(1, s.getInt("buffered"));
        assertTrue(s.getBoolean("running"));
        assertTrue(s.getBoolean("alive"));
        // lastFixLat and lastFixAcc come from the fix just made at 55.5 with 7 m accuracy.
        assertEquals(55.5, s.getDouble("lastFixLat"), 1e-9);
        assertEquals(7.0, s.getDouble("lastFixAcc"), 1e-6);
        assertTrue(s.getBoolean("permissionFine"));
        assertTrue(s.getBoolean("locationEnabled"));
        assertTrue(s.getBoolean("gpsProvider"));
        // Robolectric's power manager reports the app as not exempt from battery optimizations
        // unless a test sets it.
        assertFalse(s.getBoolean("batteryUnrestricted"));
        assertTrue(s.has("standbyBucket"));
        assertTrue(s.has("manufacturer"));
        assertFalse(s.has("problem"));
    }

    /** Posts fresh() and plays its window until the plugin listens to the providers. */
    private String postFresh(int timeoutMs) throws Exception {
        // Posted without waiting, because fresh only answers once its window closes or a good
        // enough fix arrives.
        String id = bridge.post("KolesimTrack", "fresh", new JSONObject().put("timeoutMs", timeoutMs));
        // Fixes simulated before the GPS listener exists would reach no one, so this polls for it.
        // Each round sleeps 5 ms and runs the main looper.
        while (shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        return id;
    }

    @Test
    public void freshAnswersAtOnceWithAnAccurateFix() throws Exception {
        grantLocation();
        String id = postFresh(8000);
        // The 35 m fix does not end the call. The 12 m fix that follows does, well inside the 8 s
        // window.
        fix(55.3, 37.3, 35);
        fix(55.4, 37.4, 12);
        JSONObject out = bridge.answer(id).getJSONObject("data");
        assertEquals(55.4, out.getDouble("lat"), 1e-9);
        assertEquals(12.0, out.getDouble("acc"), 1e-6);
        assertEquals("gps", out.getString("provider"));
        // Under the fine permission granted here, the answer is marked precise and reports the gps
        // provider.
        assertTrue(out.getBoolean("precise"));
    }

    @Test
    public void freshTakesTheBestOfTheWindowThenTheRecordedFixElseRejects() throws Exception {
        // Without location permission fresh is rejected before listening at all.
        assertEquals("no-permission", bridge.rejection("KolesimTrack", "fresh", new JSONObject()));
        grantLocation();
        String id = postFresh(5000);
        // Five seconds with no fix and nothing recorded before: the window closes with a no-fix
        // rejection.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("no-fix", bridge.answer(id).getJSONObject("error").getString("message"));

        id = postFresh(5000);
        fix(55.3, 37.3, 35);
        fix(55.4, 37.4, 45);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Neither 35 m nor 45 m ends the window early; at its close the more accurate one, 35 m,
        // is returned.
        assertEquals(35.0, bridge.answer(id).getJSONObject("data").getDouble("acc"), 1e-6);

        ServiceController<KolesimTrackService> svc = recording();
        fix(55.6, 37.6, 9);
        track("stop", "{}");
        deliver(svc);
        id = postFresh(5000);
        // No fix in this window, but recording saw one at 55.6, so that recorded fix is answered
        // with source "cache".
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        JSONObject cached = bridge.answer(id).getJSONObject("data");
        assertEquals("cache", cached.getString("source"));
        assertEquals(55.6, cached.getDouble("lat"), 1e-9);
    }

    @Test
    public void requestPreciseAsksOnlyWithoutFineLocation() throws Exception {
        // Without fine location the plugin must open the permission request, for
        // ACCESS_FINE_LOCATION first.
        assertTrue(track("requestPrecise", "{}").getBoolean("asked"));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(bridge.activity.get()).getLastRequestedPermission().requestedPermissions[0]);
        grantLocation();
        // With fine location already granted, no request is made and precise is reported.
        assertTrue(track("requestPrecise", "{}").getBoolean("precise"));
    }

    @Test
    public void requestBackgroundNeedsForegroundFirst() throws Exception {
        // Background location is not asked for until foreground location is granted.
        assertTrue(track("requestBackground", "{}").getBoolean("needForeground"));
        grantLocation();
        assertTrue(track("requestBackground", "{}").getBoolean("asked"));
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                shadowOf(bridge.activity.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(bridge.app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Once granted, the call reports that instead of asking again.
        assertTrue(track("requestBackground", "{}").getBoolean("granted"));
    }

    @Test
    public void openSettingsOpensTheSystemScreens() throws Exception {
        track("openAppSettings", "{}");
        Intent app = shadowOf(bridge.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:ru.pridano", app.getDataString());
        track("openLocationSettings", "{}");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(bridge.app).getNextStartedActivity().getAction());
    }

    @Test
    public void requestBatteryUnrestrictedOpensTheDialogUntilGranted() throws Exception {
        // While the app is not exempt, the call opens the system request dialog for this package.
        assertTrue(track("requestBatteryUnrestricted", "{}").getBoolean("opened"));
        Intent dialog = shadowOf(bridge.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, dialog.getAction());
        assertEquals("package:ru.pridano", dialog.getDataString());
        ShadowPowerManager power = shadowOf(bridge.app.getSystemService(android.os.PowerManager.class));
        power.setIgnoringBatteryOptimizations("ru.pridano", true);
        // After the exemption is set, the call reports granted.
        assertTrue(track("requestBatteryUnrestricted", "{}").getBoolean("granted"));
    }

    @Test
    public void systemRestartResumesWithSavedSettingsOnlyWhileRecording() throws Exception {
        KolesimTrackService idle = Robolectric.buildService(KolesimTrackService.class).create().get();
        // A null intent is how a restarted sticky service is started again. With no recording
        // saved, the service must stop itself without going to the foreground.
        idle.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(idle).isStoppedBySelf());
        assertEquals(null, shadowOf(idle).getLastForegroundNotification());

        grantLocation();
        // Destroying without a stop command leaves the saved recording state, as when the system
        // kills the process.
        start("{\"distanceFilter\":500}").destroy();     // killed by the system, not stopped
        ServiceController<KolesimTrackService> svc = Robolectric.buildService(KolesimTrackService.class).create();
        // The restarted service must resume recording from the saved settings, not from defaults.
        svc.get().onStartCommand(null, 0, 1);
        assertNotNull(shadowOf(svc.get()).getLastForegroundNotification());
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        fix(55.0, 37.0, 5);
        // Two more seconds keep this pair of fixes apart in time, so only the distance rule is
        // being tested.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        fix(55.001, 37.0, 5);                              // 111 m: near under the saved 500 m
        JSONArray points = track("drain", "{}").getJSONArray("points");
        assertEquals("near", points.getJSONObject(1).getString("drop"));
    }

    @Test
    public void missingPermissionAndLocationOffAreReportedAndCleared() throws Exception {
        // Started with no permission granted: the service still runs, and reports the problem in
        // status and in its notification.
        ServiceController<KolesimTrackService> svc = start("{}");
        assertEquals("no_permission", track("status", "{}").getString("problem"));
        assertTrue(notificationText(28352).contains("нет доступа к местоположению"));
        grantLocation();
        // A second start, once granted, is delivered to the same service and clears the problem.
        track("start", "{}");
        deliver(svc);
        assertFalse(track("status", "{}").has("problem"));

        shadowOf(lm).setLocationEnabled(false);
        // Turning location off is only seen when the providers-changed broadcast arrives and the
        // looper runs its receiver.
        bridge.app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        // drain reports the problem too, not only status.
        assertEquals("no_location", track("drain", "{}").getString("problem"));
        assertTrue(notificationText(28352).contains("геолокация выключена"));
        shadowOf(lm).setLocationEnabled(true);
        bridge.app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(track("status", "{}").has("problem"));
        svc.destroy();
        // Switched off before recording starts: reported at once, with no change to wait for.
        shadowOf(lm).setLocationEnabled(false);
        // This service is new, the earlier one having been destroyed, so the problem must come
        // from a check at start.
        start("{}");
        assertEquals("no_location", track("status", "{}").getString("problem"));
        assertTrue(notificationText(28352).contains("геолокация выключена"));
    }

    @Test
    public void refusedForegroundStartRaisesTheStoppedAlert() throws Exception {
        grantLocation();
        track("start", "{}");
        ServiceController<KolesimTrackService> svc = Robolectric.buildService(
                KolesimTrackService.class, shadowOf(bridge.app).getNextStartedService()).create();
        // Makes startForeground throw, as when a foreground start from the background is refused.
        shadowOf(svc.get()).setThrowInStartForeground(new IllegalStateException("background start"));
        svc.startCommand(0, 1);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        // The refusal must end with the service stopped and a separate alert notification posted.
        assertTrue(notificationText(28353).startsWith("Запись маршрута прервалась"));
    }
}

/*
 * Bridges a web layer to native route recording. start and stop send intents to
 * KolesimTrackService and flip its static acceptingPoints flag, while the points the service
 * gathers are read back from a TrackBuffer obtained in load(). Points leave the buffer either in
 * one step or in two phases: drain or stop hands out a batch id, and ack later confirms it. status
 * and drain add diagnostics from the buffer, the location providers, permissions, power and
 * standby state. fresh listens on GPS and network for one best fix within a time window and falls
 * back to the buffer's last recorded fix; the remaining methods ask for permissions or open system
 * settings and answer at once.
 */
package ru.pridano.track;

import android.Manifest;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

@CapacitorPlugin(name = "KolesimTrack")
public class KolesimTrackPlugin extends Plugin {

    /**
     * Set once in load(). Every method except resolveFromCacheOrReject reads it without a null
     * check, so they all rely on load having run first.
     */
    private TrackBuffer buffer;

    @Override
    public void load() {
        super.load();
        buffer = TrackBuffer.get(getContext());
    }

    @PluginMethod
    public void start(PluginCall call) {
        Context ctx = getContext();
        // Включаем приём точек до запуска сервиса.
        KolesimTrackService.acceptingPoints = true;
        // acceptingPoints is a static field of the service class, so this write is seen in this
        // process before the intent is even delivered.
        Intent svc = new Intent(ctx, KolesimTrackService.class);
        svc.setAction(KolesimTrackService.ACTION_START);
        // Options fall back to defaults, so a call with no options sends distanceFilter 5,
        // minAccuracy 50 and minIntervalMs 2000; what the service does with them is its own
        // concern.
        svc.putExtra("title", call.getString("title", "Колесим Клуб · запись маршрута"));
        svc.putExtra("message", call.getString("message", "Идёт запись маршрута. Нажмите, чтобы вернуться."));
        svc.putExtra("distanceFilter", call.getFloat("distanceFilter", 5f));
        svc.putExtra("minAccuracy", call.getFloat("minAccuracy", 50f));
        // The option arrives as an int and is widened to long, so the service receives a long
        // extra; values beyond the int range cannot be passed in.
        svc.putExtra("minIntervalMs", (long) call.getInt("minIntervalMs", 2000));
        try {
            // На Android 8+ сервис запускаем как foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A service started this way on Android 8+ must call startForeground soon after
                // starting, and that step belongs to the service.
                ctx.startForegroundService(svc);
            } else {
                ctx.startService(svc);
            }
        } catch (Exception e) {
            // Rejecting leaves acceptingPoints as it was set above; only stop() clears it.
            call.reject("Не удалось запустить запись: " + e.getMessage(), "SERVICE_FAILED");
            return;
        }
        // Resolves as soon as the intent is handed over; it does not wait for the service to
        // receive its first fix.
        JSObject r = new JSObject();
        r.put("started", true);
        call.resolve(r);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        // Прекращаем приём точек.
        KolesimTrackService.acceptingPoints = false;
        Intent svc = new Intent(ctx, KolesimTrackService.class);
        svc.setAction(KolesimTrackService.ACTION_STOP);
        try {
            // The stop command goes through plain startService on every API level. If the call
            // throws, the catch clears the same prefs key that isServiceRunning reads, so status()
            // stops reporting running.
            ctx.startService(svc);
        } catch (Exception ignored) {
            // Сервис не запустить — просто сбрасываем флаг.
            ctx.getSharedPreferences("kolesim_track", Context.MODE_PRIVATE)
                    .edit().putBoolean("running", false).apply();
        }
        // Отдаём накопленное. twoPhase — точки остаются до ack.
        boolean twoPhase = call.getBoolean("twoPhase", false);
        // The drain runs right after the stop intent is sent, without waiting for the service to
        // process it.
        JSObject out = drainResult(twoPhase);
        // Unlike drain(), stop adds no accuracy or problem diagnostics, only the stopped flag.
        out.put("stopped", true);
        call.resolve(out);
    }

    // Забрать точки из буфера: обычный массив либо двухфазно (batch + points).
    private JSObject drainResult(boolean twoPhase) {
        // In two-phase mode the buffer's object is unpacked: its points array is passed through,
        // or an empty array if absent, and batch is copied only when present. One-phase mode
        // delegates to drainAsArray.
        JSObject out = new JSObject();
        if (twoPhase) {
            try {
                org.json.JSONObject r = buffer.drainTwoPhase();
                JSONArray pts = r.optJSONArray("points");
                out.put("points", pts != null ? pts : new JSONArray());
                // Without a batch key the caller has nothing to hand to ack.
                if (r.has("batch")) out.put("batch", r.optString("batch"));
            } catch (Exception e) {
                // If drainTwoPhase throws, the result is just an empty points array with no batch;
                // the call still resolves instead of rejecting.
                out.put("points", new JSONArray());
            }
        } else {
            out.put("points", drainAsArray());
        }
        return out;
    }

    // Подтвердить сохранение батча (двухфазная загрузка).
    @PluginMethod
    public void ack(PluginCall call) {
        // batch has no default and may be null when omitted; n defaults to -1, and both are passed
        // unchanged to TrackBuffer.ack.
        String batch = call.getString("batch");
        Integer nObj = call.getInt("n", -1);
        // Checks the boxed value before unboxing, so a null never throws here and is treated as
        // -1.
        int n = nObj != null ? nObj : -1;
        boolean ok = false;
        try {
            // Any exception from the buffer counts as not acknowledged: acked stays false and the
            // call still resolves.
            ok = buffer.ack(batch, n);
        } catch (Exception ignored) { }
        JSObject out = new JSObject();
        out.put("acked", ok);
        call.resolve(out);
    }

    @PluginMethod
    public void notifyProgress(PluginCall call) {
        Context ctx = getContext();
        Intent svc = new Intent(ctx, KolesimTrackService.class);
        svc.setAction(KolesimTrackService.ACTION_NOTIFY);
        svc.putExtra("title", call.getString("title", "Идёт запись маршрута"));
        // text defaults to an empty string; both extras travel with ACTION_NOTIFY to the service.
        svc.putExtra("text", call.getString("text", ""));
        try {
            ctx.startService(svc);
            // ok true only means startService accepted the intent; a failure resolves with ok
            // false and never rejects.
            call.resolve(new JSObject().put("ok", true));
        } catch (Exception e) {
            call.resolve(new JSObject().put("ok", false));
        }
    }

    // Отдаём накопленные точки сейчас, не останавливая запись,
    // вместе с диагностикой отбрасывания по точности.
    @PluginMethod
    public void drain(PluginCall call) {
        boolean twoPhase = call.getBoolean("twoPhase", false);
        // Same drain as stop() uses, but recording continues, and the accuracy-drop counters are
        // added to the result.
        JSObject out = drainResult(twoPhase);
        out.put("droppedByAccuracy", buffer.droppedCount());
        out.put("lastDroppedAccuracy", buffer.lastDroppedAccuracy());
        String problem = buffer.problem();
        // The problem key is left out entirely when the buffer reports none, so callers must test
        // for its presence.
        if (problem != null) out.put("problem", problem);
        call.resolve(out);
    }

    // Диагностика записи: состояние буфера и сервиса, провайдеры геолокации,
    // права, экономия заряда, App standby, уведомления.
    @PluginMethod
    public void status(PluginCall call) {
        JSObject out = new JSObject();
        out.put("buffered", buffer.count());
        out.put("lastAt", buffer.lastAt());
        out.put("lastFixAt", buffer.lastFixAt());
        // Последняя точка сервиса.
        org.json.JSONObject lf = buffer.lastFix();
        // Before any fix lastFix is null and the lastFix* keys are absent. A stored fix without
        // acc reports -1, while a missing lat or lng comes out as NaN from optDouble.
        if (lf != null) {
            out.put("lastFixLat", lf.optDouble("lat"));
            out.put("lastFixLng", lf.optDouble("lng"));
            out.put("lastFixAcc", lf.optDouble("acc", -1));
        }
        // running reads the 'running' flag in the kolesim_track prefs, while alive asks the
        // service class directly.
        out.put("running", isServiceRunning());
        // Жив ли сервис прямо сейчас (а не только флаг в prefs).
        out.put("alive", KolesimTrackService.isAlive());
        out.put("droppedByAccuracy", buffer.droppedCount());
        out.put("lastDroppedAccuracy", buffer.lastDroppedAccuracy());
        // The helpers below answer true when their system query throws, so a failing check shows
        // as fine; isPowerSaveMode answers false on error for the same effect.
        out.put("locationEnabled", isLocationEnabled());
        out.put("gpsProvider", isProviderOn(LocationManager.GPS_PROVIDER));
        out.put("networkProvider", isProviderOn(LocationManager.NETWORK_PROVIDER));
        out.put("permissionFine", hasPerm(Manifest.permission.ACCESS_FINE_LOCATION));
        out.put("permissionCoarse", hasPerm(Manifest.permission.ACCESS_COARSE_LOCATION));
        // Фоновые права (Android 10+). До Android 10 отдельного разрешения нет.
        out.put("permissionBackground",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasPerm(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        out.put("powerSaveMode", isPowerSaveMode());
        out.put("batteryUnrestricted", isBatteryUnrestricted());
        out.put("notificationsEnabled", areNotificationsEnabled());
        // standbyBucket returns the raw UsageStatsManager constant, which the web side has to map
        // to a meaning itself.
        out.put("standbyBucket", standbyBucket());
        // Производитель устройства.
        out.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
        out.put("sdkInt", Build.VERSION.SDK_INT);
        String problem = buffer.problem();
        if (problem != null) out.put("problem", problem);
        call.resolve(out);
    }

    // Свежая позиция по запросу. Слушает GPS- и сетевой провайдеры и отдаёт
    // самую точную точку за окно timeoutMs.
    @PluginMethod
    public void fresh(PluginCall call) {
        // The window is counted from when the posted registration runnable runs on the main
        // looper, not from when the call arrives.
        final int timeoutMs = call.getInt("timeoutMs", 8000);
        // Нужно хоть какое-то разрешение.
        if (!hasPerm(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            call.reject("no-permission");
            return;
        }
        final LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            call.reject("no-location-manager");
            return;
        }
        final android.os.Handler mainH = new android.os.Handler(android.os.Looper.getMainLooper());
        // best and done are one-element arrays so the anonymous listener and runnables can change
        // them. The listener and both runnables all run on the main looper, so they never run at
        // the same time.
        final Location[] best = new Location[1];
        final boolean[] done = new boolean[1];
        final LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location loc) {
                if (loc == null) return;
                // Keeps the fix with the smallest accuracy radius. A fix without accuracy reports
                // 0 from getAccuracy and so wins this comparison.
                if (best[0] == null || loc.getAccuracy() < best[0].getAccuracy()) best[0] = loc;
                // Точность уже очень хорошая — не ждём окно до конца.
                if (loc.hasAccuracy() && loc.getAccuracy() <= 20) finish();
            }
            // done is shared with the timeout runnable, so whichever runs first delivers the
            // result and the other returns at once. For example, fixes of 35 m and then 18 m end
            // here early with the 18 m fix.
            void finish() {
                if (done[0]) return;
                done[0] = true;
                // The same listener instance is registered for both providers, so this one call
                // detaches it from both.
                try { lm.removeUpdates(this); } catch (Throwable ignored) {}
                if (best[0] == null) {
                    // Активного фикса нет — отдаём нашу последнюю записанную
                    // позицию из буфера (с возрастом) либо ошибку.
                    resolveFromCacheOrReject(call);
                    return;
                }
                JSObject out = new JSObject();
                out.put("lat", best[0].getLatitude());
                out.put("lng", best[0].getLongitude());
                out.put("acc", best[0].hasAccuracy() ? best[0].getAccuracy() : -1.0);
                out.put("provider", best[0].getProvider());
                // getTime is epoch milliseconds, so a fix stamped 1000 ms before now gives ageMs
                // 1000.
                out.put("ageMs", System.currentTimeMillis() - best[0].getTime());
                // precise reflects the current fine permission, not which provider produced the
                // fix.
                out.put("precise", hasPerm(Manifest.permission.ACCESS_FINE_LOCATION));
                call.resolve(out);
            }
            public void onStatusChanged(String p, int s, Bundle e) {}
            public void onProviderEnabled(String p) {}
            public void onProviderDisabled(String p) {}
        };
        // Registration is posted to the main looper, so updates, finish and the timeout all share
        // one thread.
        mainH.post(new Runnable() {
            @Override public void run() {
                try {
                    // Providers that are off are skipped. If both are off, nothing is registered
                    // and the call waits the full timeout before falling back to the cache.
                    if (isProviderOn(LocationManager.GPS_PROVIDER))
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, listener, android.os.Looper.getMainLooper());
                    if (isProviderOn(LocationManager.NETWORK_PROVIDER))
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, listener, android.os.Looper.getMainLooper());
                } catch (SecurityException se) {
                    // Returns before the timeout is scheduled. done is set, so if GPS was already
                    // registered, later fixes make finish return at once.
                    call.reject("no-permission");
                    done[0] = true;
                    return;
                }
                // Timeout path: it mirrors finish(), resolving with the best fix seen so far or
                // falling back to the buffer.
                mainH.postDelayed(new Runnable() {
                    @Override public void run() {
                        if (done[0]) return;
                        done[0] = true;
                        try { lm.removeUpdates(listener); } catch (Throwable ignored) {}
                        if (best[0] == null) {
                            // Нет активного фикса за окно: отдаём нашу последнюю
                            // собственную запись (с возрастом), иначе ошибка.
                            resolveFromCacheOrReject(call);
                            return;
                        }
                        JSObject out = new JSObject();
                        out.put("lat", best[0].getLatitude());
                        out.put("lng", best[0].getLongitude());
                        out.put("acc", best[0].hasAccuracy() ? best[0].getAccuracy() : -1.0);
                        out.put("provider", best[0].getProvider());
                        out.put("ageMs", System.currentTimeMillis() - best[0].getTime());
                        out.put("precise", hasPerm(Manifest.permission.ACCESS_FINE_LOCATION));
                        call.resolve(out);
                    }
                }, timeoutMs);
            }
        });
    }

    // Fallback для fresh(): последняя точка из буфера с отметкой времени t,
    // возрастом и source = "cache". Если точки нет или что-то пошло не так —
    // reject("no-fix").
    private void resolveFromCacheOrReject(PluginCall call) {
        try {
            // lat and lng use getDouble, so a stored fix missing either one throws and ends in
            // no-fix. acc and t are optional, and a missing t reads as 0, which makes ageMs the
            // whole current epoch time.
            org.json.JSONObject last = (buffer != null) ? buffer.lastFix() : null;
            if (last != null) {
                JSObject out = new JSObject();
                out.put("lat", last.getDouble("lat"));
                out.put("lng", last.getDouble("lng"));
                out.put("acc", last.optDouble("acc", -1));
                out.put("t", last.optLong("t", 0L));
                out.put("ageMs", System.currentTimeMillis() - last.optLong("t", 0L));
                out.put("source", "cache");
                out.put("precise", hasPerm(Manifest.permission.ACCESS_FINE_LOCATION));
                call.resolve(out);
                return;
            }
        } catch (Throwable ignored) {}
        // Reached both when there is no stored fix and after any throwable while building the
        // answer.
        call.reject("no-fix");
    }

    // Запрос точной геолокации (ACCESS_FINE_LOCATION), если её ещё нет.
    @PluginMethod
    public void requestPrecise(PluginCall call) {
        if (hasPerm(Manifest.permission.ACCESS_FINE_LOCATION)) {
            JSObject out = new JSObject();
            out.put("precise", true);
            call.resolve(out);
            return;
        }
        try {
            // The dialog's outcome is not collected here. Callers learn it later through status()
            // or by calling requestPrecise again, which answers precise true once fine is granted.
            ActivityCompat.requestPermissions(getActivity(),
                new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                }, 7312);
        } catch (Throwable ignored) {}
        // Диалог асинхронный — сообщаем только, что спросили.
        JSObject out = new JSObject();
        out.put("asked", true);
        call.resolve(out);
    }

    // Фоновое местоположение (Android 10+). Ниже Android 10 отдельного
    // разрешения не нужно.
    @PluginMethod
    public void requestBackground(PluginCall call) {
        JSObject out = new JSObject();
        // Falls through to granted true both below API 29 and when background location is already
        // held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !hasPerm(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            // Сначала должно быть хоть какое-то разрешение геолокации.
            if (!hasPerm(Manifest.permission.ACCESS_FINE_LOCATION)
                    && !hasPerm(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // needForeground tells the caller to obtain fine or coarse location first; no
                // dialog is shown in that case.
                out.put("needForeground", true);
                call.resolve(out);
                return;
            }
            try {
                ActivityCompat.requestPermissions(getActivity(),
                    new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION }, 7313);
            } catch (Throwable ignored) {}
            out.put("asked", true);
            call.resolve(out);
            return;
        }
        out.put("granted", true);
        call.resolve(out);
    }

    // Системные настройки приложения.
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            Intent it = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI points the details screen at this app itself.
            it.setData(android.net.Uri.parse("package:" + getContext().getPackageName()));
            // NEW_TASK lets startActivity launch even when the context is not an activity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(it);
            call.resolve();
        } catch (Exception e) {
            call.reject("Не удалось открыть настройки приложения");
        }
    }

    // Системные настройки геолокации.
    @PluginMethod
    public void openLocationSettings(PluginCall call) {
        try {
            Intent it = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(it);
            call.resolve();
        } catch (Exception e) {
            call.reject("Не удалось открыть настройки геолокации");
        }
    }

    private boolean isLocationEnabled() {
        try {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // With no LocationManager, location is assumed on. API 28+ reads the master switch;
            // older versions treat location as on if either GPS or network is enabled.
            if (lm == null) return true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return lm.isLocationEnabled();
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) { return true; }
    }

    private boolean isProviderOn(String provider) {
        try {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // A missing manager gives false, but a thrown exception gives true.
            return lm != null && lm.isProviderEnabled(provider);
        } catch (Exception e) { return true; }
    }

    private boolean hasPerm(String perm) {
        try {
            // ContextCompat performs the check the same way on all API levels; a thrown exception
            // counts as granted.
            return ContextCompat.checkSelfPermission(getContext(), perm) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) { return true; }
    }

    // Включён ли режим экономии заряда.
    private boolean isPowerSaveMode() {
        try {
            android.os.PowerManager pm = (android.os.PowerManager)
                    getContext().getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isPowerSaveMode();
        } catch (Exception e) { return false; }
    }

    // Разрешены ли уведомления приложению.
    private boolean areNotificationsEnabled() {
        try {
            return NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        } catch (Exception e) { return true; }
    }

    // Bucket App standby (API 28+); ниже — считаем active.
    private int standbyBucket() {
        // The standby bucket API exists only from API 28, so older devices always report
        // STANDBY_BUCKET_ACTIVE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return UsageStatsManager.STANDBY_BUCKET_ACTIVE;
        try {
            UsageStatsManager usm = (UsageStatsManager)
                    getContext().getSystemService(Context.USAGE_STATS_SERVICE);
            return usm != null ? usm.getAppStandbyBucket() : UsageStatsManager.STANDBY_BUCKET_ACTIVE;
        } catch (Exception e) { return UsageStatsManager.STANDBY_BUCKET_ACTIVE; }
    }

    // Исключено ли приложение из оптимизации батареи.
    private boolean isBatteryUnrestricted() {
        try {
            android.os.PowerManager pm = (android.os.PowerManager)
                    getContext().getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager counts as restricted (false), while an exception counts as
            // unrestricted (true).
            return pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        } catch (Exception e) { return true; }
    }

    // Попросить игнорировать оптимизацию батареи для приложения. Если уже
    // выдано — сразу отвечаем granted.
    @PluginMethod
    public void requestBatteryUnrestricted(PluginCall call) {
        // Уже на месте — нечего просить.
        if (isBatteryUnrestricted()) {
            JSObject already = new JSObject();
            already.put("granted", true);
            call.resolve(already);
            return;
        }
        // Прямой системный диалог (REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).
        try {
            // This action needs the app's package URI; when it throws, for example because no
            // activity handles it, the catch opens the app details screen instead.
            Intent it = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            it.setData(android.net.Uri.parse("package:" + getContext().getPackageName()));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(it);
        } catch (Exception e) {
            // Интент недоступен — фолбэк на настройки приложения.
            try {
                Intent it = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                it.setData(android.net.Uri.parse("package:" + getContext().getPackageName()));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(it);
            } catch (Exception e2) {
                // Rejects only when both the battery dialog and the app details screen fail to
                // open.
                call.reject("Не удалось открыть настройки батареи");
                return;
            }
        }
        // opened true means a screen was launched, not that the exemption was granted; callers
        // recheck through status() or by calling this again.
        JSObject out = new JSObject();
        out.put("opened", true);
        call.resolve(out);
    }

    // Обычный (однофазный) слив буфера; при ошибке — пустой массив.
    private JSONArray drainAsArray() {
        // Any buffer error yields an empty array, so stop() and drain() always return a points
        // array.
        try { return buffer.drain(); } catch (Exception e) { return new JSONArray(); }
    }

    private boolean isServiceRunning() {
        // Defaults to false when the key has never been written; stop() clears the same key when
        // the stop intent fails.
        return getContext().getSharedPreferences("kolesim_track", Context.MODE_PRIVATE)
                .getBoolean("running", false);
    }
}

package ru.pridano.track;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

/**
 * Foreground-сервис записи маршрута.
 *
 * <p>Получает координаты через FusedLocationProviderClient (с запасным
 * системным GPS) и кладёт их в {@link TrackBuffer}.</p>
 */
public class KolesimTrackService extends Service {

    public static final String TAG = "KolesimTrack";

    public static final String ACTION_START = "ru.pridano.track.START";
    public static final String ACTION_STOP = "ru.pridano.track.STOP";
    public static final String ACTION_NOTIFY = "ru.pridano.track.NOTIFY";

    private static final String CHANNEL_ID = "ru.pridano.track";
    private static final String ALERT_CHANNEL_ID = "ru.pridano.track.alert";
    private static final int NOTIFICATION_ID = 28352;
    private static final int ALERT_NOTIFICATION_ID = 28353;
    private static final String PREFS = "kolesim_track";

    /** Если Fused молчит дольше этого — включаем свой слушатель системного GPS. */
    private static final long FUSED_SILENT_MS = 15_000L;
    private boolean inForeground = false;
    /** Время, с которого включён системный GPS. */
    private long rawOnSince = 0L;
    private int fromFused = 0;
    private int fromRaw = 0;
    private long lastFusedAt = 0L;
    private static final long WATCH_EVERY_MS = 5_000L;

    /** Сервис сейчас реально записывает координаты. Для мостика и диагностики. */
    private static volatile boolean alive = false;

    /**
     * Команда "идёт запись" от UI. Пишем только пока true: так сервис,
     * поднятый системой уже после остановки (STICKY), не начнёт
     * записывать трек, который пользователь остановил.
     */
    static volatile boolean acceptingPoints = true;

    private TrackBuffer buffer;
    private FusedLocationProviderClient client;
    private LocationCallback callback;
    private LocationManager locationManager;
    private LocationListener rawListener;

    /** Настройки потока (приходят со START или берутся из сохранённых). */
    private float distanceFilter = 5.0f;
    private float minAccuracy = 50.0f;
    private long minIntervalMs = 2000L;

    /** Монотонное время последней принятой точки. */
    private long lastAcceptedMono = 0L;
    /** Последняя принятая точка — для фильтра расстояния. */
    private double lastLat = Double.NaN;
    private double lastLng = Double.NaN;

    private String notifTitle = "Колесим Клуб · запись маршрута";
    private String notifText = "Идёт запись маршрута. Нажмите, чтобы вернуться.";

    /**
     * The main looper runs the watch loop and both location streams on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Время запуска текущей сессии записи. */
    private long trackingSince = 0L;

    /** Каждые 5 с смотрим, жив ли Fused, и при нужде переключаемся на системный GPS. */
    private final Runnable sourceWatch = new Runnable() {
        @Override
        public void run() {
            watchSources();
            // The loop re-posts only while some source is subscribed, so it ends by itself after
            // stopTracking clears both.
            if (callback != null || rawListener != null) {
                handler.postDelayed(this, WATCH_EVERY_MS);
            }
        }
    };

    /**
     * Если пользователь сам выключил "Местоположение" в шторке, наш слушатель
     * молчит, не объясняя почему. Пишем в буфер причину и ставим понятное уведомление.
     */
    private final BroadcastReceiver providersWatch = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) return;
            // Broadcasts are ignored while nothing is subscribed.
            if (callback == null && rawListener == null) return;
            if (!isLocationEnabled()) {
                buffer.setProblem("no_location");
                updateNotification(
                        "⚠️ Запись стоит: геолокация выключена",
                        "Включите «Местоположение» в шторке — запись продолжится сама."
                );
            } else {
                // Only the problem this receiver set is cleared, so "no_permission" survives.
                if ("no_location".equals(buffer.problem())) {
                    buffer.setProblem(null);
                }
                updateNotification(notifTitle, notifText);
            }
        }
    };
    private boolean providersWatchOn = false;

    @Override
    public void onCreate() {
        super.onCreate();
        buffer = TrackBuffer.get(this);
        client = LocationServices.getFusedLocationProviderClient(this);
        createChannels();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a START_STICKY restart, so it is treated as START.
        String action = intent != null ? intent.getAction() : ACTION_START;

        // Tracking is stopped before leaving the foreground so that no fix arrives after "running"
        // is cleared.
        if (ACTION_STOP.equals(action)) {
            stopTracking(true);
            stopForegroundCompat();
            stopSelf();
            return START_NOT_STICKY;
        }

        // NOTIFY — только обновить текст в уведомлении, не трогая GPS.
        if (ACTION_NOTIFY.equals(action)) {
            String title = intent.getStringExtra("title");
            String text = intent.getStringExtra("text");
            // A missing title or text is replaced. Empty text skips the expanded style.
            updateNotification(title != null ? title : "Идёт запись маршрута", text != null ? text : "");
            return START_STICKY;
        }

        boolean restartedBySystem = intent == null;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        // Only a START from the UI carries "distanceFilter". Without it the call is a system
        // restart, and saved settings are used only while "running" is still true.
        if (intent != null && intent.hasExtra("distanceFilter")) {
            // Пришли настройки из UI: берём их и сохраняем.
            distanceFilter = intent.getFloatExtra("distanceFilter", 5.0f);
            minAccuracy = intent.getFloatExtra("minAccuracy", 50.0f);
            minIntervalMs = intent.getLongExtra("minIntervalMs", 2000L);
            // apply() writes asynchronously. "running"=true marks a session a restart may resume.
            prefs.edit()
                    .putFloat("distanceFilter", distanceFilter)
                    .putFloat("minAccuracy", minAccuracy)
                    .putLong("minIntervalMs", minIntervalMs)
                    .putBoolean("running", true)
                    .apply();
        } else {
            // Системный перезапуск (START_STICKY): настроек из UI нет, берём последние.
            // Если записи не было — не воскрешаем.
            if (!prefs.getBoolean("running", false)) {
                stopSelf();
                return START_NOT_STICKY;
            }
            distanceFilter = prefs.getFloat("distanceFilter", 5.0f);
            minAccuracy = prefs.getFloat("minAccuracy", 50.0f);
            minIntervalMs = prefs.getLong("minIntervalMs", 2000L);
            Log.i(TAG, "служба возобновлена системой");
        }

        // Текст уведомления может прийти и со START.
        if (intent != null && intent.getStringExtra("title") != null) {
            notifTitle = intent.getStringExtra("title");
        }
        if (intent != null && intent.getStringExtra("message") != null) {
            notifText = intent.getStringExtra("message");
        }

        // Уже идёт запись — это повторный пинок, foreground жив и поток
        // обновлений активен. Заново ничего не трогаем.
        if (inForeground && (callback != null || rawListener != null)) {
            acceptingPoints = true;
            return START_STICKY;
        }

        // Сначала переводим службу в foreground, и только потом запускаем запись.
        if (!inForeground) {
            inForeground = startInForeground(notifTitle, notifText);
            if (!inForeground) {
                // Не дали сделать foreground — поднимаем предупреждение и выключаемся.
                Log.w(TAG, "передний план не дали — запись не продолжится без приложения");
                postAlert(
                        "Запись маршрута прервалась",
                        "Телефон остановил запись. Откройте приложение — записанное цело, запись можно продолжить."
                );
                alive = false;
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // Служба поднята системой заново — предупреждение о разрыве больше не нужно.
        if (restartedBySystem) cancelAlert();

        acceptingPoints = true;
        startTracking();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopTracking(false);
        alive = false;
        inForeground = false;
        super.onDestroy();
    }

    // ------------------------------------------------------------- GPS

    private void startTracking() {
        if (callback != null || rawListener != null) return;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // alive stays false and the service stays in the foreground showing the warning. A
            // later START retries, because callback and rawListener are still null.
            Log.w(TAG, "нет разрешения на местоположение — записывать нечего");
            buffer.setProblem("no_permission");
            updateNotification(
                    "⚠️ Запись стоит: нет доступа к местоположению",
                    "Откройте приложение — оно подскажет, где включить."
            );
            alive = false;
            return;
        }

        buffer.resetDropped();
        trackingSince = SystemClock.elapsedRealtime();
        // 0 = от Fused ещё не было точек; молчание считается от начала записи.
        lastFusedAt = 0L;

        LocationRequest.Builder builder = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, 2000L)
                .setMinUpdateIntervalMillis(1000L)
                // 0 = не фильтровать тут: решаю сам (с учётом точности и времени).
                .setMinUpdateDistanceMeters(0f)
                .setMaxUpdateDelayMillis(0L)
                .setWaitForAccurateLocation(true);
        // Any failure is ignored, and the request is built without granularity.
        try { builder.setGranularity(Granularity.GRANULARITY_FINE); } catch (Throwable ignored) {}
        LocationRequest request = builder.build();

        callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                for (Location location : result.getLocations()) {
                    if (location == null) continue;
                    fromFused++;
                    // The time is updated for every fix in a batch, so the watch loop sees Fused
                    // as alive.
                    lastFusedAt = SystemClock.elapsedRealtime();
                    accept(location);
                }
            }
        };

        boolean fusedStarted = false;
        try {
            client.requestLocationUpdates(request, callback, Looper.getMainLooper());
            fusedStarted = true;
            // A successful subscription clears an earlier problem such as "no_permission" or
            // "no_location".
            buffer.setProblem(null);
            Log.i(TAG, "запись пошла: фильтр " + distanceFilter
                    + " м, точность до " + minAccuracy + " м");
        } catch (SecurityException e) {
            Log.e(TAG, "система не дала подписаться на местоположение", e);
            buffer.setProblem("no_permission");
            callback = null;
        } catch (Throwable e) {
            Log.w(TAG, "Fused недоступен: " + e.getMessage());
            callback = null;
        }
        // If Fused could not subscribe, the system GPS starts at once instead of after 15 s of
        // silence.
        if (!fusedStarted) {
            startRawUpdates();
        }

        // alive reflects whether any source is actually subscribed, not whether the service
        // exists.
        alive = callback != null || rawListener != null;
        registerProviders();
        // The receiver hears only changes, so a setting that is already off is reported here.
        if (!isLocationEnabled()) {
            providersWatch.onReceive(this, new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        }

        // Следим за Fused: если молчит, переключаю на системный GPS.
        handler.removeCallbacks(sourceWatch);
        handler.postDelayed(sourceWatch, WATCH_EVERY_MS);
    }

    /**
     * Раз в 5 с проверяю, жив ли Fused. Если нет — включаю системный GPS.
     * Когда Fused снова отдаёт свежие точки — гашу системный.
     */
    private void watchSources() {
        long now = SystemClock.elapsedRealtime();
        // lastFusedAt = 0 до первого фикса; тогда замер от начала записи.
        long silent = now - (lastFusedAt > 0 ? lastFusedAt : trackingSince);
        boolean fusedDead = silent > FUSED_SILENT_MS;

        if (fusedDead && rawListener == null) {
            Log.i(TAG, "Fused молчит " + (silent / 1000) + " с — включаю системный GPS");
            startRawUpdates();
        } else if (!fusedDead && rawListener != null && callback != null) {
            // Fused снова работает — системный больше не нужен, но выключаем его
            // не раньше чем через минуту его работы.
            long rawAlive = now - rawOnSince;
            long fusedFresh = now - lastFusedAt;
            // System GPS is switched off only after it has run for more than a minute and Fused
            // gave a fix within the last 5 s. Raw started at 40000 with a Fused fix at 102000
            // gives rawAlive 63000 and fusedFresh 1000 when now is 103000, so it stops.
            if (rawAlive > 60_000L && fusedFresh < 5_000L) {
                Log.i(TAG, "Fused снова отдаёт точки — системный GPS выключаю");
                stopRawUpdates();
            }
        }
        alive = callback != null || rawListener != null;
    }

    /** Подключаем системного поставщика как запасной. */
    private void startRawUpdates() {
        if (rawListener != null) return;
        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // A null manager leaves rawListener null, so the next watch pass retries.
            if (locationManager == null) return;
            rawListener = new LocationListener() {
                @Override public void onLocationChanged(Location loc) {
                    fromRaw++;
                    accept(loc);
                }
                @Override public void onProviderEnabled(String p) {}
                @Override public void onProviderDisabled(String p) {}
                @Override public void onStatusChanged(String p, int s, Bundle e) {}
            };
            // Системный GPS. minTime=1000 мс  = 1 Гц.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000L, 0f, rawListener, Looper.getMainLooper());
            // Network-поставщик, медленный, на случай если и GPS молчит.
            try {
                // The network provider is slower, every 5 s, and filtered by distanceFilter. If it
                // fails, the GPS listener stays.
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 5000L, distanceFilter, rawListener, Looper.getMainLooper());
            } catch (Exception ignored) {}
            // This is set only after the GPS subscription succeeds. It is the start of the
            // one-minute minimum run.
            rawOnSince = SystemClock.elapsedRealtime();
            alive = true;
            Log.i(TAG, "запасной источник (системный GPS) подключён");
        } catch (SecurityException e) {
            Log.w(TAG, "системный GPS недоступен без разрешения", e);
            // rawListener is reset so a later watch pass can try again.
            rawListener = null;
        } catch (Exception e) {
            Log.w(TAG, "системный GPS не подключился: " + e.getMessage());
            rawListener = null;
        }
    }

    private void stopRawUpdates() {
        if (rawListener != null && locationManager != null) {
            try { locationManager.removeUpdates(rawListener); } catch (Exception ignored) {}
        }
        rawListener = null;
    }

    /**
     * Only a stop by the user clears "running" and acceptingPoints. onDestroy passes false, so a
     * kill by the system leaves "running" set and a STICKY restart resumes recording.
     */
    private void stopTracking(boolean byUser) {
        handler.removeCallbacks(sourceWatch);
        if (callback != null) {
            try {
                client.removeLocationUpdates(callback);
            } catch (Exception ignored) {
            }
            callback = null;
        }
        stopRawUpdates();
        unregisterProviders();
        alive = false;
        Log.i(TAG, "запись остановлена. Точек: от сервисов Google " + fromFused
                + ", от системного GPS " + fromRaw);
        if (byUser) {
            acceptingPoints = false;
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("running", false).apply();
            // Осознанно остановлено — снимаем предупреждение о разрыве.
            cancelAlert();
        }
    }

    private void registerProviders() {
        if (providersWatchOn) return;
        try {
            IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            ContextCompat.registerReceiver(
                    this, providersWatch, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            // The flag is set only after successful registration, so unregister skips a receiver
            // that was never registered.
            providersWatchOn = true;
        } catch (Throwable ignored) {}
    }

    private void unregisterProviders() {
        if (!providersWatchOn) return;
        try {
            unregisterReceiver(providersWatch);
        } catch (Throwable ignored) {}
        providersWatchOn = false;
    }

    /**
     * Фильтрация шумных данных:
     * - отбросить с большой погрешностью (выше порога точности);
     * - не чаще {@link #minIntervalMs} и не ближе {@link #distanceFilter}.
     */
    private synchronized void accept(Location location) {
        // Не пишем вовсе, если команда "идёт запись" уже снята. Эта проверка
        // ловит и поздние пакеты, пришедшие после STOP, и сервис, поднятый
        // системой из STICKY после остановки.
        if (!acceptingPoints) return;
        // Every fix is marked before filtering, so rejected fixes still count as signs of life.
        buffer.markFix(location);
        // The fix's own monotonic time is used so intervals stay right for batched or late fixes.
        // When that time is 0, the time of arrival is used instead.
        long now = location.getElapsedRealtimeNanos() / 1_000_000L;
        if (now <= 0) now = SystemClock.elapsedRealtime();

        // 1) большая погрешность — в трек не идёт
        if (location.hasAccuracy() && location.getAccuracy() > minAccuracy) {
            // Считаем отброшенные по точности.
            buffer.markDropped(location.getAccuracy());
            buffer.append(location, "acc");
            return;
        }

        // 2) слишком часто
        if (lastAcceptedMono > 0 && (now - lastAcceptedMono) < minIntervalMs) {
            buffer.append(location, "often");
            return;
        }

        // 3) слишком близко к прошлой точке — стоим на месте
        if (!Double.isNaN(lastLat)) {
            float[] res = new float[1];
            Location.distanceBetween(lastLat, lastLng, location.getLatitude(), location.getLongitude(), res);
            if (res[0] < distanceFilter) {
                buffer.append(location, "near");
                return;
            }
        }

        // The anchor moves only when a point is accepted, after all three checks pass.
        lastLat = location.getLatitude();
        lastLng = location.getLongitude();
        lastAcceptedMono = now;
        buffer.append(location);
    }

    /**
     * true — если службы геолокации включены. Пользователь может погасить их
     * в шторке в любой момент.
     */
    private boolean isLocationEnabled() {
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // If the state is unknown, it is reported as enabled to avoid a false alarm.
            if (lm == null) return true; // не знаем лучшего — не пугаем зря
            // Below API 28 location counts as on if either GPS or network is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return lm.isLocationEnabled();
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return true;
        }
    }

    // ------------------------------------------------------ уведомление

    private void createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // A channel is created only if it is missing. Android keeps the settings of an existing
        // channel, so changes here do not reach installed copies.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "Запись маршрута",
                    NotificationManager.IMPORTANCE_LOW
            );
            ch.setDescription("Показывает, что маршрут пишется, даже когда экран погашен");
            ch.enableLights(false);
            ch.enableVibration(false);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }

        if (nm.getNotificationChannel(ALERT_CHANNEL_ID) == null) {
            // Default, чтобы система показала баннер: запись прервалась — об этом надо узнать.
            NotificationChannel ch = new NotificationChannel(
                    ALERT_CHANNEL_ID,
                    "Запись маршрута прервалась",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            ch.setDescription("Сообщает, если телефон остановил запись маршрута");
            nm.createNotificationChannel(ch);
        }
    }

    /** Обновить постоянное (foreground) уведомление. */
    private void updateNotification(String title, String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            nm.notify(NOTIFICATION_ID, buildNotification(CHANNEL_ID, title, text, true));
        } catch (Exception e) {
            Log.e(TAG, "не удалось обновить уведомление", e);
        }
    }

    /**
     * Показать отдельное уведомление о разрыве записи (телефон остановил службу).
     * Это не foreground, его можно смахнуть.
     */
    private void postAlert(String title, String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            nm.notify(ALERT_NOTIFICATION_ID, buildNotification(ALERT_CHANNEL_ID, title, text, false));
        } catch (Exception e) {
            Log.e(TAG, "не удалось показать предупреждение", e);
        }
    }

    /** Убрать предупреждение (запись возобновлена или остановлена осознанно). */
    private void cancelAlert() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(ALERT_NOTIFICATION_ID);
        } catch (Exception ignored) {}
    }

    /** Общий билдер: ongoing=true для постоянного, false для удаляемого предупреждения. */
    private Notification buildNotification(String channelId, String title, String text, boolean ongoing) {
        // The launch intent can be null. The notification then has no tap action.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) launch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent tap = null;
        if (launch != null) {
            // FLAG_IMMUTABLE is required from Android 12. Both notifications share request code 0,
            // so FLAG_UPDATE_CURRENT refreshes the same PendingIntent.
            tap = PendingIntent.getActivity(
                    this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, channelId)
                : new Notification.Builder(this);

        b.setContentTitle(title)
         .setContentText(text)
         .setOngoing(ongoing)
         .setAutoCancel(!ongoing)
         .setWhen(System.currentTimeMillis())
         .setSmallIcon(getResources().getIdentifier("ic_launcher", "mipmap", getPackageName()));

        // Развёрнутый вид показывает весь текст, а не только первую строку.
        if (text != null && text.length() > 0) {
            Notification.BigTextStyle style = new Notification.BigTextStyle().bigText(text);
            b.setStyle(style);
        }

        if (tap != null) b.setContentIntent(tap);
        return b.build();
    }

    private boolean startInForeground(String title, String text) {
        Notification notification = buildNotification(CHANNEL_ID, title, text, true);
        try {
            // From Android 10 a location-type foreground service is needed to keep receiving
            // location in the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "не удалось стать службой переднего плана", e);
        }

        // Пробую ещё раз без указания типа.
        try {
            startForeground(NOTIFICATION_ID, notification);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "и без типа не вышло", e);
        }

        return false;
    }

    private void stopForegroundCompat() {
        try {
            // STOP_FOREGROUND_REMOVE exists from API 24. Both branches remove the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
        } catch (Exception ignored) {
        }
        inForeground = false;
    }

    /** Жив ли сервис сейчас. */
    static boolean isAlive() {
        return alive;
    }


}

/*
 * Runs microphone capture as a foreground service, publishing its progress through Meter's static
 * fields (mode, error, scene, source). A start intent promotes the service to the foreground and
 * spawns one worker thread running capture(). A STOP intent, or screen-off while the "lock"
 * setting is false, only sets the volatile end flag. The worker then leaves its read loop,
 * releases the recorder, detector and wake lock, and posts back to the main thread. There it
 * clears worker, sets mode "idle" and stops the service. worker is assigned and cleared only on
 * the main thread, which is what lets onStartCommand use it to reject duplicate starts.
 */
package cn.obroza.noisemeter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Foreground service that owns the microphone lifecycle.
 */
public final class MonitorService extends Service {
    /**
     * One notification id is shared by startForeground and the later notify call, so the running
     * text replaces the starting text in place.
     */
    private static final int NOTICE = 17;
    static final String STOP = "cn.obroza.noisemeter.STOP";
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Written on the main thread and polled by the worker between reads, so it must be volatile.
     */
    private volatile boolean end;
    private Thread worker;

    private final BroadcastReceiver screen = new BroadcastReceiver() {
        // The "lock" setting defaults to true, which keeps monitoring through screen-off; only an
        // explicit false ends it.
        @Override public void onReceive(Context context, Intent intent) { if (!Meter.prefs.getBoolean("lock", true)) requestEnd(); }
    };

    @Override public void onCreate() {
        super.onCreate();
        Meter.init(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(screen,
                new IntentFilter(Intent.ACTION_SCREEN_OFF), RECEIVER_NOT_EXPORTED);
        else registerReceiver(screen, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        // The "meter" channel must exist before notification() builds with that id; low importance
        // keeps the ongoing notice silent.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "meter", "噪声监测", NotificationManager.IMPORTANCE_LOW));
    }

    private Notification notification(String text) {
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent activity = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The stop action sends STOP back to this service, which onStartCommand routes to
        // requestEnd.
        Intent stop = new Intent(this, MonitorService.class).setAction(STOP);
        PendingIntent service = PendingIntent.getService(this, 2, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "meter")
                .setSmallIcon(R.drawable.ic_notify).setContentTitle(getString(R.string.app_name))
                .setContentText(text).setOnlyAlertOnce(true).setOngoing(true)
                .setContentIntent(activity)
                .addAction(new Notification.Action.Builder(null, "结束监测", service).build()).build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && STOP.equals(intent.getAction())) {
            requestEnd();
            // With no worker, no finally block will ever call stopSelf, so the service stops
            // itself here; otherwise the worker's cleanup does it.
            if (worker == null) stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start while a capture thread exists is ignored.
        if (worker != null) return START_NOT_STICKY;
        // If promoting to the foreground throws, an error and idle mode are published and the
        // service stops without starting capture.
        try {
            Notification notice = notification("正在启动麦克风");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                startForeground(NOTICE, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else startForeground(NOTICE, notice);
        } catch (RuntimeException cannotStart) {
            Meter.error = "无法启动麦克风服务，请回到测量页并检查权限。";
            Meter.mode = "idle";
            stopSelf();
            return START_NOT_STICKY;
        }
        // end is reset before the thread starts, so an earlier stop request cannot end the new run
        // at once.
        end = false; Meter.mode = "starting"; Meter.error = "";
        (worker = new Thread(this::capture, "ObrozaAudio")).start();
        return START_NOT_STICKY;
    }

    private void requestEnd() {
        end = true;
        // "stopping" is shown only when there is a worker whose cleanup will later set "idle".
        if (worker != null) Meter.mode = "stopping";
    }

    // Prefer the unprocessed source when the device supports it, else voice recognition; plain MIC is the fallback.
    private AudioRecord microphone() {
        // Candidates are tried in order: unprocessed or voice recognition first, then MIC.
        int[] sources = {"true".equals(getSystemService(AudioManager.class)
                .getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED))
                ? MediaRecorder.AudioSource.UNPROCESSED : MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC};
        // At least 38400 bytes; at 16 kHz mono 16-bit (32000 bytes/s) that is 1.2 s of audio.
        int size = Math.max(AudioRecord.getMinBufferSize(AudioEngine.RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 38400);
        for (int source : sources) {
            AudioRecord record = null;
            try {
                record = new AudioRecord(source, AudioEngine.RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, size);
                if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                    record.startRecording();
                    if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                        return record;
                }
            } catch (IllegalArgumentException | IllegalStateException ignored) { }
            // A recorder that fails to initialise or start is released before the next source is
            // tried; if none works, the exception reaches capture's catch.
            if (record != null) record.release();
        }
        throw new IllegalStateException("无法取得麦克风");
    }

    private void capture() {
        AudioRecord record = null;
        SourceDetector detector = null;
        // The partial wake lock keeps the CPU running with the screen off; it is released in
        // finally.
        PowerManager.WakeLock wake = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Obroza:NoiseCapture");
        try {
            wake.acquire();
            Meter.audio.reset();
            Meter.scene = "正在分析"; Meter.source = "正在分析";
            // A detector that cannot load is not fatal: measuring continues with recognition
            // reported unavailable.
            try { detector = new SourceDetector(this); }
            catch (Exception | LinkageError modelUnavailable) {
                detector = null; Meter.scene = "识别暂不可用"; Meter.source = "识别暂不可用";
            }
            record = microphone();
            Meter.mode = "running";
            getSystemService(NotificationManager.class).notify(NOTICE,
                    notification("正在监测 · 点此返回"));
            // 1600 samples at 16 kHz make each processed block 100 ms.
            short[] buffer = new short[AudioEngine.FRAME];
            long pausedUntil = 0; boolean wasMuted = false, wasAi = false;
            while (!end) {
                int filled = 0;
                while (!end && filled < buffer.length) {
                    int read = record.read(buffer, filled, buffer.length - filled, AudioRecord.READ_BLOCKING);
                    // A zero or negative read is treated as lost input and ends the session
                    // through the outer catch.
                    if (read <= 0) throw new IllegalStateException("音频输入已中断");
                    filled += read;
                }
                // A block left partly filled when stopping is discarded.
                if (end) break;
                // Ignore input while a clip is playing and for 300 ms afterwards.
                if (Meter.playback) {
                    // Only the first muted block pauses audio and clears the detector.
                    if (!wasMuted) { Meter.audio.pause(); if (detector != null) detector.clear(); }
                    wasMuted = true; pausedUntil = SystemClock.elapsedRealtime() + 300; continue;
                }
                // After playback ends, blocks are still skipped until 300 ms past the last muted
                // block.
                if (wasMuted && SystemClock.elapsedRealtime() < pausedUntil) continue;
                wasMuted = false;
                boolean ai = Meter.prefs.getBoolean("ai", true);
                if (ai && detector != null) {
                    // Detector history is cleared when recognition is re-enabled, so stale state
                    // from before the gap is not mixed in.
                    if (!wasAi) detector.clear(); wasAi = true;
                    // Label 0 is shown as undetermined; any other label indexes NAMES.
                    try { detector.accept(buffer); Meter.source = detector.label == 0
                            ? "暂无法判断" : SourceDetector.NAMES[detector.label];
                        Meter.scene = detector.scene; }
                    catch (RuntimeException | LinkageError modelLost) {
                        // A model failure mid-run drops the detector for the rest of the session.
                        detector.close(); detector = null;
                        Meter.scene = "识别暂不可用"; Meter.source = "识别暂不可用";
                    }
                } else {
                    wasAi = false;
                    String status = ai ? "识别暂不可用" : "已关闭";
                    Meter.scene = status; Meter.source = status;
                }
                // Settings are reread every block, so changes apply within 100 ms. The stored
                // correction is in tenths (25 gives 2.5). Label and confidence are 0 whenever
                // recognition is off or unavailable.
                Meter.audio.process(buffer, System.currentTimeMillis(),
                        Meter.prefs.getBoolean("auto", true), Meter.prefs.getInt("threshold", 65),
                        Meter.minDuration(), Meter.release(), Meter.prefs.getInt("correction", 0) / 10.0,
                        ai && detector != null ? detector.label : 0,
                        ai && detector != null ? detector.confidence : 0f);
            }
        } catch (Exception fatal) {
            // IOException gets the storage message; any other failure gets the microphone message.
            Meter.error = fatal instanceof IOException ? "录音存储失败，请检查剩余空间。"
                    : "麦克风不可用或已中断。请检查录音权限和系统麦克风开关，再开始监测。";
        } finally {
            // stop() may throw if recording never began; release() still runs.
            if (record != null) { try { record.stop(); } catch (RuntimeException ignored) { } record.release(); }
            // A failing pause replaces any earlier error message with the clip-saving one.
            try { Meter.audio.pause(); }
            catch (Exception storage) { Meter.error = "片段保存失败，请检查存储空间。"; }
            if (detector != null) detector.close();
            if (wake.isHeld()) wake.release();
            // Posted to the main thread so worker is cleared on the same thread that checks it in
            // onStartCommand.
            ui.post(() -> { stopForeground(STOP_FOREGROUND_REMOVE); worker = null; Meter.mode = "idle"; stopSelf(); });
        }
    }

    @Override public void onDestroy() {
        end = true; unregisterReceiver(screen);
        // If a worker is still running, its posted cleanup sets "idle" afterwards.
        if (worker == null) Meter.mode = "idle"; super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}

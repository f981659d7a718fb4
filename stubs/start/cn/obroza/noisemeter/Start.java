/*
 * The app's start under Robolectric, its host here (stubs/start.sh runs it). It builds MainActivity,
 * brings up each service the activity starts, and reads lines from standard input, each naming one
 * method of the page's interface with its arguments ("setting threshold 70", "clips"), or one of
 * the host's own events: "wait <seconds>", "notification-stop" (the notification's 结束监测 action),
 * "screen-off", "quit". It calls the method on the object the activity registered on its WebView,
 * lets the main looper run, and prints the answer, any message the page was given, and Meter.live().
 * The microphone is a stand-in: the 16-bit mono PCM of the WAV file named by -Dstart.wav, fed at
 * the real rate (1600 samples per 100 ms) and looped; with none, silence. The file picker answers
 * with -Dstart.export, and the media player with each clip's real length.
 */
package cn.obroza.noisemeter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private ServiceController<MonitorService> service;
    private MainActivity activity;

    /** The WAV's samples after its header chunks; silence without one. */
    private static short[] microphone() throws Exception {
        String path = System.getProperty("start.wav", "");
        if (path.isEmpty()) return new short[AudioEngine.FRAME];
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        wav.position(12);
        while (wav.remaining() >= 8) {
            int id = wav.getInt(), size = wav.getInt();
            if (id == 0x61746164) {
                short[] samples = new short[Math.min(size, wav.remaining()) / 2];
                wav.asShortBuffer().get(samples);
                return samples.length == 0 ? new short[AudioEngine.FRAME] : samples;
            }
            wav.position(wav.position() + size + (size & 1));
        }
        throw new IllegalArgumentException("no data chunk in " + path);
    }

    @Test public void run() throws Exception {
        short[] sound = microphone();
        int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) { data[offset + i] = sound[at[0]]; at[0] = (at[0] + 1) % sound.length; }
                try { Thread.sleep(size / 16); } catch (InterruptedException stop) { return 0; }
                return size;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                (int) Math.max(0, (new File(source.toString()).length() - 44) / 32), 0));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Object page = shadowOf(web).getJavascriptInterface("meter");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) { }
            lines.add("quit");
        });
        reader.setDaemon(true); reader.start();
        String said = null;
        System.out.println("ready: " + Arrays.toString(Arrays.stream(page.getClass().getDeclaredMethods())
                .map(Method::getName).filter(name -> !name.contains("$")).sorted().toArray()));
        while (true) {
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            if (line != null && !line.trim().isEmpty()) {
                String[] words = line.trim().split("\\s+", 2);
                String[] args = words.length > 1 ? words[1].split("\\s+") : new String[0];
                if (words[0].equals("quit")) break;
                try { System.out.println("→ " + host(words[0], args, page)); }
                catch (Exception failed) { System.out.println("! " + failed); }
                run(Duration.ofMillis(300));
                String last = shadowOf(web).getLastEvaluatedJavascript();
                if (last != null && !last.equals(said)) System.out.println("page: " + (said = last));
                System.out.println("live " + Meter.live());
            } else run(Duration.ZERO);
        }
        if (service != null) service.destroy();
        System.out.flush();
    }

    private Object host(String name, String[] args, Object page) throws Exception {
        switch (name) {
            case "wait":
                run(Duration.ofMillis((long) (Double.parseDouble(args[0]) * 1000))); return "";
            case "notification-stop":
                for (android.service.notification.StatusBarNotification shown : RuntimeEnvironment.getApplication()
                        .getSystemService(NotificationManager.class).getActiveNotifications())
                    for (Notification.Action action : shown.getNotification().actions) action.actionIntent.send();
                return "";
            case "screen-off":
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); return "";
            default:
                for (Method method : page.getClass().getDeclaredMethods())
                    if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                        method.setAccessible(true);
                        return method.invoke(page, (Object[]) args);
                    }
                return "no such method: " + name;
        }
    }

    /** Lets the main looper and the services run for a while in real time. */
    private void run(Duration time) throws Exception {
        long until = System.currentTimeMillis() + time.toMillis();
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Application app = RuntimeEnvironment.getApplication();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(MonitorService.class, started).create();
                service.withIntent(started).startCommand(0, 1);
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
            // The host's file picker answers with the path given at start.
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            if (picker != null && Intent.ACTION_CREATE_DOCUMENT.equals(picker.intent.getAction()))
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(
                        Uri.fromFile(new File(System.getProperty("start.export", "export.wav")).getAbsoluteFile())));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            if (opened != null && Intent.ACTION_VIEW.equals(opened.getAction())) System.out.println("host opens " + opened.getData());
            if (time.isZero()) break;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < until);
    }
}

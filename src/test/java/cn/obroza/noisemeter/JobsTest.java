/*
 * Exercises each user job end to end under Robolectric by calling the same Page object the
 * activity registered on its WebView as "meter", so the bridge, MainActivity and Meter's statics
 * are tested together. Started services are not run by the framework here, so monitor() and stop()
 * pick up the intents the page caused and drive MonitorService by hand. await() polls while idling
 * the main looper so work posted through runOnUiThread gets to run. clip() and tone() are shared
 * with RulesTest.
 */
package cn.obroza.noisemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * One test a job of ../shared/jobs.md, through MainActivity and the interface its page calls.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private MainActivity activity;
    private MainActivity.Page page;

    @Before public void open() throws Exception {
        // Meter keeps these in static fields, so they are reset to leave no engine, mode or
        // playback flag from an earlier test.
        Meter.audio = null; Meter.mode = "idle"; Meter.playback = false;
        Application app = RuntimeEnvironment.getApplication();
        // With both granted, start() calls startMonitor directly instead of requesting
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onCreate sets the WebView as the content view, so it is the content frame's first child.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = (MainActivity.Page) shadowOf(web).getJavascriptInterface("meter");
    }

    /** Starts MonitorService as the page does and lets its worker read the given block. */
    private ServiceController<MonitorService> monitor(short[] block) throws Exception {
        // The fake microphone returns the same block on every read, at most block.length samples,
        // and sleeps 2 ms so the worker does not spin.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int length = Math.min(size, block.length);
                System.arraycopy(block, 0, data, offset, length);
                try { Thread.sleep(2); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
                return length;
            }
        });
        page.start();
        // start() posts its work to the UI thread; idling the main looper runs it, after which the
        // started service intent can be read back.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
        // The test creates MonitorService from that intent itself and delivers it as start id 1.
        ServiceController<MonitorService> service = Robolectric.buildService(MonitorService.class, started).create().startCommand(0, 1);
        assertEquals("starting", Meter.mode);
        return service;
    }

    private static void await(java.util.function.BooleanSupplier done) throws Exception {
        // Polls for at most about ten seconds (1000 rounds of 10 ms), idling the main looper each
        // round; the final assert fails the test on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        assertTrue(done.getAsBoolean());
    }

    private void stop(ServiceController<MonitorService> service) throws Exception {
        page.stop();
        ShadowLooper.idleMainLooper();
        // The STOP intent that stop() sent goes to the same service instance as start id 2.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        await(() -> "idle".equals(Meter.mode));
    }

    /** Jobs 1 to 4: monitoring starts and stops, shows levels, saves a loud clip and names its source. */
    @Test public void monitoringMeasuresRecordsAndRecognises() throws Exception {
        ServiceController<MonitorService> service = monitor(tone(16000));
        // Waits until running, Meter.audio.count above 70 and the source off its analysing
        // placeholder before reading live().
        await(() -> "running".equals(Meter.mode) && Meter.audio.count > 70 && !"正在分析".equals(Meter.source));
        JSONObject live = new JSONObject(page.live());
        assertTrue(live.getDouble("db") > 80);
        assertEquals("电钻声", live.getString("source"));
        assertEquals("室外城市环境", live.getString("scene"));
        assertTrue(live.getJSONArray("history").length() > 0);
        stop(service);
        JSONArray clips = new JSONArray(page.clips());
        assertEquals(1, clips.length());
        // The name ends in _3, the number RulesTest expects as the detector label for a tone of
        // this amplitude.
        assertTrue(clips.getJSONObject(0).getString("file").endsWith("_3.wav"));
    }

    /** Job 1: screen-off ends monitoring only when the lock setting is off. */
    @Test public void screenOffEndsMonitoringWithoutLock() throws Exception {
        monitor(tone(100));
        await(() -> "running".equals(Meter.mode));
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Nothing should change here, so a fixed 300 ms wait stands in for await().
        Thread.sleep(300); ShadowLooper.idleMainLooper();
        assertEquals("running", Meter.mode);
        page.setting("lock", "false");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await(() -> "idle".equals(Meter.mode));
    }

    /** Job 5: settings are written under MonitorService's names, correction in tenths. */
    @Test public void settingsAreSaved() throws Exception {
        JSONObject saved = new JSONObject(page.setting("correction", "2.5"));
        page.setting("auto", "false"); page.setting("threshold", "70");
        assertEquals(25, Meter.prefs.getInt("correction", 0));
        assertEquals(2.5, saved.getDouble("correction"), 0);
        assertEquals(70, Meter.prefs.getInt("threshold", 0));
        assertTrue(!Meter.prefs.getBoolean("auto", true));
    }

    /** Saves one clip of six seconds of loud tone, as the engine does while monitoring. */
    static String clip(long start) throws Exception {
        java.util.List<File> before = java.util.Arrays.asList(Meter.savedClips());
        // 60 blocks stamped 100 ms apart make the six seconds, and finish() is called before the
        // folder is searched for the new file.
        for (int i = 0; i < 60; i++) Meter.audio.process(tone(16000), start + i * 100, true, 65, 5, 5, 0, 1, 1f);
        Meter.audio.finish();
        for (File file : Meter.savedClips()) if (!before.contains(file)) return file.getName();
        throw new AssertionError("no clip saved");
    }

    /** Job 6: a clip is listed, renamed, drawn, played with capture paused, and deleted. */
    @Test public void clipsAreManaged() throws Exception {
        String name = clip(1_700_000_000_000L);
        assertEquals("", page.rename(name, "邻居装修"));
        assertEquals("邻居装修", new JSONArray(page.clips()).getJSONObject(0).getString("label"));
        assertEquals(72, new JSONArray(page.wave(name)).length());
        // The shadow player is told this path lasts 6000 ms, so prepare succeeds and completion
        // comes after six seconds of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(Meter.audio.directory, name).getPath()),
                new ShadowMediaPlayer.MediaInfo(6000, 0));
        assertEquals("", page.play(name));
        ShadowLooper.idleMainLooper();
        assertTrue(Meter.playback);
        // Advancing the main looper seven seconds, past the 6000 ms length, fires the completion
        // listener, which clears Meter.playback.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(7));
        assertTrue(!Meter.playback);
        assertEquals("", page.delete(name));
        assertEquals(0, new JSONArray(page.clips()).length());
        assertEquals("片段已不存在", page.delete(name));
    }

    /** Job 7: the chosen clips join into one WAV in the file the user picks. */
    @Test public void chosenClipsAreExported() throws Exception {
        String name = clip(1_700_000_000_000L);
        assertEquals("未选择录音", page.export("[]"));
        assertEquals("", page.export(new JSONArray().put(name).toString()));
        // The picker is launched from a UI-thread post, so the looper must run before it can be
        // read.
        ShadowLooper.idleMainLooper();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("audio/wav", picker.getType());
        File target = new File(activity.getCacheDir(), "export.wav");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        File source = new File(Meter.audio.directory, name);
        // Exporting a single clip yields a file byte-for-byte equal to that clip.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath())));
    }

    private String updateAnswer(String tag, boolean draft) throws Exception {
        com.sun.net.httpserver.HttpsServer server = tag == null ? null
                : release.ReleaseServer.start(18443, new File("target/release"), tag, draft, false);
        try {
            WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            // String.valueOf turns a missing script into "null", so the comparison works before
            // any say() has run.
            String before = String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
            page.checkUpdate();
            await(() -> !before.equals(String.valueOf(shadowOf(web).getLastEvaluatedJavascript())));
            return shadowOf(web).getLastEvaluatedJavascript();
        } finally { if (server != null) server.stop(0); }
    }

    /** Job 8: the update check reports a newer release, none through the redirect for a draft, and a down server. */
    @Test public void updateCheckComparesReleases() throws Exception {
        assertEquals("say(\"有新版本 v1.2.0\")", updateAnswer("v1.2.0", false));
        assertEquals("say(\"已是最新版本 1.0.0\")", updateAnswer("v1.0.0", true));
        assertTrue(updateAnswer(null, false).contains("Connection refused"));
    }

    static short[] tone(int amplitude) {
        short[] block = new short[AudioEngine.FRAME];
        // One sine period every 16 samples; amplitude 16000 peaks near 16000 with an RMS of about
        // 16000/√2 ≈ 11314.
        for (int i = 0; i < block.length; i++) block[i] = (short) (amplitude * Math.sin(i * 2 * Math.PI / 16));
        return block;
    }
}

/*
 * Shows the meter page in a WebView and joins it to the rest of the app through one JavaScript
 * interface, "meter": monitoring start and stop, live levels, settings, the clip list with rename,
 * delete, waveform and playback, export into a file the user picks, and the update check. Answers
 * that arrive later (export, update check) reach the page through its say() function.
 */
package cn.obroza.noisemeter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Request codes: onActivityResult acts only on EXPORT, and onRequestPermissionsResult only on
     * PERMISSIONS.
     */
    private static final int EXPORT = 3, PERMISSIONS = 4;
    private WebView page;
    private MediaPlayer player;
    // The selection that export resolved, kept until the picker answers.
    private File[] exporting;
    /**
     * Payload size from ClipExport.payloadBytes, measured when the selection was checked and
     * handed to ClipExport.write once the picker answers.
     */
    private long exportBytes;

    /**
     * Meter.init runs before the WebView is built, so it runs even when no WebView can be made;
     * then a text view fills the screen, page stays null and say() drops its messages.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Meter.init(this);
        try { page = new WebView(this); }
        catch (RuntimeException noWebView) {
            TextView text = new TextView(this); text.setText(R.string.webview_required);
            setContentView(text); return;
        }
        // JavaScript is enabled and the interface is added before loadUrl, because an interface
        // added with addJavascriptInterface only appears in pages loaded after it.
        page.getSettings().setJavaScriptEnabled(true);
        page.addJavascriptInterface(new Page(), "meter");
        page.loadUrl("file:///android_asset/index.html");
        setContentView(page);
    }

    /**
     * Posted to the UI thread because evaluateJavascript must run there, and the update thread
     * calls this too; JSONObject.quote makes a JavaScript string literal, so He said "no" runs as
     * say("He said \"no\"").
     */
    private void say(String text) {
        runOnUiThread(() -> { if (page != null) page.evaluateJavascript("say(" + JSONObject.quote(text) + ")", null); });
    }

    private void startMonitor() {
        startForegroundService(new Intent(this, MonitorService.class));
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Only the microphone grant decides: a refused notification permission still lets
        // monitoring start, while a refused microphone leaves a message in Meter.error rather than
        // calling say().
        if (code != PERMISSIONS) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startMonitor();
        else Meter.error = "需要录音权限才能开始监测。";
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        if (code != EXPORT) return;
        // The pending selection is taken and cleared before any check, so a cancelled picker never
        // leaves an old selection for a later answer.
        File[] clips = exporting; exporting = null;
        if (result != RESULT_OK || data == null || data.getData() == null || clips == null) return;
        try (OutputStream output = getContentResolver().openOutputStream(data.getData())) {
            // openOutputStream can return null, and that case becomes an IOException so the single
            // catch reports it through say().
            if (output == null) throw new IOException("无法写入所选文件");
            ClipExport.write(clips, exportBytes, output);
            say("已导出 " + clips.length + " 段录音");
        } catch (IOException failed) { say(failed.getMessage()); }
    }

    @Override protected void onDestroy() {
        // Meter.playback is reset with the release, or it would stay true after the activity is
        // gone.
        if (player != null) { player.release(); player = null; Meter.playback = false; }
        super.onDestroy();
    }

    /**
     * What the page calls; each method answers a string the page shows or parses.
     */
    final class Page {
        /**
         * Bridge methods run on a WebView background thread, so the permission check and the
         * service start are posted to the UI thread and the page gets an empty answer at once.
         */
        @JavascriptInterface public String start() {
            runOnUiThread(() -> {
                // From API 33 (TIRAMISU) notifications need a runtime permission, so both are
                // asked for in one request.
                String[] wanted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}
                        : new String[] {Manifest.permission.RECORD_AUDIO};
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startMonitor();
                else requestPermissions(wanted, PERMISSIONS);
            });
            return "";
        }
        @JavascriptInterface public String stop() {
            // STOP arrives as a start command, so MonitorService shuts itself down.
            runOnUiThread(() -> startService(new Intent(MainActivity.this, MonitorService.class).setAction(MonitorService.STOP)));
            return "";
        }
        @JavascriptInterface public String live() throws Exception { return Meter.live().toString(); }
        @JavascriptInterface public String settings() throws Exception { return Meter.settings(); }
        /**
         * Saves one setting under the name MonitorService reads; correction is stored in tenths.
         */
        @JavascriptInterface public String setting(String name, String value) throws Exception {
            switch (name) {
                case "auto": case "lock": case "ai":
                    // Boolean.parseBoolean gives false for anything but "true" in any case, so a
                    // bad value turns the setting off.
                    Meter.prefs.edit().putBoolean(name, Boolean.parseBoolean(value)).apply(); break;
                case "threshold": case "minDuration": case "release":
                    Meter.prefs.edit().putInt(name, Integer.parseInt(value)).apply(); break;
                case "correction":
                    // Stored in tenths: "2.5" becomes 25, and "-0.35" becomes -3 because
                    // Math.round rounds halves up.
                    Meter.prefs.edit().putInt(name, (int) Math.round(Double.parseDouble(value) * 10)).apply(); break;
                default: break;
            }
            return Meter.settings();
        }
        @JavascriptInterface public String clips() throws Exception { return Meter.clips().toString(); }
        @JavascriptInterface public String rename(String name, String label) { return Meter.renameClip(name, label); }
        @JavascriptInterface public String delete(String name) {
            File clip = Meter.clip(name);
            // An empty answer means deleted; a name that no longer resolves and a failed delete
            // each get their own message.
            return clip == null ? "片段已不存在" : Meter.deleteClip(clip) ? "" : "删除失败";
        }
        @JavascriptInterface public String wave(String name) throws IOException { return Meter.wave(name); }
        /**
         * The lookup happens on the bridge thread so a missing clip is answered at once; the
         * player is only touched on the UI thread.
         */
        @JavascriptInterface public String play(String name) {
            File clip = Meter.clip(name);
            if (clip == null) return "片段已不存在";
            runOnUiThread(() -> {
                if (player != null) player.release();
                MediaPlayer media = player = new MediaPlayer();
                try {
                    media.setDataSource(clip.getPath());
                    // The listener releases its own player but clears player and Meter.playback
                    // only while it is still the current one, so an older player cannot reset a
                    // newer one's state.
                    media.setOnCompletionListener(done -> { done.release(); if (player == done) { player = null; Meter.playback = false; } });
                    // prepare() is synchronous, and Meter.playback turns true only after it
                    // succeeds.
                    media.prepare(); Meter.playback = true; media.start();
                } catch (IOException failed) { media.release(); player = null; Meter.playback = false; say("无法播放片段"); }
            });
            return "";
        }
        /**
         * Checks the selection before the picker opens; the chosen file is written in
         * onActivityResult.
         */
        @JavascriptInterface public String export(String namesJson) throws Exception {
            JSONArray list = new JSONArray(namesJson);
            String[] names = new String[list.length()];
            for (int i = 0; i < names.length; i++) names[i] = list.getString(i);
            try {
                // A refused selection comes back as an IOException whose message is the page's
                // answer, and no picker opens.
                File[] clips = ClipExport.resolve(names);
                long bytes = ClipExport.payloadBytes(clips);
                runOnUiThread(() -> {
                    // Stored on the UI thread, the thread onActivityResult reads them on.
                    exporting = clips; exportBytes = bytes;
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("audio/wav").putExtra(Intent.EXTRA_TITLE, "noise.wav"), EXPORT);
                });
                return "";
            } catch (IOException refused) { return refused.getMessage(); }
        }
        @JavascriptInterface public String checkUpdate() {
            // The request runs on its own thread because Android forbids network calls on the main
            // thread; the answer reaches the page later through say().
            new Thread(() -> {
                try {
                    String local = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    String latest = ReleaseCheck.latest();
                    // A result below zero means the installed version is older; an unreadable
                    // version makes compare throw IOException, whose message is said.
                    say(ReleaseCheck.compare(local, latest) < 0 ? "有新版本 " + latest : "已是最新版本 " + local);
                } catch (IOException | PackageManager.NameNotFoundException failed) { say(failed.getMessage()); }
            }, "ObrozaUpdate").start();
            return "";
        }
        @JavascriptInterface public String openRelease() {
            runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ReleaseCheck.PAGE))));
            return "";
        }
    }
}

/*
 * Holds the app-wide meter state as statics: status strings, settings, the single AudioEngine and
 * user labels for clips. init must run first; it recovers partial files before publishing the
 * engine. The other methods validate clip names, list, label, delete and sample clips, and build
 * JSON snapshots of live levels.
 */
package cn.obroza.noisemeter;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class Meter {
    static volatile String mode = "idle", source = "等待监测", scene = "等待监测", error = "";
    static volatile boolean playback;
    static SharedPreferences prefs;
    static volatile AudioEngine audio;
    private static SharedPreferences clipLabels;

    /**
     * The audio check under the class lock makes repeated calls do nothing.
     */
    synchronized static void init(Context context) {
        if (audio != null) return;
        prefs = context.getSharedPreferences("options", Context.MODE_PRIVATE);
        clipLabels = context.getSharedPreferences("clip_labels", Context.MODE_PRIVATE);
        File clips = new File(context.getFilesDir(), "clips");
        if (!clips.isDirectory()) clips.mkdirs();
        AudioEngine engine = new AudioEngine(clips); engine.recover();
        audio = engine;
    }
    static String settings() throws Exception {
        return new JSONObject().put("auto", prefs.getBoolean("auto", true))
                .put("lock", prefs.getBoolean("lock", true)).put("ai", prefs.getBoolean("ai", true))
                .put("threshold", prefs.getInt("threshold", 65))
                .put("minDuration", minDuration())
                .put("release", release())
                .put("correction", prefs.getInt("correction", 0) / 10.0).toString();
    }
    static int minDuration() {
        return AudioEngine.clampMinDuration(prefs.getInt("minDuration", AudioEngine.DEFAULT_SECONDS));
    }
    static int release() {
        return AudioEngine.clampRelease(prefs.getInt("release", AudioEngine.DEFAULT_SECONDS));
    }
    /**
     * Only names shaped id_peak_label.wav, which cannot hold a path separator, map to a file, and
     * only if it exists; the optional minus admits recovered clips' -1 peak.
     */
    static File clip(String name) { return name != null && name.matches("[0-9]{1,18}_-?[0-9]{1,5}_[0-9]{1,2}[.]wav")
            ? new File(audio.directory, name).isFile() ? new File(audio.directory, name) : null : null; }
    static File[] savedClips() {
        File[] clips = audio.directory.listFiles((folder, name) -> clip(name) != null);
        return clips == null ? new File[0] : clips;
    }
    synchronized static String renameClip(String name, String label) {
        if (clip(name) == null) return "片段已不存在";
        if (label == null) return "请输入声音名称";
        SharedPreferences.Editor edit = clipLabels.edit();
        if (label.isEmpty()) edit.remove(name); else edit.putString(name, label);
        edit.apply();
        // Bumping revision under the engine lock makes live report the change.
        synchronized (audio) { audio.revision++; }
        return "";
    }
    synchronized static boolean deleteClip(File file) {
        // Returns false only if the file still exists after a failed delete.
        if (!file.delete() && file.exists()) return false;
        if (clipLabels.contains(file.getName())) clipLabels.edit().remove(file.getName()).apply();
        return true;
    }
    static JSONArray clips() throws Exception {
        File[] files = savedClips();
        JSONArray result = new JSONArray();
        // Descending name order puts newest first while ids have equal digit counts.
        Arrays.sort(files, (first, second) -> second.getName().compareTo(first.getName()));
        for (File file : files) {
            String[] parts = file.getName().replace(".wav", "").split("_");
            int category = Integer.parseInt(parts[2]);
            String defaultLabel = category <= 0 || category >= SourceDetector.NAMES.length ? "暂无法判断"
                    : "疑似" + SourceDetector.NAMES[category];
            result.put(new JSONObject().put("file", file.getName()).put("time", Long.parseLong(parts[0]))
                    .put("peak", Integer.parseInt(parts[1]) / 10.0)
                    .put("label", clipLabels.getString(file.getName(), defaultLabel))
                    .put("ms", Math.max(0, (file.length() - 44) * 1000 / (AudioEngine.RATE * 2))));
        }
        return result;
    }
    static String wave(String name) throws IOException {
        File file = clip(name);
        if (file == null) return "[]";
        JSONArray result = new JSONArray(); byte[] block = new byte[512];
        try (RandomAccessFile clip = new RandomAccessFile(file, "r")) {
            long samples = Math.max(0, clip.length() - 44) / 2;
            // Takes 72 evenly spaced windows of up to 256 samples and reports each window's
            // largest absolute sample; an empty clip gives 72 zeros.
            for (int i = 0; i < 72; i++) {
                clip.seek(44 + samples * i / 72 * 2);
                int read = clip.read(block), maximum = 0;
                for (int j = 0; j + 1 < read; j += 2)
                    maximum = Math.max(maximum, Math.abs((short) ((block[j] & 0xff) | (block[j + 1] << 8))));
                result.put(maximum);
            }
        }
        return result.toString();
    }
    static JSONObject live() throws Exception {
        AudioEngine engine = audio;
        synchronized (engine) {
            JSONObject snapshot = new JSONObject().put("mode", mode).put("err", error).put("source", source)
                    .put("scene", scene).put("has", engine.count > 0).put("db", engine.current)
                    .put("avg", engine.average).put("max", engine.highest).put("event", engine.activeId).put("rev", engine.revision);
            JSONArray points = new JSONArray();
            // Oldest ring slot, so points come out in time order.
            int first = (engine.index - engine.count + AudioEngine.HISTORY) % AudioEngine.HISTORY;
            // Groups consecutive frames into 500 ms buckets by time; each point carries the
            // loudest frame's time and level, rounded to 0.1 dB, and the last nonzero event id in
            // the bucket, else 0.
            for (int i = 0; i < engine.count;) {
                int start = (first + i) % AudioEngine.HISTORY, peak = start;
                long event = engine.events[start], bucket = engine.times[start] / 500;
                while (i < engine.count && engine.times[(first + i) % AudioEngine.HISTORY] / 500 == bucket) {
                    int sample = (first + i) % AudioEngine.HISTORY;
                    if (engine.levels[sample] > engine.levels[peak]) peak = sample;
                    if (engine.events[sample] != 0) event = engine.events[sample];
                    i++;
                }
                points.put(new JSONArray().put(engine.times[peak]).put(Math.round(engine.levels[peak] * 10) / 10.0).put(event));
            }
            return snapshot.put("history", points);
        }
    }
}

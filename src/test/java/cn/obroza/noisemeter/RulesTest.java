/*
 * Checks the rules under the jobs directly on AudioEngine, Meter, ClipExport, ReleaseCheck and
 * SourceDetector, without the page. Each test starts from a fresh Meter.init and reuses
 * JobsTest.tone and JobsTest.clip for audio and saved clips.
 */
package cn.obroza.noisemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private File clips;

    @Before public void init() {
        // Meter.audio is cleared first and must be set again by Meter.init, since its directory is
        // read right after.
        Meter.audio = null;
        Meter.init(RuntimeEnvironment.getApplication());
        clips = Meter.audio.directory;
    }

    private static File[] saved() { return Meter.savedClips(); }

    @Test public void clipStartsAtThresholdKeepsMinimumAndEndsAfterRelease() throws Exception {
        AudioEngine engine = Meter.audio;
        long now = 1_700_000_000_000L;
        engine.process(JobsTest.tone(100), now, true, 65, 5, 5, 0, 0, 0);
        for (int i = 1; i <= 10; i++) engine.process(JobsTest.tone(16000), now + i * 100, true, 65, 5, 5, 0, 0, 0);
        for (int i = 11; i <= 60; i++) engine.process(JobsTest.tone(100), now + i * 100, true, 65, 5, 5, 0, 0, 0);
        assertEquals(1, saved().length);
        // The lead frame, ten loud frames and 50 quiet ones until release, once the minimum is met.
        assertEquals(44 + 61 * 3200, saved()[0].length());
        // The name starts 200 ms before the first loud frame: (now + 100) - 200 = now - 100.
        assertTrue(saved()[0].getName().startsWith((now + 100 - 200) + "_"));
        // Without auto (lead false) nothing is recorded.
        for (int i = 61; i <= 130; i++) engine.process(JobsTest.tone(16000), now + i * 100, false, 65, 5, 5, 0, 0, 0);
        assertEquals(1, saved().length);
    }

    @Test public void recoverNamesLeftoversAndDropsShortOnes() throws Exception {
        // A .part leftover with 101 data bytes is recovered as 456_-1_0.wav holding 100, the odd
        // trailing byte dropped.
        try (RandomAccessFile part = new RandomAccessFile(new File(clips, "456.part"), "rw")) { part.setLength(44 + 101); }
        try (RandomAccessFile rec = new RandomAccessFile(new File(clips, "789.min8.lead.rec"), "rw")) { rec.setLength(44 + 80 * 3200); }
        Meter.audio.recover();
        assertEquals(100 + 44, new File(clips, "456_-1_0.wav").length());
        // The .rec leftover of 80 frames of 3200 bytes is deleted rather than recovered, so one
        // saved clip remains.
        assertFalse(new File(clips, "789.min8.lead.rec").exists());
        assertEquals(1, saved().length);
    }

    @Test public void clipNamesAndRenameMessages() throws Exception {
        String name = JobsTest.clip(1_700_000_000_000L);
        // A path outside the folder and an unknown name both resolve to null.
        assertNull(Meter.clip("../" + name));
        assertNull(Meter.clip("1_2_3.wav"));
        assertEquals(name, Meter.clip(name).getName());
        assertEquals("片段已不存在", Meter.renameClip("1_2_3.wav", "x"));
        assertEquals("请输入声音名称", Meter.renameClip(name, null));
        // An empty label is accepted, and the list then shows 疑似人声 for the clip.
        assertEquals("", Meter.renameClip(name, ""));
        assertEquals("疑似人声", Meter.clips().getJSONObject(0).getString("label"));
    }

    private static void refused(String message, String... names) {
        // Passes only when resolve or payloadBytes throws IOException with exactly this message;
        // finishing without one fails.
        try { ClipExport.payloadBytes(ClipExport.resolve(names)); fail(); }
        catch (IOException refused) { assertEquals(message, refused.getMessage()); }
    }

    @Test public void exportRefusesBadSelectionsAndJoinsInTimeOrder() throws Exception {
        String first = JobsTest.clip(1_700_000_000_000L), second = JobsTest.clip(1_700_000_100_000L);
        refused("未选择录音");
        // A duplicate name is refused with the same message as an unknown one.
        refused("所选录音已变化，请重新选择", first, first);
        refused("所选录音已变化，请重新选择", first, "1_2_3.wav");
        File[] order = ClipExport.resolve(new String[] {second, first});
        assertEquals(first, order[0].getName());
        long bytes = ClipExport.payloadBytes(order);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        ClipExport.write(order, bytes, joined);
        // The output is 44 header bytes plus the payload, and those 44 bytes equal
        // AudioEngine.header(bytes).
        assertEquals(44 + bytes, joined.size());
        assertTrue(Arrays.equals(AudioEngine.header(bytes), Arrays.copyOf(joined.toByteArray(), 44)));

        // A file of only 44 bytes holds no audio and is refused as incomplete.
        try (RandomAccessFile cut = new RandomAccessFile(new File(clips, "5_700_0.wav"), "rw")) { cut.setLength(44); }
        refused("录音不完整", "5_700_0.wav");
        // A file with audio length but 44 zero bytes where the header should be is refused as
        // incompatible.
        try (RandomAccessFile foreign = new RandomAccessFile(new File(clips, "6_700_0.wav"), "rw")) { foreign.setLength(44 + 3200); }
        refused("录音格式不兼容", "6_700_0.wav");
    }

    @Test public void versionsCompareByNumberAndRejectSuffixes() throws Exception {
        // Parts compare as numbers, so 10 beats 9, and a leading v is ignored.
        assertTrue(ReleaseCheck.compare("1.10.0", "v1.9.3") > 0);
        assertTrue(ReleaseCheck.compare("1.0.0", "v1.0.1") < 0);
        assertEquals(0, ReleaseCheck.compare("1.0.0", "v1.0.0"));
        // A suffix such as -beta is refused rather than compared.
        try { ReleaseCheck.compare("1.0.0", "1.0.1-beta"); fail(); }
        catch (IOException refused) { assertEquals("无法识别版本号", refused.getMessage()); }
    }

    @Test public void detectorNamesOnlyClearWinners() throws Exception {
        SourceDetector detector = new SourceDetector(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 10; i++) detector.accept(JobsTest.tone(1000));
        // Scores under 0.18 name nothing and give no scene.
        assertEquals(0, detector.label);
        assertEquals("暂无法判断", detector.scene);
        for (int i = 0; i < 10; i++) detector.accept(JobsTest.tone(16000));
        // Ten loud blocks make label 3 the winner, with the outdoor urban scene.
        assertEquals(3, detector.label);
        assertEquals("室外城市环境", detector.scene);
        detector.close();
    }
}

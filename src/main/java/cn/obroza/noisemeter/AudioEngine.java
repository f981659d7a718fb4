/*
 * Turns a stream of 16-bit mono PCM frames into decibel readings and, while the level stays at or
 * above a limit, into WAV clips on disk. Each process call updates current, average and peak
 * levels and a ring of levels, times and event ids that Meter.live reads under the same lock. A
 * clip starts as a partial file whose name records its id, minimum seconds and any prepended lead
 * frame; finish then either saves it as a named WAV or deletes it.
 */
package cn.obroza.noisemeter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AudioEngine {
    /**
     * FRAME samples at RATE last 100 ms, so HISTORY holds 60 s of levels.
     */
    static final int RATE = 16000, FRAME = 1600, HISTORY = 600;
    private static final int FRAMES_PER_SECOND = 10;
    static final int DEFAULT_SECONDS = 5;
    private static final int FRAME_BYTES = FRAME * 2;
    private static final long ROLLOVER_FRAMES = 1341877L;
    /**
     * Matches "<id>.part" or "<id>[.minNN][.lead].rec"; group 1 is the id, group 2 the stored
     * minimum seconds, group 3 a prepended lead frame.
     */
    private static final Pattern PARTIAL_NAME = Pattern.compile(
            "([0-9]+)(?:[.]part|(?:[.]min([0-9]{1,2}))?([.]lead)?[.]rec)");
    private static final int MAX_RELEASE_SECONDS = 30;
    static int clampMinDuration(int seconds) {
        return Math.max(DEFAULT_SECONDS, Math.min(60, seconds));
    }

    static int clampRelease(int seconds) {
        return Math.max(DEFAULT_SECONDS, Math.min(MAX_RELEASE_SECONDS, seconds));
    }

    final double[] levels = new double[HISTORY];
    final long[] times = new long[HISTORY];
    final long[] events = new long[HISTORY];
    double current, average, highest;
    int count, index, revision;
    long activeId;
    final File directory;
    private RandomAccessFile out;
    private File partial;
    private final byte[] bytes = new byte[FRAME_BYTES];
    private int writtenFrames, quietFrames, releaseFrames, minFrames;
    private double sumEnergy, eventPeak;
    private long samples, lastId;

    AudioEngine(File directory) { this.directory = directory; }
    /**
     * Variance of the samples with DC removed, over 32768², so a full-scale square wave gives
     * about 1 and silence 0; an empty array yields NaN.
     */
    static double energy(short[] pcm) {
        double sum = 0, sumSquares = 0;
        for (short sample : pcm) { sum += sample; sumSquares += sample * sample; }
        double mean = sum / pcm.length;
        return Math.max(0, sumSquares / pcm.length - mean * mean) / (32768.0 * 32768.0);
    }
    /**
     * Energy 1 maps to 94 dB plus correction; silence hits the 1e-12 floor, 94 - 120 = -26, then
     * clamps to 0.
     */
    static double db(double energy, double correction) {
        return Math.max(0, correction + 94 + 10 * Math.log10(Math.max(1e-12, energy)));
    }
    synchronized void reset() throws IOException {
        finish(); count = index = 0;
        sumEnergy = current = average = highest = samples = 0L;
        hasLead = false;
    }
    synchronized void process(short[] pcm, long nowMs, boolean lead, int limit, int minSeconds,
                              int releaseSeconds, double correction,
                              int label, float score) throws IOException {
        double rawEnergy = energy(pcm);
        current = db(rawEnergy, correction);
        // Weighting by sample count makes average the dB of mean corrected energy; a 3 dB
        // correction roughly doubles the energy.
        sumEnergy += rawEnergy * Math.pow(10, correction / 10) * pcm.length; samples += pcm.length;
        average = db(sumEnergy / samples, 0);
        highest = Math.max(highest, current);
        boolean active = current >= limit;
        // Frames without lead never record: an open clip is closed and no clip can start.
        if (!lead) {
            if (out != null) finish();
        }
        if (lead) {
            for (int i = 0; i < pcm.length; i++) {
                bytes[i * 2] = (byte) pcm[i]; bytes[i * 2 + 1] = (byte) (pcm[i] >> 8);
            }
            // Rollover clears hasLead so the next clip does not repeat the previous frame, which
            // the old clip already holds.
            if (active && out != null && writtenFrames >= ROLLOVER_FRAMES) {
                finish(); hasLead = false;
            }
            if (out == null && active) begin(nowMs, minSeconds, releaseSeconds);
        }
        long outputEvent = 0;
        if (out != null) {
            out.write(bytes); writtenFrames++;
            if (active) { quietFrames = 0; outputEvent = activeId; } else quietFrames++;
            eventPeak = Math.max(eventPeak, current);
            // Votes count only for labels 1..31 and only within 7 quiet frames, 0.7 s, of the last
            // active frame.
            if (label > 0 && label < votes.length && score > 0 && quietFrames <= 7) {
                votes[label] += score;
            }
            // Release also waits for the minimum length, so a short clip keeps recording through
            // silence.
            if (quietFrames >= releaseFrames && meetsMinimum()) finish();
        }
        levels[index] = current; times[index] = nowMs; events[index] = outputEvent;
        index = (index + 1) % HISTORY; count = Math.min(count + 1, HISTORY);
        // Copied after begin used the previous lead, so a clip started next frame opens with this
        // one.
        if (lead) System.arraycopy(bytes, 0, this.lead, 0, bytes.length);
        hasLead = lead;
    }
    private final byte[] lead = new byte[FRAME_BYTES];
    private boolean hasLead;
    private void begin(long nowMs, int minSeconds, int releaseSeconds) throws IOException {
        if (directory.getUsableSpace() < 2L * 1024 * 1024)
            throw new IOException("录音存储空间不足");
        minSeconds = clampMinDuration(minSeconds);
        minFrames = minSeconds * FRAMES_PER_SECOND;
        releaseFrames = clampRelease(releaseSeconds) * FRAMES_PER_SECOND;
        String suffix = ".min" + minSeconds + (hasLead ? ".lead.rec" : ".rec");
        // The id backdates 100 ms for the current frame and another 100 ms for a lead frame, stays
        // above the last id, and rises until the name is unused.
        long id = Math.max(nowMs - (hasLead ? 200 : 100), lastId + 1);
        while (!(partial = new File(directory, id + suffix)).createNewFile()) id++;
        lastId = activeId = id;
        out = new RandomAccessFile(partial, "rw"); out.write(header(0)); writtenFrames = quietFrames = 0;
        eventPeak = 0; Arrays.fill(votes, 0);
        includedLead = hasLead;
        if (includedLead) { out.write(lead); writtenFrames++; }
    }
    private boolean includedLead;
    /**
     * The lead frame does not count: a 5 s minimum with a lead needs 51 frames.
     */
    private boolean meetsMinimum() {
        return writtenFrames - (includedLead ? 1 : 0) >= minFrames;
    }
    synchronized void pause() throws IOException { finish(); hasLead = false; }
    /**
     * Detaches out before file work, so a failure leaves no clip open. The label is the top vote,
     * 0 if none is positive. A saved clip is trimmed to its frames, gets its real header and is
     * renamed id_peak_label.wav, peak in tenths, e.g. 72.34 dB gives 723.
     */
    synchronized void finish() throws IOException {
        if (out == null) return;
        final RandomAccessFile open = out;
        out = null; long startedAt = activeId; activeId = 0;
        int label = 0;
        for (int i = 1; i < votes.length; i++) if (votes[i] > votes[label]) label = i;
        if (!meetsMinimum()) { open.close(); if (!partial.delete()) throw new IOException("无法清理未达到最短时长的录音"); return; }
        long data = writtenFrames * (long) FRAME_BYTES;
        try { open.setLength(44 + data); open.seek(0); open.write(header(data)); open.getFD().sync(); }
        finally { open.close(); }
        File clip = new File(directory, startedAt + "_" + Math.round(eventPeak * 10) + "_" + label + ".wav");
        if (!partial.renameTo(clip)) throw new IOException("无法保存录音");
        revision++;
    }
    static byte[] header(long data) {
        ByteBuffer buffer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0x46464952).putInt((int) (data + 36)).putInt(0x45564157)
                .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt((int) data);
        return buffer.array();
    }
    /**
     * Data is cut to whole samples and, for .rec, whole frames; a .rec below its stored minimum
     * plus lead is deleted, e.g. .min8.lead.rec needs 81 × 3200 bytes. Survivors become
     * id_-1_0.wav; a failing file is skipped.
     */
    void recover() {
        File[] partials = directory.listFiles();
        if (partials == null) return;
        for (File file : partials) {
            String name = file.getName();
            Matcher match = PARTIAL_NAME.matcher(name);
            if (!match.matches()) continue;
            try {
                long data = (file.length() - 44) / 2 * 2;
                if (name.endsWith(".rec")) {
                    data = data / FRAME_BYTES * FRAME_BYTES;
                    String stored = match.group(2);
                    int storedSeconds = stored == null ? DEFAULT_SECONDS
                            : clampMinDuration(Integer.parseInt(stored));
                    int storedLeadFrames = match.group(3) == null ? 0 : 1;
                    if (data < (long) (storedSeconds * FRAMES_PER_SECOND + storedLeadFrames)
                            * FRAME_BYTES) {
                        file.delete(); continue;
                    }
                }
                if (data <= 0) { file.delete(); continue; }
                try (RandomAccessFile repair = new RandomAccessFile(file, "rw")) {
                    repair.setLength(44 + data); repair.seek(0); repair.write(header(data));
                    repair.getFD().sync();
                }
                file.renameTo(new File(directory, match.group(1) + "_-1_0.wav"));
            } catch (IOException ignored) {}
        }
    }
    private final double[] votes = new double[32];
}

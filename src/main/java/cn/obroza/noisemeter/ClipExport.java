/*
 * Joins saved clips into one WAV stream. resolve turns names into existing files, rejects
 * duplicates and sorts by start time; payloadBytes checks each clip and sums data sizes; write
 * then emits one header and each clip's data in that order.
 */
package cn.obroza.noisemeter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

final class ClipExport {
    static long timestamp(File clip) {
        String name = clip.getName();
        return Long.parseLong(name.substring(0, name.indexOf('_')));
    }

    /**
     * Any unknown, vanished or repeated name fails the whole selection.
     */
    static File[] resolve(String[] names) throws IOException {
        if (names.length == 0) throw new IOException("未选择录音");
        File[] selected = new File[names.length];
        Set<String> unique = new HashSet<>();
        for (int i = 0; i < names.length; i++) {
            if ((selected[i] = Meter.clip(names[i])) == null
                    || !unique.add(names[i])) throw new IOException("所选录音已变化，请重新选择");
        }
        Arrays.sort(selected, Comparator.comparingLong(ClipExport::timestamp)
                .thenComparing(File::getName));
        return selected;
    }

    static long payloadBytes(File[] clips) throws IOException {
        long total = 0;
        byte[] saved = new byte[44];
        for (File clip : clips) {
            long bytes = clip.length() - 44;
            if (bytes <= 0 || (bytes & 1) != 0) throw new IOException("录音不完整");
            // Keeps total + 36, which header writes into a 32-bit field, at most 4294967295.
            if (bytes > 4294967259L - total) throw new IOException("所选录音超过 WAV 容量，请分批导出");
            try (DataInputStream input = new DataInputStream(new FileInputStream(clip))) {
                input.readFully(saved);
            }
            // Only a header exactly equal to one AudioEngine would write for this length passes.
            if (!Arrays.equals(saved, AudioEngine.header(bytes))) throw new IOException("录音格式不兼容");
            total += bytes;
        }
        return total;
    }

    /**
     * totalBytes must be the payloadBytes result for the same clips, or the header will not match
     * the data written.
     */
    static void write(File[] clips, long totalBytes, OutputStream output) throws IOException {
        output.write(AudioEngine.header(totalBytes));
        byte[] buffer = new byte[64 * 1024];
        for (File clip : clips) {
            try (FileInputStream input = new FileInputStream(clip)) {
                input.getChannel().position(44);
                for (int count; (count = input.read(buffer)) != -1; )
                    output.write(buffer, 0, count);
            }
        }
    }
}

/*
 * Keeps a rolling window of 16-bit audio samples scaled to floats, runs a bundled TensorFlow Lite
 * model on that window, and reduces the model's 521 scores to one NAMES index, a confidence value
 * and a scene string. The constructor memory-maps the model asset, accept feeds samples and
 * triggers inference through decode, clear resets the detection state, and close releases the
 * interpreter. The fields label, confidence and scene change only inside decode and clear.
 */
package cn.obroza.noisemeter;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.tensorflow.lite.Interpreter;

final class SourceDetector implements AutoCloseable {
    static final String[] NAMES = {
            "暂无法判断", "人声", "敲击声", "电钻声", "施工工具声", "风机或空调声",
            "道路车流声", "发动机声", "键盘声", "音乐", "鸟鸣", "风雨声", "警报声",
            "机械运转声", "轨道交通声", "室内家电声"
    };

    final Interpreter network;
    // Sliding window of the most recent samples fed to the model
    final float[] input = new float[15_600];
    /**
     * One row of 521 scores is written by the interpreter, and decode reads only row 0.
     */
    final float[][] output = new float[1][521];
    int filled;
    /**
     * This counts the calls left before the next inference; clear sets it to 0 so that the first
     * full window runs at once.
     */
    int untilNext;

    int label;
    float confidence;
    String scene = "暂无法判断";

    SourceDetector(Context context) throws IOException {
        // The model is mapped read-only from the asset's start offset for its declared length, and
        // the mapping stays usable after both streams close.
        try (AssetFileDescriptor file = context.getAssets().openFd("yamnet.tflite");
             FileInputStream source = new FileInputStream(file.getFileDescriptor())) {
            network = new Interpreter(
                    source.getChannel().map(FileChannel.MapMode.READ_ONLY, file.getStartOffset(),
                            file.getDeclaredLength()),
                    new Interpreter.Options().setNumThreads(2)
            );
        }
    }

    void clear() {
        label = 0;
        untilNext = 0;
        filled = 0;
        confidence = 0;
        scene = "暂无法判断";
        Arrays.fill(input, 0);
    }

    void accept(short[] samples) {
        int incoming = samples.length;
        // This shifts the window left by the number of incoming samples and drops the oldest ones;
        // with 1600 samples, 14000 values move to the front. More than 15600 samples would give
        // arraycopy a negative length.
        System.arraycopy(input, incoming, input, 0, input.length - incoming);
        for (int i = 0; i < incoming; i++) {
            // Dividing by 32768 maps the short range -32768..32767 into [-1, 1).
            input[input.length - incoming + i] = samples[i] / 32768f;
        }
        filled = Math.min(input.length, filled + incoming);
        // Run the model only once the window is full, and then every fifth call
        if (filled < input.length || --untilNext > 0) {
            return;
        }
        untilNext = 5;
        network.run(input, output);
        decode(output[0]);
    }

    private void decode(float[] scores) {
        float[] grouped = new float[NAMES.length];
        float topScore = 0;
        for (int score = 0; score < scores.length; score++) {
            topScore = Math.max(topScore, scores[score]);
            // Scores whose index group maps to 0 are ignored but still count toward topScore.
            int name = group(score);
            if (name > 0) {
                grouped[name] = Math.max(grouped[name], scores[score]);
            }
        }
        // Ties keep the lower group index.
        int winner = 1;
        for (int name = 2; name < grouped.length; name++) {
            if (grouped[name] > grouped[winner]) {
                winner = name;
            }
        }
        float runnerUp = 0;
        for (int name = 1; name < grouped.length; name++) {
            if (name != winner) {
                runnerUp = Math.max(runnerUp, grouped[name]);
            }
        }
        confidence = grouped[winner];
        // With a winner score of 0.30, a top score of 0.50 and a runner-up of 0.28, the first two
        // checks pass (0.30 ≥ 0.24), but 0.30 < 0.3136 fails, so the label becomes 0.
        label = confidence >= 0.18f && confidence >= topScore * 0.48f
                && confidence >= runnerUp * 1.12f ? winner : 0;
        if (label == 0) {
            confidence = 0;
        }
        String[] environments = {"室内小空间", "室内大厅", "室内公共空间", "室外城市环境", "室外自然环境"};
        // The highest of scores 500 to 504 is chosen, with ties going to the lower index, and
        // index minus 500 selects the environments entry.
        int place = 500;
        for (int score = 501; score <= 504; score++) {
            if (scores[score] > scores[place]) {
                place = score;
            }
        }
        if (scores[place] >= 0.26f) {
            scene = environments[place - 500];
        } else if (label == 6) {
            scene = "临街或道路附近";
        } else if (label == 3 || label == 4) {
            scene = "可能有施工作业";
        } else if (label == 5) {
            scene = "可能有通风设备";
        } else if (label == 8) {
            scene = "可能有办公活动";
        } else {
            scene = "暂无法判断";
        }
    }

    @Override
    public void close() {
        network.close();
    }

    /**
     * Checks run in order, so 413 returns 2 before the 412–418 range is reached. Indices 0–23 and
     * 65 return 1.
     */
    private static int group(int index) {
        if (index > 23 && index != 65) {
            if (index == 353 || index == 354 || index == 413 || index == 352) return 2;
            if (index == 419) return 3;
            if (index >= 412 && index <= 418) return 4;
            if (index == 406 || index == 407) return 5;
            if (index >= 300 && index <= 321) return 6;
            if (index >= 337 && index <= 347) return 7;
            if (index == 378 || index == 380) return 8;
            if (index >= 132 && index <= 276) return 9;
            if (index >= 106 && index <= 115) return 10;
            if (index >= 277 && index <= 284) return 11;
            if (index == 382 || index >= 390 && index <= 394) return 12;
            if (index == 398 || index >= 403 && index <= 405) return 13;
            if (index >= 322 && index <= 328) return 14;
            if (index == 363 || index == 367 || index == 371) return 15;
            return 0;
        }
        return 1;
    }
}

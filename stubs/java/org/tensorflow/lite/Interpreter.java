/*
 * Stand-in for TensorFlow Lite's Interpreter, for the start and the tests on this JVM only (the
 * served AAR's native library is built for Android). It rebuilds no model runtime: its model is a
 * plain table of 521 little-endian float32 weights, one per output class, and each output score is
 * that weight times the RMS level of the input window.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Interpreter implements AutoCloseable {
    private final float[] weights;

    public Interpreter(ByteBuffer model, Options options) {
        ByteBuffer table = model.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        table.rewind();
        weights = new float[table.remaining() / 4];
        for (int i = 0; i < weights.length; i++) weights[i] = table.getFloat();
    }

    public void run(Object input, Object output) {
        float[] window = (float[]) input;
        double sum = 0;
        for (float sample : window) sum += sample * (double) sample;
        float rms = (float) Math.sqrt(sum / window.length);
        float[] scores = ((float[][]) output)[0];
        for (int i = 0; i < scores.length; i++) scores[i] = i < weights.length ? weights[i] * rms : 0;
    }

    @Override public void close() { }

    public static class Options {
        public Options setNumThreads(int threads) { return this; }
    }
}

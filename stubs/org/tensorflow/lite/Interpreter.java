// Stand-in for TensorFlow Lite's Interpreter, which has no build that runs on this JVM on Arm.
// It evaluates no model: run() writes as each pixel's person probability the mean of that pixel's
// three input values, so bright pixels count as the person.
package org.tensorflow.lite;

import java.nio.ByteBuffer;

import org.tensorflow.lite.gpu.GpuDelegate;

public class Interpreter {

  /**
   * Model and options are ignored; TensorFlow Lite's constructor loads the model and throws on an
   * invalid one.
   */
  public Interpreter(ByteBuffer model, Options options) {
  }

  /** input: floats, three a pixel, row by row; output: float[1][height][width][1]. */
  public void run(Object input, Object output) {
    ByteBuffer in = (ByteBuffer) input;
    in.rewind();
    for (float[][] row : ((float[][][][]) output)[0]) {
      for (float[] pixel : row) {
        pixel[0] = (in.getFloat() + in.getFloat() + in.getFloat()) / 3;
      }
    }
  }

  public void close() {
  }

  public static class Options {
    public Options setNumThreads(int numThreads) {
      return this;
    }

    public Options addDelegate(GpuDelegate delegate) {
      return this;
    }
  }
}

// Stand-in for TensorFlow Lite's GPU delegate: the Interpreter stand-in runs on the CPU alone.
package org.tensorflow.lite.gpu;

public class GpuDelegate {
  /**
   * Does nothing, unlike TensorFlow Lite's, which frees the delegate's GPU resources.
   */
  public void close() {
  }
}

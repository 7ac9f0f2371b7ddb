// Stand-in for OpenCVLoader of OpenCV's Android build, whose natives can't load on this JVM:
// it loads the natives that org.openpnp:opencv ships for this machine.
package org.opencv.android;

public class OpenCVLoader {
  public static boolean initDebug() {
    try {
      nu.pattern.OpenCV.loadLocally();
      return true;
    } catch (Throwable e) {
      return false;
    }
  }
}

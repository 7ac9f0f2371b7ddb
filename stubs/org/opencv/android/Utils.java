// Stand-in for Utils of OpenCV's Android build: copies ARGB_8888 bitmap pixels to and from a Mat,
// four bytes a pixel in the order the bitmap's buffer copies take them.
package org.opencv.android;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

  /** Fills mat as an RGBA CV_8UC4 Mat of the bitmap's size. */
  public static void bitmapToMat(Bitmap bmp, Mat mat) {
    ByteBuffer buffer = ByteBuffer.allocate(bmp.getByteCount());
    bmp.copyPixelsToBuffer(buffer);
    mat.create(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC4);
    mat.put(0, 0, buffer.array());
  }

  /** Writes a CV_8UC3 (RGB) or CV_8UC4 (RGBA) Mat of the bitmap's size into the bitmap. */
  public static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
    // premultiplyAlpha is ignored here, while OpenCV's Utils premultiplies colour by alpha when it
    // is true.
    Mat rgba = mat;
    if (mat.type() == CvType.CV_8UC3) {
      rgba = new Mat();
      Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
    }
    byte[] bytes = new byte[bmp.getByteCount()];
    rgba.get(0, 0, bytes);
    bmp.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
  }
}

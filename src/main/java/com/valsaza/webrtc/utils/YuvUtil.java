/*
 * Converts pixels between I420 or NV21 planes and four-byte RGBA buffers with BT.601 fixed-point
 * integer formulas, one pixel at a time. I420ToABGR reads one chroma pair for each 2x2 block, and
 * ABGRToNV21 writes luma for each pixel and one averaged V, U pair for each block, so a round trip
 * keeps colours that are uniform within a block.
 */
package com.valsaza.webrtc.utils;

/**
 * Conversions between camera frames (BT.601 limited range) and ARGB_8888 bitmap pixels. As in
 * libyuv's names, "ABGR" is the byte order R, G, B, A in memory.
 */
public class YuvUtil {

  /**
   * Coefficients are scaled by 256. For Y 235 with U and V 128, c is 298*219+128 = 65390, and
   * every channel comes out 65390 >> 8 = 255.
   */
  public static void I420ToABGR(byte[] y, int strideY, byte[] u, int strideU, byte[] v, int strideV,
                                byte[] dst, int dstStride, int width, int height) {
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int c = 298 * ((y[row * strideY + col] & 0xff) - 16) + 128;
        int d = (u[row / 2 * strideU + col / 2] & 0xff) - 128;
        int e = (v[row / 2 * strideV + col / 2] & 0xff) - 128;
        int o = row * dstStride + col * 4;
        dst[o] = clamp((c + 409 * e) >> 8);
        dst[o + 1] = clamp((c - 100 * d - 208 * e) >> 8);
        dst[o + 2] = clamp((c + 516 * d) >> 8);
        dst[o + 3] = (byte) 255;
      }
    }
  }

  public static void ABGRToNV21(byte[] src, int srcStride, int width, int height,
                                byte[] dstY, int strideY, byte[] dstVU, int strideVU) {
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int o = row * srcStride + col * 4;
        int r = src[o] & 0xff, g = src[o + 1] & 0xff, b = src[o + 2] & 0xff;
        dstY[row * strideY + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
      }
    }
    // One V, U pair from the mean colour of each 2x2 block, or of its part inside an odd edge.
    for (int row = 0; row < height; row += 2) {
      for (int col = 0; col < width; col += 2) {
        int r = 0, g = 0, b = 0, n = 0;
        for (int yy = row; yy < Math.min(row + 2, height); yy++) {
          for (int xx = col; xx < Math.min(col + 2, width); xx++) {
            int o = yy * srcStride + xx * 4;
            r += src[o] & 0xff;
            g += src[o + 1] & 0xff;
            b += src[o + 2] & 0xff;
            n++;
          }
        }
        r /= n;
        g /= n;
        b /= n;
        // Each block row writes V then U, two bytes for every two pixel columns, so col itself is
        // the byte offset within the row.
        int o = row / 2 * strideVU + col;
        dstVU[o] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
        dstVU[o + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
      }
    }
  }

  private static byte clamp(int value) {
    return (byte) Math.max(0, Math.min(255, value));
  }
}

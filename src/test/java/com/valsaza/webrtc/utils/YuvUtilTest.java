/*
 * Converts a 3 by 3 RGBA image to NV21 and back, checking exact BT.601 values and the odd-size
 * edge block.
 */
package com.valsaza.webrtc.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class YuvUtilTest {

  @Test
  public void knownColoursAtAnOddSizeAndBack() {
    // 3x3 pixels, R, G, B, A: black, white, red in the top row, green in the middle, blue in the
    // lone bottom-right corner, which has a V, U pair of its own.
    int[][] rgb = {{0, 0, 0}, {255, 255, 255}, {255, 0, 0}, {0, 0, 0}, {0, 255, 0}, {0, 0, 0},
        {0, 0, 0}, {0, 0, 0}, {0, 0, 255}};
    byte[] abgr = new byte[9 * 4];
    for (int i = 0; i < 9; i++) {
      for (int c = 0; c < 3; c++) {
        abgr[i * 4 + c] = (byte) rgb[i][c];
      }
      abgr[i * 4 + 3] = (byte) 255;
    }
    byte[] y = new byte[9];
    // Two block rows of two V, U pairs each, at stride 4.
    byte[] vu = new byte[8];
    YuvUtil.ABGRToNV21(abgr, 12, 3, 3, y, 3, vu, 4);

    // BT.601 limited range.
    assertEquals(16, y[0] & 0xff);
    assertEquals(235, y[1] & 0xff);
    // Red: (66*255+128 >> 8) + 16 = 82.
    assertEquals(82, y[2] & 0xff);
    assertEquals(144, y[4] & 0xff);
    assertEquals(41, y[8] & 0xff);
    // Blue alone: V is (-18*255+128 >> 8) + 128 = -18 + 128 = 110, since the arithmetic shift
    // rounds down.
    assertEquals(110, vu[6] & 0xff);
    assertEquals(240, vu[7] & 0xff);

    // Back to R, G, B, A through I420: the lone corner keeps its colour, and so do the pixels of
    // a block of one colour.
    byte[] u = {vu[1], vu[3], vu[5], vu[7]};
    byte[] v = {vu[0], vu[2], vu[4], vu[6]};
    byte[] back = new byte[9 * 4];
    YuvUtil.I420ToABGR(y, 3, u, 2, v, 2, back, 12, 3, 3);
    // Bytes 32 to 35 are pixel 8, the bottom-right corner.
    assertEquals(0, back[32] & 0xff, 3);
    assertEquals(0, back[33] & 0xff, 3);
    assertEquals(255, back[34] & 0xff, 3);
    assertEquals(255, back[35] & 0xff);
    // Pixel 6 shares its block only with pixel 7, and both are black.
    assertEquals(0, back[24] & 0xff, 3);
  }
}

package com.valsaza.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.JavaI420Buffer;
import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor.FrameAdaptationParameters;

@RunWith(RobolectricTestRunner.class)
public class TfVideoProcessorTest {
  private static final int W = 64;
  private static final int H = 48;
  // Luma of the backgrounds as YuvUtil gives it: lake, flower, mount.
  private static final int[] BACKGROUND_Y = {128, 112, 93};

  private TfVideoProcessor processor;
  /**
   * The last frame handed to the sink, and how many times an input buffer's release callback ran.
   */
  private VideoFrame received;
  private int released;

  @Before
  public void setUp() throws Exception {
    processor = new TfVideoProcessor(Robolectric.buildActivity(Activity.class).setup().get());
    processor.setSink(frame -> received = frame);
    // A successful start; onCapturerStarted(false) in the first test leaves frames untouched.
    processor.onCapturerStarted(true);
  }

  @Test
  public void disabledOrNotStartedPassesTheVeryFrame() {
    VideoFrame frame = frame(new byte[W * H]);
    processor.vpCtl(false, -1, -1, null);
    processor.onFrameCaptured(frame);
    assertSame(frame, received);

    processor.vpCtl(true, -1, -1, null);
    processor.onCapturerStarted(false);
    processor.onFrameCaptured(frame);
    assertSame(frame, received);
  }

  @Test
  public void keepsTheBrightShapeAndReplacesTheGroundByTheChosenBackground() throws Exception {
    // Stopping and starting again shows that the processor still works after a restart.
    processor.onCapturerStopped();
    processor.onCapturerStarted(true);
    for (int background = 1; background <= 4; background++) {
      processor.vpCtl(true, 1, background, null);
      byte[] out = process(shapeOnDarkGround());
      // The centre lies inside the bright 235 square, which the processor keeps.
      assertEquals(235, y(out, W / 2, H / 2), 2);
      // Numbers other than 1 to 3 give background 1.
      assertEquals(BACKGROUND_Y[background == 4 ? 0 : background - 1], y(out, 2, 2), 2);
    }
  }

  @Test
  public void backgroundFromAFileStaysWhenAPathCannotBeDecoded() throws Exception {
    int purple = Color.rgb(150, 30, 150);
    // Purple's luma is (66*150+129*30+25*150+128 >> 8) + 16 = 84, the value expected at the corner
    // once the bad path is ignored.
    processor.vpCtl(true, -1, -1, png(purple, purple));
    processor.vpCtl(true, -1, -1, "/no/such/image.png");
    byte[] out = process(shapeOnDarkGround());
    assertEquals(84, y(out, 2, 2), 2);
    assertEquals(235, y(out, W / 2, H / 2), 2);
  }

  @Test
  public void switchCameraTurnsTheSegmentorsImageTheOtherWay() throws Exception {
    // Light over dark in the image the segmentor sees: on the right of the frame at 270 degrees,
    // on the left at 90.
    processor.vpCtl(true, -1, -1, png(Color.rgb(220, 220, 220), Color.rgb(30, 30, 30)));
    // Luma 0 is dark everywhere, so no pixel counts as the person and the output is the rotated
    // background alone.
    byte[] out = process(frame(new byte[W * H]));
    assertTrue(y(out, 2, H / 2) < 50 && y(out, W - 3, H / 2) > 180);
    processor.switchCamera();
    out = process(frame(new byte[W * H]));
    assertTrue(y(out, 2, H / 2) > 180 && y(out, W - 3, H / 2) < 50);
  }

  @Test
  public void beautyModeSmoothsAndBrightens() throws Exception {
    byte[] checker = new byte[W * H];
    for (int i = 0; i < checker.length; i++) {
      // Neighbours alternate between 120 and 136 in both directions.
      checker[i] = (byte) ((i / W + i % W) % 2 == 0 ? 120 : 136);
    }
    processor.vpCtl(true, 2, -1, null);
    byte[] out = process(frame(checker));
    int min = 255;
    int max = 0;
    // Measured along the middle row, away from the eight columns at each side.
    for (int x = 8; x < W - 8; x++) {
      min = Math.min(min, y(out, x, H / 2));
      max = Math.max(max, y(out, x, H / 2));
    }
    // The input spans 120 to 136: the dark pixels rise towards their neighbours, and all rise.
    assertTrue("spread " + (max - min), max - min <= 10);
    assertTrue("min " + min, min > 136);
  }

  /** Through WebRTC's adaptation path; checks size, rotation and timestamp, gives the NV21 bytes. */
  private byte[] process(VideoFrame frame) throws Exception {
    released = 0;
    processor.onFrameCaptured(frame, new FrameAdaptationParameters(0, 0, W, H, W, H, 1234L, false));
    frame.release();
    // The callback runs when the last reference goes, so exactly one run means the processor let
    // go of every reference it took.
    assertEquals(1, released);
    assertEquals(W, received.getBuffer().getWidth());
    assertEquals(H, received.getBuffer().getHeight());
    // Rotation 90 comes from the input frame, while the timestamp 1234 comes from the adaptation
    // parameters, not from the frame's 1.
    assertEquals(90, received.getRotation());
    assertEquals(1234L, received.getTimestampNs());
    Field data = NV21Buffer.class.getDeclaredField("data");
    data.setAccessible(true);
    return (byte[]) data.get(received.getBuffer());
  }

  private static int y(byte[] nv21, int x, int y) {
    return nv21[y * W + x] & 0xff;
  }

  private VideoFrame shapeOnDarkGround() {
    byte[] luma = new byte[W * H];
    for (int i = 0; i < luma.length; i++) {
      // A 23 by 23 square centred at (32, 24); the pixel at (2, 2) lies in the ground.
      boolean shape = Math.abs(i % W - W / 2) < 12 && Math.abs(i / W - H / 2) < 12;
      luma[i] = (byte) (shape ? 235 : 16);
    }
    return frame(luma);
  }

  /** A grey I420 frame with the given luma. */
  private VideoFrame frame(byte[] luma) {
    byte[] grey = new byte[W * H / 4];
    Arrays.fill(grey, (byte) 128);
    // One grey buffer serves as both U and V; clear() rewinds it so that wrap reads from its
    // start.
    ByteBuffer chroma = ByteBuffer.allocateDirect(grey.length).put(grey).clear();
    ByteBuffer dataY = ByteBuffer.allocateDirect(luma.length).put(luma).clear();
    return new VideoFrame(JavaI420Buffer.wrap(
        W, H, dataY, W, chroma, W / 2, chroma, W / 2, () -> released++), 90, 1L);
  }

  /** A PNG file whose top half is one colour and bottom half another. */
  private static String png(int top, int bottom) throws Exception {
    int[] pixels = new int[W * H];
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = i < pixels.length / 2 ? top : bottom;
    }
    File file = File.createTempFile("background", ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(pixels, W, H, Bitmap.Config.ARGB_8888)
          .compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getPath();
  }
}

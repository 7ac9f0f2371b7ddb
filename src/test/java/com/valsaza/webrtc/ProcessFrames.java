/*
 * Reads fixed-size I420 frames from a file until its end and wraps each as a WebRTC VideoFrame.
 * Each frame goes to TfVideoProcessor, whose sink appends the NV21 output to a file. The processor
 * is configured from system properties before the first frame.
 */
package com.valsaza.webrtc;

import android.app.Activity;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.JavaI420Buffer;
import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor.FrameAdaptationParameters;

/**
 * The host's part, as WebRTC's video source plays it: raw I420 frames from -Dinput go through
 * TfVideoProcessor, and the NV21 frames it hands on are appended to -Doutput. Its name keeps it out
 * of the test run; the README shows how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessFrames {

  @Test
  public void run() throws Exception {
    int width = Integer.getInteger("width");
    int height = Integer.getInteger("height");
    // Chroma planes round each dimension up: a 5 by 3 frame has 3*2 = 6 bytes in each plane.
    int chroma = (width + 1) / 2 * ((height + 1) / 2);
    // NV21Buffer's byte array is private, so reflection reads it to write the frame as is.
    Field data = NV21Buffer.class.getDeclaredField("data");
    data.setAccessible(true);
    try (DataInputStream in = new DataInputStream(new FileInputStream(System.getProperty("input")));
         OutputStream out = new FileOutputStream(System.getProperty("output"))) {
      TfVideoProcessor processor =
          new TfVideoProcessor(Robolectric.buildActivity(Activity.class).setup().get());
      processor.setSink(frame -> {
        try {
          // Frames of any other buffer type, such as ones passed through unchanged, are not
          // written.
          if (frame.getBuffer() instanceof NV21Buffer) {
            out.write((byte[]) data.get(frame.getBuffer()));
          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      processor.onCapturerStarted(true);
      processor.vpCtl(!"false".equals(System.getProperty("enabled")),
          Integer.getInteger("mode", -1), Integer.getInteger("background", -1),
          System.getProperty("backgroundPath"));
      if (Boolean.getBoolean("switchCamera")) {
        processor.switchCamera();
      }
      byte[] frameBytes = new byte[width * height + 2 * chroma];
      // Timestamps step 33333333 ns, about 30 frames a second.
      for (long timestampNs = 0; ; timestampNs += 33_333_333) {
        try {
          // A trailing partial frame also ends the loop, since readFully throws EOFException when
          // the input ends before the array is full.
          in.readFully(frameBytes);
        } catch (EOFException end) {
          break;
        }
        ByteBuffer all = ByteBuffer.allocateDirect(frameBytes.length).put(frameBytes);
        // Three slices of one direct buffer, each spanning the position set to the limit set.
        ByteBuffer y = all.position(0).limit(width * height).slice();
        ByteBuffer u = all.limit(width * height + chroma).position(width * height).slice();
        ByteBuffer v = all.limit(frameBytes.length).position(width * height + chroma).slice();
        VideoFrame frame = new VideoFrame(JavaI420Buffer.wrap(width, height,
            y, width, u, (width + 1) / 2, v, (width + 1) / 2, null), 0, timestampNs);
        processor.onFrameCaptured(frame, new FrameAdaptationParameters(
            0, 0, width, height, width, height, timestampNs, false));
        // Drops this code's reference once the processor has returned.
        frame.release();
      }
      processor.onCapturerStopped();
    }
  }
}

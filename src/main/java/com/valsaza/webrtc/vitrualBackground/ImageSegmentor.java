/*
 * Turns a camera bitmap into a composite of person over background. segmentFrame packs the
 * model-sized input into float RGB and runs the TensorFlow Lite interpreter into a probability
 * mask. It then replaces every frame pixel whose nearest mask value is under 0.5 with the
 * background's pixel. Subclasses give the asset path and model size, which this constructor calls
 * before any subclass field is set. The interpreter is built lazily at the first frame, from the
 * options set by setNumThreads and useGpu.
 */
package com.valsaza.webrtc.vitrualBackground;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;

/**
 * Runs a person-segmentation model from the activity's assets with TensorFlow Lite and composites
 * the frame over a background where the model's mask says the pixel is not the person.
 */
public abstract class ImageSegmentor {
  // The composite of the last segmentFrame call, at the size of its inputBitmap.
  public Bitmap result;

  private final ByteBuffer model;
  private final Interpreter.Options options = new Interpreter.Options();
  private Interpreter tflite;
  private GpuDelegate gpuDelegate;
  private final ByteBuffer imgData;
  private final float[][][][] mask;

  protected ImageSegmentor(Activity activity) throws IOException {
    try (InputStream in = activity.getAssets().open(getModelPath())) {
      byte[] bytes = in.readAllBytes();
      model = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
      model.put(bytes);
    }
    // Three 4-byte floats for each pixel: 256 by 256 gives 786432 bytes.
    imgData = ByteBuffer.allocateDirect(getImageSizeX() * getImageSizeY() * 3 * 4)
        .order(ByteOrder.nativeOrder());
    mask = new float[1][getImageSizeY()][getImageSizeX()][1];
  }

  protected abstract String getModelPath();

  public abstract int getImageSizeX();

  public abstract int getImageSizeY();

  public void setNumThreads(int numThreads) {
    options.setNumThreads(numThreads);
  }

  public void useGpu() {
    gpuDelegate = new GpuDelegate();
    options.addDelegate(gpuDelegate);
  }

  public void close() {
    if (tflite != null) {
      tflite.close();
    }
    if (gpuDelegate != null) {
      gpuDelegate.close();
    }
  }

  /**
   * segInput must be at least the model's size, since only its top-left sizeX by sizeY pixels are
   * read. background is read at inputBitmap's size, so it must be at least as large.
   */
  public void segmentFrame(Bitmap segInput, int segMode, Bitmap inputBitmap, Bitmap background) {
    int sizeX = getImageSizeX();
    int sizeY = getImageSizeY();
    int[] pixels = new int[sizeX * sizeY];
    segInput.getPixels(pixels, 0, sizeX, 0, 0, sizeX, sizeY);
    imgData.rewind();
    for (int pixel : pixels) {
      imgData.putFloat(Color.red(pixel) / 255f);
      imgData.putFloat(Color.green(pixel) / 255f);
      imgData.putFloat(Color.blue(pixel) / 255f);
    }
    if (tflite == null) {
      // Created at the first frame, so that it takes the options set before.
      tflite = new Interpreter(model, options);
    }
    tflite.run(imgData, mask);

    // The frame where the mask, scaled up from the model's size, says person; the background
    // elsewhere.
    int width = inputBitmap.getWidth();
    int height = inputBitmap.getHeight();
    int[] frame = new int[width * height];
    int[] ground = new int[width * height];
    inputBitmap.getPixels(frame, 0, width, 0, 0, width, height);
    background.getPixels(ground, 0, width, 0, 0, width, height);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Nearest-neighbour scaling: at width 640 and sizeX 256, x 639 maps to 639*256/640 = 255,
        // the last mask column.
        if (mask[0][y * sizeY / height][x * sizeX / width][0] < 0.5f) {
          frame[y * width + x] = ground[y * width + x];
        }
      }
    }
    result = Bitmap.createBitmap(frame, width, height, Bitmap.Config.ARGB_8888);
  }
}

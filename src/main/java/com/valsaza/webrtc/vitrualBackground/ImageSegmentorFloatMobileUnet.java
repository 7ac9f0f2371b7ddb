/*
 * Fixes the segmentor to a 256 by 256 model read from the asset selfie_segmentation.tflite.
 */
package com.valsaza.webrtc.vitrualBackground;

import android.app.Activity;

import java.io.IOException;

/** The float person-segmentation model: 256x256 RGB in 0..1, one person probability a pixel. */
public class ImageSegmentorFloatMobileUnet extends ImageSegmentor {

  public ImageSegmentorFloatMobileUnet(Activity activity) throws IOException {
    super(activity);
  }

  @Override
  protected String getModelPath() {
    return "selfie_segmentation.tflite";
  }

  @Override
  public int getImageSizeX() {
    // Both sizes shape the input buffer and the mask in the base constructor, so they must match
    // the model's tensors.
    return 256;
  }

  @Override
  public int getImageSizeY() {
    return 256;
  }
}

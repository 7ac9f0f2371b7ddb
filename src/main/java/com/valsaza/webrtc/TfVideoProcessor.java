/*
 * Replaces or filters camera frames inside a WebRTC capture pipeline. When processing is on, each
 * I420 frame becomes an RGBA bitmap, which is either skin-smoothed with OpenCV (mode 2) or rotated
 * upright and passed to the segmentor to composite against the selected background, then rotated
 * back. The result is converted to NV21 and sent to the sink as a new frame. vpCtl and
 * switchCamera set the shared mode, background and rotation state, and the capturer callbacks
 * create and close the segmentor. setSink must be called before frames arrive, because every path
 * calls videoSink.onFrame.
 */
package com.valsaza.webrtc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;

import com.valsaza.webrtc.utils.YuvUtil;
import com.valsaza.webrtc.vitrualBackground.ImageSegmentor;
import com.valsaza.webrtc.vitrualBackground.ImageSegmentorFloatMobileUnet;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;

public class TfVideoProcessor implements VideoProcessor {
  private static final String TAG = "FlutterWebRTCVP";

  private VideoSink videoSink;
  /**
   * The background in use; onFrameCaptured may replace it with a copy scaled to the rotated frame
   * size, so later frames of the same size reuse that copy.
   */
  private Bitmap bgd = null;
  private Bitmap bgd1;
  private Bitmap bgd2;
  private Bitmap bgd3 = null;
  /**
   * Display density, used only to scale the text size in drawText.
   */
  private float scale;
  private Activity activity;
  private boolean isCaptured = false;
  private boolean isEnabled = false;
  private boolean isInit;
  private ImageSegmentor segmentor;
  /**
   * A value of 2 selects skin smoothing; any other value goes to segmentFrame as its mode.
   */
  private int segMode = 1;
  private boolean debugFrametime = false;
  /**
   * Either 270 or 90, toggled by switchCamera; frames are rotated by this before segmentation and
   * by 360 minus it afterwards.
   */
  private int rotationDegree = 270;
  private long fps;


  /**
   * The segmentor is built before the backgrounds load, and an IOException from it aborts
   * construction. An OpenCV load failure is only logged, and isInit is still set.
   */
  public TfVideoProcessor(Activity _activity) throws IOException {
    activity = _activity;
    scale = _activity.getResources().getDisplayMetrics().density;
    Log.i(TAG,"TfVideoProcessor: Craeting NV21tobitmap.");

    initSegmentor();

    Log.i(TAG, "videoProcessor: Loading Background image.");
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Decodes the drawables at their stored pixel size instead of scaling them by screen density.
    options.inScaled = false;
    bgd1 = BitmapFactory.decodeResource(_activity.getResources(), R.drawable.lake, options);
    bgd2 = BitmapFactory.decodeResource(_activity.getResources(), R.drawable.flower, options);
    bgd3 = BitmapFactory.decodeResource(_activity.getResources(), R.drawable.mount, options);
    bgd = bgd1;


    if (!OpenCVLoader.initDebug()) {
      Log.e("OpenCv", "Unable to load OpenCV");
    } else {
      Log.d("OpenCv", "OpenCV loaded");
    }

    isInit = true;
  }

  /**
   * Processing is switched off while settings change, so frames arriving in between pass through.
   * A value of -1 or a null path leaves that setting unchanged. The path is applied after bgdInt,
   * so a readable file wins when both are given.
   */
  public void vpCtl(boolean isEnabled, int mode, int bgdInt, String bgdPath) {
    this.isEnabled = false;
    if (mode != -1){
      segMode = mode;
    }
    if (bgdInt != -1){
      switchBackground(bgdInt);
    }
    if (bgdPath != null){
      loadImageTobgFromPath(bgdPath);
    }
    this.isEnabled = isEnabled;
  }

  public void switchCamera(){
    if (rotationDegree == 270){
      rotationDegree = 90;
    }else{
      rotationDegree = 270;
    }

  }
  /**
   * Closes any existing segmentor first, so calling this again does not leave the old model open.
   */
  private void initSegmentor() throws IOException {
    closeSegmentor();
    Log.i(TAG, "videoProcessor: Creating image segmentor.");
    segmentor = new ImageSegmentorFloatMobileUnet(activity);

    if (segmentor==null) {
      Log.i(TAG, "videoProcessor: TF Model construct failed.");
      return;
    }
    Log.i(TAG,"videoProcessor: Setting up threads and use gpu for segmentor.");
    // Requests four threads and GPU execution from the newly built model.
    segmentor.setNumThreads(4);
    segmentor.useGpu();
  }

  private void closeSegmentor(){
    if(segmentor!=null){
      segmentor.close();
      segmentor = null;
    }
  }

  /**
   * Centres the text. For example, on a 640-pixel-wide bitmap, text 100 pixels wide starts at x =
   * 270; y puts the baseline half the text height below the vertical middle.
   */
  private void drawText(Bitmap bitmap, String text){
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.rgb(61, 61, 61));
    paint.setTextSize((int) (scale * 14));
    paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
    Rect bounds = new Rect();
    paint.getTextBounds(text, 0, text.length(), bounds);
    int x = (bitmap.getWidth() - bounds.width()) / 2;
    int y = (bitmap.getHeight() + bounds.height()) / 2;
    canvas.drawText(text, x, y, paint);
  }

  /**
   * Any value other than 1, 2 or 3 falls back to the first background.
   */
  private void switchBackground(int bgdInt){
    switch (bgdInt) {
      case 1:
        bgd = bgd1;
        Log.d(TAG,"switchBackground: switched?:"+(bgd==bgd1));
        break;
      case 2:
        bgd = bgd2;
        Log.d(TAG,"switchBackground: switched?:"+(bgd==bgd2));
        break;
      case 3:
        bgd = bgd3;
        Log.d(TAG,"switchBackground: switched?:"+(bgd==bgd3));
        break;
      default:
        bgd = bgd1;
    }
  }
  /**
   * If the file cannot be decoded, the current background is kept.
   */
  private void loadImageTobgFromPath(String path){
    Bitmap tmp = BitmapFactory.decodeFile(path);
    if (tmp != null)
      bgd = tmp;
  }
  /**
   * Copies each plane into a byte array and converts with a row stride of imgW*4, then copies the
   * bytes straight into an ARGB_8888 bitmap. A 640x480 frame needs 1,228,800 bytes.
   */
  private Bitmap I420toBitmapNative(VideoFrame.I420Buffer yuv420) {
    long startTime = SystemClock.uptimeMillis();
    ByteBuffer dataY = yuv420.getDataY();
    ByteBuffer dataU = yuv420.getDataU();
    ByteBuffer dataV = yuv420.getDataV();
    int imgW = yuv420.getWidth();
    int imgH = yuv420.getHeight();
    int[] Stride = new int[3];
    Stride[0] = yuv420.getStrideY();
    Stride[1] = yuv420.getStrideU();
    Stride[2] = yuv420.getStrideV();
    byte[] rgba = new byte[imgW * imgH * 4];
    ((Buffer) dataY).rewind();
    byte[] dst_y = new byte[dataY.remaining()];
    dataY.get(dst_y);
    ((Buffer) dataU).rewind();
    byte[] dst_u = new byte[dataU.remaining()];
    dataU.get(dst_u);
    ((Buffer) dataV).rewind();
    byte[] dst_v = new byte[dataV.remaining()];
    dataV.get(dst_v);

    YuvUtil.I420ToABGR(dst_y,
            Stride[0],
            dst_u,
            Stride[1],
            dst_v,
            Stride[2],
            rgba,
            imgW * 4,
            imgW,
            imgH);

    Bitmap res = Bitmap.createBitmap(imgW,imgH,Bitmap.Config.ARGB_8888);
    ByteBuffer buf = ByteBuffer.wrap(rgba);
    res.copyPixelsFromBuffer(buf);
    long endTime = SystemClock.uptimeMillis();
    long timeCost = endTime - startTime;
    if (debugFrametime) {
      Log.d(TAG, "Time cost to convert i420 into Bitmap: " + Long.toString(timeCost));
    }
    return res;
  }

  /**
   * The input bitmap is recycled here, so callers must not use it afterwards. The output is the Y
   * plane followed by interleaved chroma.
   */
  public byte[] getNV21Native(Bitmap inputBitmap) {
    long startTime = SystemClock.uptimeMillis();
    int inputWidth = inputBitmap.getWidth();
    int inputHeight = inputBitmap.getHeight();

    ByteBuffer byteBuffer = ByteBuffer.allocate(inputBitmap.getByteCount());
    inputBitmap.copyPixelsToBuffer(byteBuffer);
    inputBitmap.recycle();
    // Chroma is half size on each axis, rounded up, and has two bytes per sample. 640x480 gives
    // 320*240*2 = 153,600 bytes; 5x3 gives 3*2*2 = 12.
    int length = (inputWidth + 1) / 2 * ((inputHeight + 1) / 2) * 2;
    byte[] dataY = new byte[inputWidth * inputHeight];
    byte[] dataUV = new byte[length];

    YuvUtil.ABGRToNV21(byteBuffer.array(),
            inputWidth * 4,
            inputWidth,
            inputHeight,
            dataY,
            inputWidth,
            dataUV,
            inputWidth);


    byte[] data = new byte[dataY.length + dataUV.length];
    System.arraycopy(dataY, 0, data, 0, dataY.length);
    System.arraycopy(dataUV, 0, data, dataY.length, dataUV.length);
    long endTime = SystemClock.uptimeMillis();
    long timeCost = endTime - startTime;
    if (debugFrametime){
      Log.d(TAG, "Time cost to convert bitmap into nv21: "+Long.toString(timeCost));
    }
    return data;
  }

  // Skin smoothing: high-pass of a bilateral blur, blended back onto the input and brightened.
  public static Mat BeautifulFace(Mat inputImage) {
    Mat outImg = new Mat();
    int level = 3;
    double factor = 100.0 / 8.0;
    Mat blur = new Mat();
    Mat hp = new Mat();
    Mat mask = new Mat();
    Mat dst = new Mat();
    // Both sigmas are 3 * 12.5 = 37.5.
    Imgproc.bilateralFilter(inputImage, blur, 15, level * factor, level * factor);
    Mat backgroud = new Mat();
    // On 8-bit images the subtraction saturates at 0, so only places where the blur is brighter
    // than the input survive.
    Core.subtract(blur,inputImage,backgroud);
    double offset = 128.0;
    Scalar offset_scalar = new Scalar(offset,offset,offset,offset);
    Core.add(backgroud,offset_scalar,hp);
    Imgproc.GaussianBlur(hp, mask, new Size(1.0, 1.0), 0.0, 0.0);
    Mat temp = new Mat();
    // Maps v to 2v - 255, so the neutral offset 128 becomes 1 and 200 becomes 145.
    mask.convertTo(temp,mask.type(),2.0,-255.0);
    Core.add(inputImage,temp,dst);
    double opacity = 0.1f;
    // Keeps 10% of the original and 90% of the smoothed image; the next step then brightens every
    // channel by 10.
    Core.addWeighted(inputImage,opacity,dst,1 - opacity,0.0,outImg);
    double offset2 = 10.0;
    Core.add(outImg,new Scalar(offset2,offset2,offset2),outImg);
    return outImg;
  }

  @Override
  public void onCapturerStarted(boolean success) {
    isCaptured = success;
    // Rebuilds the segmentor that onCapturerStopped dropped; a failure is only logged and leaves
    // it null.
    if (success && segmentor == null) {
      try {
        initSegmentor();
      } catch (IOException e) {
        Log.e(TAG, "onCapturerStarted: " + e);
      }
    }
  }

  @Override
  public void onCapturerStopped() {
    // The segmentor is dropped when capture stops and created again when it starts.
    if(segmentor!=null){
      segmentor.close();
      segmentor = null;
    }
  }

  @Override
  public void onFrameCaptured(VideoFrame frame, VideoProcessor.FrameAdaptationParameters parameters) {
    // The interface's default handles the adaptation parameters before reaching the
    // single-argument overload below.
    VideoProcessor.super.onFrameCaptured(frame, parameters);
  }

  @Override
  public void onFrameCaptured(VideoFrame frame) {

    // Unless all three flags are set, the frame passes to the sink untouched.
    if (isInit && isCaptured && isEnabled) {
      long startTime = SystemClock.uptimeMillis();
      // Retained for the duration of processing and released once the new frame is built.
      frame.retain();

      // toI420 yields a separate buffer, released alongside the frame.
      VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
      int imageW = buffer.getWidth();
      int imageH = buffer.getHeight();


      Bitmap decodedBitmap = I420toBitmapNative(buffer);
      Bitmap compositedBitmap = null;
      if (segMode == 2){
        // The Mat is reduced from RGBA to RGB before filtering, and matToBitmap writes the result
        // back into decodedBitmap.
        Mat inputMat = new Mat(imageH,imageW, CvType.CV_8UC4);
        Utils.bitmapToMat(decodedBitmap,inputMat);
        Imgproc.cvtColor(inputMat,inputMat,Imgproc.COLOR_RGBA2RGB);
        Mat out = BeautifulFace(inputMat);
        Utils.matToBitmap(out,decodedBitmap,true);

        compositedBitmap = decodedBitmap;
      }else{

        // A 90 or 270 degree rotation swaps width and height, turning the camera frame upright for
        // the model.
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegree);
        Bitmap inputBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
        // The model input is a scaled copy at the model's size, while the full-size rotated bitmap
        // is passed for compositing.
        Bitmap segInputBitmap = Bitmap.createScaledBitmap(inputBitmap, segmentor.getImageSizeX(), segmentor.getImageSizeY(), false);
        // Replaces bgd itself, so the scaling cost is paid only when the frame size changes.
        if (bgd.getWidth() != inputBitmap.getWidth() || bgd.getHeight() != inputBitmap.getHeight())
          bgd = Bitmap.createScaledBitmap(bgd, inputBitmap.getWidth (), inputBitmap.getHeight(), true);
        segmentor.segmentFrame(segInputBitmap,segMode, inputBitmap, bgd);

        // Falls back to the rotated input when the segmentor gives no result.
        compositedBitmap = inputBitmap;
        if (segmentor!=null){
          Bitmap segBitmap = segmentor.result;
          if (segBitmap!=null){
            // The result is copied as a mutable bitmap before rotation.
            compositedBitmap = segBitmap.copy(segBitmap.getConfig(), true);
          }
        }
        // Recover the orientation after processing.
        Matrix matrix_reverse = new Matrix();
        // With 270 this rotates by 90, so a full turn restores the original width and height.
        matrix_reverse.postRotate(360-rotationDegree);
        compositedBitmap = Bitmap.createBitmap(compositedBitmap, 0, 0, compositedBitmap.getWidth(), compositedBitmap.getHeight(), matrix_reverse, true);
        segInputBitmap.recycle();
      }

      // Relies on that restored orientation: the NV21 data is labelled with the original imageW
      // and imageH. This call also recycles compositedBitmap.
      byte[] NV21_byte = getNV21Native(compositedBitmap);
      NV21Buffer nv21Buffer = new NV21Buffer(NV21_byte, imageW, imageH, null);
      VideoFrame videoFrame = new VideoFrame(nv21Buffer, frame.getRotation(),frame.getTimestampNs());
      //release video frame memory
      frame.release();
      buffer.release();
      // Frames per second from this frame's processing time plus 1 ms, for example 19 ms gives 50.
      fps = 1000L/(SystemClock.uptimeMillis()-startTime+1);
      // The sink gets the rebuilt frame with the original rotation and timestamp; the local
      // reference is released after delivery.
      videoSink.onFrame(videoFrame);
      videoFrame.release();
    }else{
      videoSink.onFrame(frame);
    }
  }


  @Override
  public void setSink(VideoSink videoSink) {
    // Required before the first frame, since both paths of onFrameCaptured deliver through this
    // sink.
    this.videoSink = videoSink;
  }
}

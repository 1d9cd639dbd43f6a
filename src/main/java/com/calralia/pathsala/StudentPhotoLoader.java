/*
 * Turns a base64 image string into a framed portrait of a requested width on one background
 * thread, then hands the result to a callback on the main thread. When the string contains a
 * comma, only the text after the first comma is decoded. load checks cancellation and a cache
 * keyed by width and source digest, and on a miss calls render. render decodes with downsampling,
 * picks the largest face ML Kit finds, crops through PortraitStyle and enhances around facial
 * landmarks. clear bumps an epoch so in-flight jobs drop their results, and close also releases
 * the detector and the worker.
 */
package com.calralia.pathsala;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.LruCache;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class StudentPhotoLoader implements AutoCloseable {
  /**
   * Called on the main thread with the portrait, or with null when any step of loading failed.
   */
  interface Result {
    void ready(Bitmap bitmap);
  }

  /**
   * Cancelling before the job starts skips the work; cancelling later only suppresses the
   * callback, since a running render is not interrupted.
   */
  static final class Ticket {
    final AtomicBoolean cancelled = new AtomicBoolean();
    void cancel() { cancelled.set(true); }
  }

  /**
   * A single thread means renders never overlap, and close relies on this by queueing the
   * detector's close behind any job already queued.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private final FaceDetector detector = FaceDetection.getClient(
    new FaceDetectorOptions.Builder()
      .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
      .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
      .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
      .setMinFaceSize(0.08f)
      .build()
  );
  /**
   * Budget is 12 << 20 = 12,582,912 bytes of bitmap allocation; a 420x540 ARGB_8888 portrait takes
   * 907,200 bytes, so about thirteen fit.
   */
  private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(12 << 20) {
    @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
  };
  private volatile boolean closed;
  /**
   * Each job captures this at load time and discards its result if clear has since changed it.
   */
  private volatile int epoch;

  Ticket load(String source, int width, Result ready) {
    Ticket ticket = new Ticket();
    // Captured before the closed check, so a clear that happens before the job runs is still
    // detected.
    int startedEpoch = epoch;
    if (closed) return ticket;
    worker.execute(() -> {
      if (closed || ticket.cancelled.get() || startedEpoch != epoch) return;
      Bitmap bitmap = null;
      try {
        // Hashing keeps the key short for multi-megabyte sources, and the width prefix caches the
        // 210 and 420 renders of one photo separately.
        String key = width + ":" + Base64.encodeToString(MessageDigest.getInstance("SHA-256")
          .digest(source.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        bitmap = cache.get(key);
        if (bitmap == null) {
          bitmap = render(source, width);
          // Locking on the cache, as clear does, makes the epoch check and put atomic against an
          // epoch bump plus eviction, so a stale bitmap cannot land just after evictAll.
          synchronized (cache) {
            if (bitmap != null && !closed && startedEpoch == epoch) cache.put(key, bitmap);
          }
        }
      } catch (Exception ignored) {
      }
      Bitmap result = bitmap;
      // Rechecked on the main thread because clear, close or cancel may happen while this post is
      // queued.
      main.post(() -> { if (!closed && !ticket.cancelled.get() && startedEpoch == epoch) ready.ready(result); });
    });
    return ticket;
  }

  private Bitmap render(String source, int width) throws Exception {
    // Null sources and sources over 3,000,000 characters yield null without decoding.
    if (source == null || source.length() > 3_000_000) return null;
    // With no comma, indexOf returns -1 and the whole string is decoded.
    byte[] bytes = Base64.decode(source.substring(source.indexOf(',') + 1), Base64.DEFAULT);
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1600) options.inSampleSize *= 2;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    if (decoded == null) return null;
    Bitmap detectionBitmap = decoded;
    Face best = null;
    try {
      // Only images whose longer side is under 480 are enlarged for detection: a 240x320 image
      // gets scale 1.5 and is detected at 360x480.
      double detectionScale = Math.max(1.0, 480.0 / Math.max(decoded.getWidth(), decoded.getHeight()));
      if (detectionScale > 1.0) {
        detectionBitmap = Bitmap.createScaledBitmap(decoded,
          (int) Math.round(decoded.getWidth() * detectionScale),
          (int) Math.round(decoded.getHeight() * detectionScale), true);
      }
      try {
        // Tasks.await blocks this worker thread until detection finishes; the largest box by area
        // wins, multiplied as long to avoid int overflow.
        for (Face face : Tasks.await(detector.process(InputImage.fromBitmap(detectionBitmap, 0)))) {
          Rect r = face.getBoundingBox();
          if (r.width() <= 0 || r.height() <= 0) continue;
          if (best == null || (long) r.width() * r.height() > (long) best.getBoundingBox().width() * best.getBoundingBox().height()) best = face;
        }
      } catch (ExecutionException ignored) {
        // A failed detection falls back to framing without a face.
      }
      PortraitStyle.Box faceBox = null;
      if (best != null) {
        Rect r = best.getBoundingBox();
        // Dividing by the detection scale maps the box back into decoded pixels.
        faceBox = new PortraitStyle.Box(r.left / detectionScale, r.top / detectionScale,
          r.width() / detectionScale, r.height() / detectionScale);
      }
      PortraitStyle.Box crop = PortraitStyle.frame(decoded.getWidth(), decoded.getHeight(), faceBox);
      // Output is always 7:9, so width 420 gives height 540 and width 210 gives 270.
      int height = width * 9 / 7;
      // A 700-pixel-wide crop drawn at width 420 gives scale 0.6; the destination rectangle shifts
      // the whole image by the crop's top-left so the crop lands at the origin.
      double scale = width / crop.width;
      Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      // White shows wherever the scaled image does not cover the canvas.
      new Canvas(output).drawColor(Color.WHITE);
      new Canvas(output).drawBitmap(decoded, null, new RectF((float) (-crop.left * scale), (float) (-crop.top * scale),
        (float) ((decoded.getWidth() - crop.left) * scale), (float) ((decoded.getHeight() - crop.top) * scale)), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
      if (faceBox != null) {
        // Landmark positions, mapped into output coordinates, mark the features
        // passed to the enhancement step.
        List<double[]> guards = new ArrayList<>();
        for (int type : new int[] { FaceLandmark.LEFT_EYE, FaceLandmark.RIGHT_EYE, FaceLandmark.NOSE_BASE, FaceLandmark.LEFT_MOUTH, FaceLandmark.RIGHT_MOUTH, FaceLandmark.MOUTH_BOTTOM }) {
          FaceLandmark landmark = best.getLandmark(type);
          if (landmark != null) {
            PointF p = landmark.getPosition();
            // Each guard holds x, y and a radius in output pixels, the radius being 11% of the
            // scaled face width.
            guards.add(new double[] { (p.x / detectionScale - crop.left) * scale,
              (p.y / detectionScale - crop.top) * scale, faceBox.width * scale * 0.11 });
          }
        }
        PortraitStyle.Box warped = PortraitStyle.map(faceBox, crop, width);
        // Without landmarks, fall back to fixed positions within the mapped face box.
        if (guards.isEmpty()) {
          // Fractions of the mapped box width and height; each fallback guard's radius is 13% of
          // that box's width.
          double[][] anchors = { {.30, .38}, {.70, .38}, {.50, .60}, {.50, .80} };
          for (double[] p : anchors) guards.add(new double[] {
            warped.left + warped.width * p[0], warped.top + warped.height * p[1], warped.width * .13 });
        }
        int[] pixels = new int[width * height];
        output.getPixels(pixels, 0, width, 0, 0, width, height);
        output.setPixels(PortraitStyle.enhance(pixels, width, height, warped, guards.toArray(new double[0][])),
          0, width, 0, 0, width, height);
      }
      return output;
    } finally {
      if (detectionBitmap != decoded) detectionBitmap.recycle();
      decoded.recycle();
    }
  }

  /**
   * Bumping the epoch inside the cache lock makes pending jobs skip both their cache put and their
   * callback.
   */
  void clear() {
    synchronized (cache) {
      epoch++;
      cache.evictAll();
    }
  }

  /**
   * closed is set first so queued jobs and posted callbacks bail out; shutdown still lets the
   * queued detector close run, while later load calls return a ticket without queueing anything.
   */
  @Override public void close() {
    if (closed) return;
    closed = true;
    clear();
    worker.execute(detector::close);
    worker.shutdown();
  }
}

// Stand-in for ML Kit's InputImage (ML Kit is not served): the bitmap handed to a detector.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
  private InputImage() {
  }

  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    return new InputImage();
  }
}

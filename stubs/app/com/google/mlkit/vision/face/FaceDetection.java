// Stand-in for ML Kit's FaceDetection (ML Kit face detection is not served, and a detector would
// outgrow its one caller): it hands out the stand-in detector, which finds no face.
package com.google.mlkit.vision.face;

public class FaceDetection {
  public static FaceDetector getClient(FaceDetectorOptions options) {
    return new FaceDetector();
  }
}

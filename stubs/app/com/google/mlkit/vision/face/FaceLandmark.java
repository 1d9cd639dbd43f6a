// Stand-in for ML Kit's FaceLandmark (ML Kit face detection is not served): the landmark types and
// a landmark's position.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public abstract class FaceLandmark {
  public static final int LEFT_EYE = 1;
  public static final int RIGHT_EYE = 2;
  public static final int NOSE_BASE = 3;
  public static final int LEFT_MOUTH = 4;
  public static final int RIGHT_MOUTH = 5;
  public static final int MOUTH_BOTTOM = 6;

  public abstract PointF getPosition();
}

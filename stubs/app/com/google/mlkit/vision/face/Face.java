// Stand-in for ML Kit's Face (ML Kit face detection is not served): the stand-in detector makes
// none.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public abstract class Face {
  public abstract Rect getBoundingBox();

  public abstract FaceLandmark getLandmark(int type);
}

// Stand-in for ML Kit's FaceDetector (ML Kit face detection is not served): it finds no face, so
// portraits are framed without one.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public class FaceDetector implements AutoCloseable {
  public Task<List<Face>> process(InputImage image) {
    return Tasks.forResult(Collections.emptyList());
  }

  @Override
  public void close() {
  }
}

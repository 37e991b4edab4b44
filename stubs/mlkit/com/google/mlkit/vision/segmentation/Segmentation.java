// Stand-in for ML Kit's Segmentation entry point (ML Kit is not served from Maven Central): makes
// the stand-in Segmenter.
package com.google.mlkit.vision.segmentation;

import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

public class Segmentation {
  private Segmentation() {}

  public static Segmenter getClient(SelfieSegmenterOptions options) {
    return new Segmenter(options.getDetectorMode() == SelfieSegmenterOptions.STREAM_MODE);
  }
}

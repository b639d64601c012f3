/*
 * Detects faces in a raw frame buffer of a given size, rotation and horizontal mirroring,
 * returning face rectangles; release ends use of the processor.
 */
package com.android.mask.face_detect;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.util.List;

public interface IFaceDetectorProcessor {

  List<Rect> detect(ByteBuffer data, int width, int height, int rotation, boolean mirrorHorizontal);

  void release();

}

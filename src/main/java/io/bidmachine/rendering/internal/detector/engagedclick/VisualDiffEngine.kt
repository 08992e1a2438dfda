package io.bidmachine.rendering.internal.detector.engagedclick

import android.graphics.Bitmap
import android.view.View

/**
 * computeDiff is handed two captured frames, whose sizes may differ after a resize.
 */
internal interface VisualDiffEngine {

    /**
     * Null when no frame can be taken yet; the detector skips that sample.
     */
    fun captureFrame(view: View): Bitmap?

    /**
     * The share of the frame that changed, from 0.0 to 1.0.
     */
    fun computeDiff(previous: Bitmap, current: Bitmap): Double
}

package io.bidmachine.rendering.internal.detector.engagedclick

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import io.bidmachine.rendering.model.engagedclick.EngagedClickParams

internal class DefaultVisualDiffEngine(
    params: EngagedClickParams
) : VisualDiffEngine {

    override fun captureFrame(view: View): Bitmap? {
        // A view that has not been laid out yet has nothing to draw
        if (view.width <= 0 || view.height <= 0) return null
        // A new ARGB_8888 bitmap per frame: 4 bytes a pixel, so 4800 bytes at 40x30.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    override fun computeDiff(previous: Bitmap, current: Bitmap): Double {
        // A resized view (as on expand) shows a wholly new frame
        if (previous.width != current.width || previous.height != current.height) return 1.0
        val size = previous.width * previous.height
        val before = IntArray(size)
        val after = IntArray(size)
        previous.getPixels(before, 0, previous.width, 0, 0, previous.width, previous.height)
        current.getPixels(after, 0, current.width, 0, 0, current.width, current.height)
        // Exact compare: any change in a pixel's colour or alpha counts as changed.
        val changed = before.indices.count { before[it] != after[it] }
        // E.g. 600 changed pixels of 1200 gives 0.5.
        return changed.toDouble() / size
    }
}

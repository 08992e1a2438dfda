/*
 * Drives one VisualEngagedClickDetector through a scripted session inside a Robolectric activity,
 * printing each step and every report it receives. Between steps the main looper's clock is
 * advanced by hand, so each scheduled sample and each delayed report runs at a known time. The
 * calls follow a fixed order: start, click, expand, collapse, navigation, release.
 */
package io.bidmachine.rendering.internal.detector.engagedclick

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import io.bidmachine.iab.mraid.MraidWebViewController
import io.bidmachine.rendering.model.engagedclick.CreativeProfile
import io.bidmachine.rendering.model.engagedclick.CreativeProfileInfo
import io.bidmachine.rendering.model.engagedclick.EngagedClickParams
import io.bidmachine.rendering.model.engagedclick.EngagedClickReport
import io.bidmachine.rendering.model.engagedclick.EngagedClickTrackingObject
import io.bidmachine.rendering.model.engagedclick.VisualConfig
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Does the caller's part for the detector and prints each step and each report. Its name keeps it
 * out of `mvn test`: run it with `mvn -B -q test -Dtest=EngagedClickExample`.
 */
@RunWith(RobolectricTestRunner::class)
class EngagedClickExample {

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due, which is
     * how the detector's delayed work fires here.
     */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun run() {
        val params = EngagedClickParams(
            CreativeProfileInfo(CreativeProfile.PLAYABLE, "example"),
            VisualConfig(diffThreshold = 0.1, baselineMultiplier = 2.0),
            interactionWindowMs = 1000,
            engagedClickTrackingObject = object : EngagedClickTrackingObject {
                // Receives each report the detector sends on; printing it is the only output
                // besides the step lines.
                override fun reportEngagedClick(report: EngagedClickReport) {
                    println("  report: $report")
                }
            }
        )
        // setup() takes the activity through create, start and resume, so the content view set
        // below gets laid out to a real size.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controller = MraidWebViewController(activity)
        activity.setContentView(controller.mraidWebView)
        // Built after the web view is in the activity, so frames are captured from a sized view.
        val detector = VisualEngagedClickDetector.create(params, controller)

        println("start(), then the ambient phase passes")
        detector.start()
        // Two seconds lets the ambient phase finish before any click, as the tests also wait
        // before clicking.
        pass(2000)
        println("web view ${controller.mraidWebView.width}x${controller.mraidWebView.height}")

        println("onCreativeClick(), and the creative turns red")
        detector.onCreativeClick()
        // After the first post-click frame, taken 100 ms after the click
        pass(120)
        // Repainting at 120 ms puts the change after the first post-click frame, so the whole view
        // counts as changed against it.
        controller.mraidWebView.background = ColorDrawable(Color.RED)
        pass(1000)

        println("reportExpand(), and the window passes")
        detector.reportExpand()
        pass(1000)

        println("reportCollapse(), then onExternalNavigation() inside the window")
        detector.reportCollapse()
        pass(500)
        // Comes 500 ms into the 1000 ms window opened by reportCollapse, which the tests expect to
        // drop the pending collapse report.
        detector.onExternalNavigation("https://example.com/landing")
        pass(1000)

        println("release()")
        // After release nothing more is reported, as the tests check.
        detector.release()
    }
}

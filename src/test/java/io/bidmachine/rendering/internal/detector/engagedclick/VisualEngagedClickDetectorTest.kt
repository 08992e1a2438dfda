/*
 * Checks VisualEngagedClickDetector against a 40x30 web view whose painted background is the only
 * thing that changes between frames, with every report collected in one list. Each test advances
 * the main looper's clock by hand, so frame sampling, the interaction window and delayed reports
 * run at fixed times. The collected reports are then compared with exact expected values, latency
 * included. The last test checks DefaultVisualDiffEngine on its own.
 */
package io.bidmachine.rendering.internal.detector.engagedclick

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Looper
import android.view.View
import io.bidmachine.iab.mraid.MraidWebViewController
import io.bidmachine.rendering.model.engagedclick.CreativeProfile
import io.bidmachine.rendering.model.engagedclick.CreativeProfileInfo
import io.bidmachine.rendering.model.engagedclick.EngagedClickAction
import io.bidmachine.rendering.model.engagedclick.EngagedClickParams
import io.bidmachine.rendering.model.engagedclick.EngagedClickReport
import io.bidmachine.rendering.model.engagedclick.EngagedClickTrackingObject
import io.bidmachine.rendering.model.engagedclick.VisualConfig
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VisualEngagedClickDetectorTest {

    /**
     * Filled by the tracking object of every detector the helper builds; tests compare it whole,
     * so both order and count matter.
     */
    private val reports = mutableListOf<EngagedClickReport>()
    private val controller = MraidWebViewController(RuntimeEnvironment.getApplication())
    /**
     * The view has no parent to lay it out, so a fixed 40x30 frame of 1200 pixels is set here;
     * every diff share below is out of that.
     */
    private val view = controller.mraidWebView.apply { layout(0, 0, 40, 30) }

    // The creative paints a plain colour over its top rows: the stand-in's web view renders no HTML
    private fun show(color: Int, rows: Int = 30) {
        // The bottom inset leaves only the top rows coloured: rows = 3 gives an inset of 27,
        // colouring 3 × 40 = 120 pixels, a tenth of the frame; the default of 30 fills it all.
        view.background = InsetDrawable(ColorDrawable(color), 0, 0, 0, 30 - rows)
    }

    /**
     * Every detector shares the one controller and report list; threshold 0.1 and multiplier 2.0
     * stay fixed, and only profile and window vary.
     */
    private fun detector(
        profile: CreativeProfile = CreativeProfile.PLAYABLE,
        windowMs: Long = 1000
    ) = VisualEngagedClickDetector.create(
        EngagedClickParams(
            CreativeProfileInfo(profile, "test"),
            VisualConfig(diffThreshold = 0.1, baselineMultiplier = 2.0),
            windowMs,
            object : EngagedClickTrackingObject {
                override fun reportEngagedClick(report: EngagedClickReport) {
                    reports += report
                }
            }
        ),
        controller
    )

    /**
     * Runs every main-looper task due within the next ms of simulated time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // Clicks, then repaints the creative after the first post-click frame (taken at 100 ms)
    private fun clickAndChange(detector: VisualEngagedClickDetector, color: Int, rows: Int = 30) {
        detector.onCreativeClick()
        idle(120)
        show(color, rows)
        idle(1000)
    }

    /**
     * The expected VISUAL_DIFF report when the whole frame changes after a still baseline:
     * intensity 1.0 against a baseline of 0.0, with only the latency varying.
     */
    private fun visualReport(latencyMs: Long) = EngagedClickReport(
        EngagedClickAction.VISUAL_DIFF, CreativeProfile.PLAYABLE, "test", 1.0, 0.0, latencyMs
    )

    @Test
    fun clickAfterWhichCreativeChangesReportsVisualDiffOnce() {
        val detector = detector()
        detector.start()
        idle(2000)
        clickAndChange(detector, Color.RED)
        clickAndChange(detector, Color.BLUE)
        // Only the first click is reported, though the second also repaints the whole frame.
        assertEquals(listOf(visualReport(850)), reports)
    }

    @Test
    fun clickBelowThresholdOrAmbientPeakReportsNothing() {
        val still = detector()
        still.start()
        idle(2000)
        // No repaint follows this click, so its diff stays below the 0.1 threshold.
        still.onCreativeClick()
        idle(1000)
        val animated = detector()
        animated.start()
        idle(400)
        // Ambient animation over a tenth of the frame: a click must change more than twice that
        show(Color.RED, rows = 3)
        idle(2000)
        // Going from 3 red rows to 5 blue rows changes 200 of 1200 pixels, about 0.17: above the
        // 0.1 threshold but below 2.0 × 0.1 = 0.2.
        clickAndChange(animated, Color.BLUE, rows = 5)
        assertEquals(emptyList<EngagedClickReport>(), reports)
    }

    @Test
    fun nearCompleteAmbientChangeRestartsAmbientPhase() {
        val detector = detector()
        detector.start()
        idle(400)
        // The restart clears the ambient peak, so the click is judged on the windowed path
        show(Color.RED)
        idle(2000)
        clickAndChange(detector, Color.BLUE)
        // Same latency as an undisturbed click, since the restart left no ambient peak behind.
        assertEquals(listOf(visualReport(850)), reports)
    }

    @Test
    fun strongAmbientMotionTakesFastPath() {
        val detector = detector()
        detector.start()
        idle(400)
        show(Color.RED)
        // A second near-complete change does not restart again: it becomes the ambient peak
        idle(300)
        show(Color.BLUE)
        idle(2000)
        clickAndChange(detector, Color.GREEN)
        // Latency is 150 ms rather than 850, because the fast path reports sooner.
        assertEquals(listOf(visualReport(150)), reports)
    }

    @Test
    fun expandAndCollapseAreReportedAfterInteractionWindow() {
        val detector = detector()
        // The report waits out the window: nothing at 999 ms, then one at 1000 ms.
        detector.reportExpand()
        idle(999)
        assertEquals(emptyList<EngagedClickReport>(), reports)
        idle(1)
        detector.reportCollapse()
        idle(1000)
        // A window of 0 or less falls back to 2500 ms
        detector(windowMs = 0).reportExpand()
        idle(2500)
        assertEquals(
            listOf(EngagedClickAction.EXPAND, EngagedClickAction.COLLAPSE, EngagedClickAction.EXPAND),
            reports.map { it.action }
        )
        assertEquals(listOf(1000L, 1000L, 2500L), reports.map { it.latencyMs })
        // The first report, an EXPAND, must carry no diff intensity.
        assertNull(reports[0].diffIntensity)
    }

    @Test
    fun externalNavigationCancelsPendingReportsAndClickCheck() {
        val detector = detector()
        detector.start()
        idle(2000)
        detector.reportExpand()
        detector.onCreativeClick()
        idle(120)
        show(Color.RED)
        // Navigation comes right after the repaint, and the following 3000 ms outlasts both the
        // window and the click check, so any report that survived would show up.
        detector.onExternalNavigation("https://example.com")
        idle(3000)
        assertEquals(emptyList<EngagedClickReport>(), reports)
    }

    @Test
    fun unsupportedProfileStartsNothing() {
        val detector = detector(CreativeProfile.STATIC)
        detector.start()
        // A zero next-task time means start() scheduled nothing on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        clickAndChange(detector, Color.RED)
        assertEquals(emptyList<EngagedClickReport>(), reports)
    }

    @Test
    fun nothingIsReportedAfterRelease() {
        val detector = detector()
        detector.start()
        idle(2000)
        detector.reportCollapse()
        detector.onCreativeClick()
        // Released while a collapse report and a click check are both pending; the later click and
        // repaint check that no new work starts either.
        detector.release()
        show(Color.RED)
        idle(3000)
        clickAndChange(detector, Color.BLUE)
        assertEquals(emptyList<EngagedClickReport>(), reports)
    }

    @Test
    fun diffEngineMeasuresChangedShareOfFrame() {
        val engine = DefaultVisualDiffEngine(detectorParams())
        // Taken before any background is set, so every pixel of the white top half painted next
        // counts as changed.
        val frame = engine.captureFrame(view)!!
        show(Color.WHITE, rows = 15)
        val partly = engine.captureFrame(view)!!
        assertEquals(Color.WHITE, partly.getPixel(5, 5))
        // 15 of 30 rows change, which is 600 of 1200 pixels, so exactly 0.5.
        assertEquals(0.5, engine.computeDiff(frame, partly), 0.0)
        // A resized view counts as wholly changed
        view.layout(0, 0, 40, 60)
        assertEquals(1.0, engine.computeDiff(frame, engine.captureFrame(view)!!), 0.0)
        // A fresh View is never laid out, so its 0x0 size yields null.
        assertNull(engine.captureFrame(View(RuntimeEnvironment.getApplication())))
    }

    /**
     * Minimal params, only to construct the engine.
     */
    private fun detectorParams() = EngagedClickParams(
        CreativeProfileInfo(CreativeProfile.PLAYABLE, "test"), null, 0, null
    )
}

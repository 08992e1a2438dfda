/*
 * Detects whether a click on an HTML creative caused a visible reaction by comparing captured
 * frames of its web view, and schedules delayed reports for expand and collapse actions. After
 * start(), an ambient phase samples frames to learn how much the creative changes on its own,
 * stored in peakDiff and baselineDiff. onCreativeClick then samples post-click frames and reports
 * VISUAL_DIFF only when the change clears both a fixed threshold and the ambient level scaled by a
 * multiplier. Coroutine bodies run in one scope on the main dispatcher, and release() cancels that
 * scope, so it should be the last call.
 */
package io.bidmachine.rendering.internal.detector.engagedclick

import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import io.bidmachine.iab.mraid.MraidWebViewController
import io.bidmachine.rendering.internal.Logger
import io.bidmachine.rendering.model.engagedclick.CreativeProfile
import io.bidmachine.rendering.model.engagedclick.CreativeProfileInfo
import io.bidmachine.rendering.model.engagedclick.EngagedClickAction
import io.bidmachine.rendering.model.engagedclick.EngagedClickParams
import io.bidmachine.rendering.model.engagedclick.EngagedClickReport
import io.bidmachine.rendering.model.engagedclick.VisualConfig
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The diff engine can be injected here, but visual detection stays idle until webViewRef is set,
 * which only create() does.
 */
internal class VisualEngagedClickDetector(
    private val params: EngagedClickParams,
    private val diffEngine: VisualDiffEngine
) {

    constructor(params: EngagedClickParams) : this(
        params = params,
        diffEngine = DefaultVisualDiffEngine(params)
    )

    companion object Factory {
        // Only these profiles get visual detection: start() and onCreativeClick() return early for
        // any other profile, while scheduleSemanticReport runs for every profile.
        private val supportedProfiles = listOf(
            CreativeProfile.PLAYABLE,
            CreativeProfile.LIKELY_PLAYABLE,
            CreativeProfile.INTERACTIVE_HTML
        )

        fun create(
            engagedClickParams: EngagedClickParams,
            mraidWebViewController: MraidWebViewController
        ): VisualEngagedClickDetector {
            val detector = VisualEngagedClickDetector(engagedClickParams)
            // The web view is held weakly so the detector does not keep it alive; once it is
            // collected, webView returns null and the visual methods return early.
            detector.webViewRef = WeakReference(mraidWebViewController.mraidWebView)
            return detector
        }
    }

    private var webViewRef: WeakReference<WebView>? = null
    private val webView: WebView?
        get() = webViewRef?.get()

    private var visualJob: Job? = null
    private val pendingJobs = mutableListOf<Job>()
    /**
     * A non-positive window falls back to 2500 ms, so 0 or -1 both become 2500.
     */
    private val interactionWindowMs = params.interactionWindowMs
        .takeIf { it > 0 }
        ?: 2500L

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings, and Main.immediate runs
     * a launch inline when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate
    )

    /**
     * Scheduled semantic reports read this when their delay ends, so replacing it during the
     * window changes the profile they carry.
     */
    var profileInfo: CreativeProfileInfo = params.creativeProfileInfo

    fun start() {
        if (profileInfo.creativeProfile !in supportedProfiles) {
            return
        }
        Logger.debug(
            "EngagedClick",
            "visualDetect start() PROFILE IS: ${profileInfo.creativeProfile}"
        )
        startVisualDetect()
    }

    fun startVisualDetect() {
        // visualStarted is set only after both checks pass, so a call made before a config or live
        // view exists can be retried later.
        params.visualConfig ?: return
        val view = webView ?: return
        if (!visualStarted.compareAndSet(false, true)) return
        Logger.debug(
            "EngagedClick",
            "startVisualDetect profile: ${profileInfo.creativeProfile}"
        )
        peakDiff = 0.0
        baselineDiff = 0.0
        visualJob = launchVisualJob(view, 300)
    }

    /**
     * A child coroutine measures one frame against the base shot as baselineDiff. Meanwhile the
     * loop takes six frames 250 ms apart, about 1.5 s in all, and keeps the largest
     * consecutive-frame diff in peakDiff. A failed capture is skipped without moving previous, so
     * the next diff spans two intervals.
     */
    private fun launchVisualJob(view: View, initialDelayMs: Long): Job = scope.launch {
        delay(initialDelayMs)
        val baseShot = diffEngine.captureFrame(view) ?: return@launch
        Logger.debug("EngagedClick", "ambient phase base Shot")
        // Measures the baseline diff against the base shot in parallel
        launch {
            val current = diffEngine.captureFrame(view) ?: return@launch
            baselineDiff = diffEngine.computeDiff(baseShot, current)
        }
        var previous = baseShot
        for (i in 0..5) {
            delay(250)
            val current = diffEngine.captureFrame(view) ?: continue
            val diff = diffEngine.computeDiff(previous, current)

            Logger.debug("EngagedClick", "ambient phase computed diff=$diff")

            // A near-complete change of the frame restarts the ambient phase once
            if (diff >= 0.9 && ambientRestarted.compareAndSet(false, true)) {
                Logger.debug("EngagedClick", "ambient phase RESTARTED")
                // restartVisualDetect cancels this same job and its baseline child and launches a
                // fresh one after 50 ms; the return only ends the current body.
                restartVisualDetect()
                return@launch
            }

            if (diff > peakDiff) peakDiff = diff
            previous = current
        }
    }

    /**
     * Once a visual report is sent, this flag is never cleared, so every later click is ignored.
     */
    private var visualReported = false
    private var clickJob: Job? = null

    private fun restartVisualDetect() {
        val view = webView ?: return
        visualJob?.cancel()
        visualJob = null
        peakDiff = 0.0
        baselineDiff = 0.0
        visualJob = launchVisualJob(view, 50)
    }

    fun onCreativeClick() {
        val config = params.visualConfig ?: return
        Logger.debug("EngagedClick", "Creative clicked")
        if (profileInfo.creativeProfile !in supportedProfiles) return
        if (visualReported) {
            Logger.debug(
                "EngagedClick",
                "Visual path already reported in this phase, input ignored"
            )
            return
        }
        // Only one post-click sampling runs at a time; clicks during it are dropped rather than
        // queued.
        if (clickJob?.isActive == true) return
        val view = webView ?: return
        val startTimestamp = SystemClock.elapsedRealtime()
        clickJob = scope.launch {
            detectVisualDiff(view, config, startTimestamp)
        }
    }

    /**
     * Cancelling the click sampling first keeps an expand or collapse from also producing a visual
     * report for the same click.
     */
    fun reportCollapse() {
        cancelClickJob()
        scheduleSemanticReport(EngagedClickAction.COLLAPSE)
    }

    fun reportExpand() {
        cancelClickJob()
        scheduleSemanticReport(EngagedClickAction.EXPAND)
    }

    /**
     * Coroutines launched on a cancelled scope never run their bodies, so calls made after release
     * produce no reports.
     */
    fun release() {
        scope.cancel()
        visualJob = null
        clickJob = null
        pendingJobs.clear()
        webViewRef?.clear()
        webViewRef = null
    }

    private fun cancelPendingJobs() {
        pendingJobs.forEach { it.cancel() }
        pendingJobs.clear()
    }

    private fun cancelClickJob() {
        clickJob?.cancel()
        clickJob = null
    }

    fun scheduleSemanticReport(action: EngagedClickAction) {
        Logger.debug("EngagedClick", "scheduleSemanticReport: ${action.value}")
        val startTimestamp = SystemClock.elapsedRealtime()
        // Completed jobs are pruned on each call so the list holds only reports still waiting.
        pendingJobs.removeAll { it.isCompleted }
        pendingJobs.add(
            scope.launch {
                // The report fires only if neither onExternalNavigation nor release cancels this
                // job during the window.
                delay(interactionWindowMs)
                trackEngagedClick(
                    EngagedClickReport(
                        action = action,
                        creativeProfile = profileInfo.creativeProfile,
                        profileSource = profileInfo.profileSource,
                        diffIntensity = null,
                        baselineDiffIntensity = null,
                        latencyMs = SystemClock.elapsedRealtime() - startTimestamp
                    )
                )
                Logger.debug(
                    "EngagedClick",
                    "endInteractionWindow: ${action.value}"
                )
            }
        )
    }

    /**
     * External navigation discards the running click sampling and every semantic report still
     * inside its window.
     */
    fun onExternalNavigation(url: String) {
        Logger.debug("EngagedClick", "External navigation detected: $url")
        cancelClickJob()
        cancelPendingJobs()
    }

    private var peakDiff = 0.0
    private var baselineDiff = 0.0
    private val visualStarted = AtomicBoolean(false)
    private val ambientRestarted = AtomicBoolean(false)

    private suspend fun detectVisualDiff(
        view: View,
        config: VisualConfig,
        startTimestamp: Long
    ) {
        // The ambient values are snapshotted before any delay, because a restart of the ambient
        // phase can reset the fields during sampling.
        val lastAmbientPeak = peakDiff
        val baseline = baselineDiff

        // Strong ambient motion: a single frame pair is compared against the baseline diff
        val useFastOnly = peakDiff * config.baselineMultiplier > 1.0

        delay(100)
        val firstShot = diffEngine.captureFrame(view) ?: return
        var diffIntensity = 0.0
        // The fast path compares two frames 50 ms apart. The other path takes three frames 250 ms
        // apart and keeps the largest consecutive diff.
        if (useFastOnly) {
            delay(50)
            val nextShot = diffEngine.captureFrame(view) ?: return
            diffIntensity = diffEngine.computeDiff(firstShot, nextShot)
        } else {
            var previous = firstShot
            for (i in 0..2) {
                delay(250)
                val current = diffEngine.captureFrame(view) ?: continue
                val diff = diffEngine.computeDiff(previous, current)

                Logger.debug("EngagedClick", "postClick phase computed diff=$diff")

                if (diff > diffIntensity) diffIntensity = diff
                previous = current
            }
        }
        Logger.debug("EngagedClick", "postClick Phase finished. diff=$diffIntensity")

        // Example: peak 0.1, multiplier 3 and threshold 0.05 on the slow path mean 0.4 passes
        // because it is at least 0.05 and at least 0.3, while 0.25 fails.
        val baselineIntensity = if (useFastOnly) baseline else lastAmbientPeak
        val visualDetected =
            diffIntensity >= config.diffThreshold &&
                    diffIntensity >= baselineIntensity * config.baselineMultiplier

        if (!visualDetected) return
        Logger.debug("EngagedClick", "EngagedClick reported")

        // The flag is set before tracking, so later clicks are ignored even if the tracking object
        // is missing.
        visualReported = true
        trackEngagedClick(
            EngagedClickReport(
                action = EngagedClickAction.VISUAL_DIFF,
                creativeProfile = profileInfo.creativeProfile,
                profileSource = profileInfo.profileSource,
                diffIntensity = diffIntensity,
                baselineDiffIntensity = baselineIntensity,
                latencyMs = SystemClock.elapsedRealtime() - startTimestamp
            )
        )
    }

    private fun trackEngagedClick(report: EngagedClickReport) {
        Logger.debug("EngagedClick", "reportEngagedClick: $report")
        // Without a tracking object, the report is only logged.
        params.engagedClickTrackingObject?.reportEngagedClick(report)
    }
}

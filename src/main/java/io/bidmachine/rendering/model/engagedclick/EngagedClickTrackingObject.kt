package io.bidmachine.rendering.model.engagedclick

/**
 * Handed in by the library's caller, which sends each report on.
 */
interface EngagedClickTrackingObject {

    /**
     * The tests expect no call after release or external navigation.
     */
    fun reportEngagedClick(report: EngagedClickReport)
}

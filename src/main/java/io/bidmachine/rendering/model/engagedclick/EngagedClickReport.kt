package io.bidmachine.rendering.model.engagedclick

/**
 * The diff intensities are null for EXPAND and COLLAPSE, which are not measured on frames.
 */
data class EngagedClickReport(
    val action: EngagedClickAction,
    val creativeProfile: CreativeProfile,
    val profileSource: String,
    val diffIntensity: Double?,
    val baselineDiffIntensity: Double?,
    val latencyMs: Long
)

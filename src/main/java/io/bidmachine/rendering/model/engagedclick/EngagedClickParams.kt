package io.bidmachine.rendering.model.engagedclick

/**
 * Without [visualConfig] no visual detection runs; without [engagedClickTrackingObject] reports
 * are only logged.
 */
data class EngagedClickParams(
    val creativeProfileInfo: CreativeProfileInfo,
    val visualConfig: VisualConfig?,
    val interactionWindowMs: Long,
    val engagedClickTrackingObject: EngagedClickTrackingObject?
)

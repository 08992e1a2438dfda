/*
 * Holds the two numbers that tune visual detection in EngagedClickParams.
 */
package io.bidmachine.rendering.model.engagedclick

data class VisualConfig(
    val diffThreshold: Double,
    val baselineMultiplier: Double
)

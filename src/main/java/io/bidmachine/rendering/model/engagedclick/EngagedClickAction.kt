/*
 * Kinds of engaged click, each carrying a lowercase string value.
 */
package io.bidmachine.rendering.model.engagedclick

enum class EngagedClickAction(val value: String) {
    VISUAL_DIFF("visual_diff"),
    EXPAND("expand"),
    COLLAPSE("collapse")
}

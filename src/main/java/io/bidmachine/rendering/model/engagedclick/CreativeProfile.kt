package io.bidmachine.rendering.model.engagedclick

/**
 * Every EngagedClickReport carries this profile together with its source string.
 */
enum class CreativeProfile {
    PLAYABLE,
    LIKELY_PLAYABLE,
    INTERACTIVE_HTML,
    // A creative that does not react to clicks: no visual detection runs for it
    STATIC
}

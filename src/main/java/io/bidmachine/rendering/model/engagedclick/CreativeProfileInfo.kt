package io.bidmachine.rendering.model.engagedclick

/**
 * [profileSource] says where the profile came from; each report carries it.
 */
data class CreativeProfileInfo(
    val creativeProfile: CreativeProfile,
    val profileSource: String
)

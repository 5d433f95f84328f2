package com.obsatec.streaming.model

/**
 * One episode of a DvrItem, built from its DvrProgram.
 */
class DvrEpisode(
    val dvrProgram: DvrProgram?,
    val episodeId: String?,
    val episodeTitle: String?,
    val episodeNumber: Int?,
    val seasonNumber: Int,
    val episodeDescription: String?,
    val longDescription: String?,
    val episodeImageUrl: String?,
    val episodeDuration: Long?,
    val episodeRating: Float,
    val progress: Long,
    val scheduled: RecordingState?
)

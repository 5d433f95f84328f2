package com.obsatec.streaming.model

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/**
 * One program cell of the guide, read by VmxProgramEventParser and kept in the local database. The
 * database clips startTime and endTime to the day it stores the event under; the original times
 * keep the program's own.
 */
@Entity
class VmxProgramEvent {
    @field:Id(assignable = true) var pk: Long = 0
    var channelId: Long = 0
    var channelNumber: Int = 0
    var iconUrl: String? = null
    var startTime: Long = 0
    var endTime: Long = 0
    var programId: String? = null
    var title: String? = null
    var description: String? = null
    var longDescription: String? = null
    var broadcastGenre: String? = null
    var type: String? = null
    var qualityRating: String? = null
    var contentRating: String? = null
    var contentRatingJson: String? = null
    var seasonNumber: String? = null
    var episodeNumber: String? = null
    var episodeTitle: String? = null
    var yearOfRelease: String? = null
    var graphic: String? = null
    var recordingProhibited: Boolean = false
    var hasLookback: Boolean = false
    var hasDvr: Boolean = false
    var length: Int = 0
    var originalStartTime: Long = 0
    var originalEndTime: Long = 0
}

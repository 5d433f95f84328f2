/*
 * Plain mutable channel record holding display, stream, DRM and segment fields.
 */
package com.obsatec.streaming.model

/**
 * A channel; read and written by VmxChannelParser.
 */
class VmxChannel {
    var id: Long = 0
    var name: String? = null
    var number: Int = 0
    var iconUrl: String? = null
    var posterUrl: String? = null
    var videoSrc: String? = null
    var videoType: Int? = null
    var drmScheme: String? = null
    var streamId: Int? = null
    var strategy: Int? = null
    var duration: Long = 0
    var channelUri: String? = null
    var segmentSize: Long? = null
    /**
     * Unlike the other text fields, mimeType is non-null and starts empty.
     */
    var mimeType: String = ""
}

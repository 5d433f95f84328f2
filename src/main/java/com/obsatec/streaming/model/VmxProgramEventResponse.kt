package com.obsatec.streaming.model

/**
 * The EPG of one channel for a time window; built by VmxProgramEventResponseParser.
 */
class VmxProgramEventResponse {
    var errorCode: Int = -1
    var events: List<VmxProgramEvent> = emptyList()
    var success: Boolean = false
    var channel: VmxChannel? = null
}

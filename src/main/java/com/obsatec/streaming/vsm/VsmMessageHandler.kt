package com.obsatec.streaming.vsm

/**
 * Receives what the multicast client needs from the player.
 */
interface VsmMessageHandler {
    /** The player's content position in milliseconds. */
    fun getContentPosition(): Long
}

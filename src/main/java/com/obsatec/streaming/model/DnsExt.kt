package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

/**
 * Alternative hosts for the streams of one base host, sent with the session response.
 */
data class DnsExt(
    @SerializedName("base") var base: String = "",
    @SerializedName("hosts") var hosts: List<String> = emptyList()
)

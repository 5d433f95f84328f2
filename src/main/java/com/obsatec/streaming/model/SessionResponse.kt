/*
 * Gson answer to a session request: success flag, error code, message, account, and the list of
 * alternative stream hosts under "dns_ext".
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class SessionResponse(
    @SerializedName("success") var success: Boolean = false,
    @SerializedName("error_code") var errorCode: Int = -1,
    @SerializedName("msg") var message: String? = null,
    @SerializedName("account") var account: Account? = null,
    @SerializedName("dns_ext") var dnsExt: ArrayList<DnsExt>? = null
)

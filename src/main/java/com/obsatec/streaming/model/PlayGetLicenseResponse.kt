/*
 * Gson-read license reply; all defaults give a no-argument constructor, so absent keys leave
 * success false, payload null, errorCode -1.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PlayGetLicenseResponse (
    @Expose @SerializedName("success") var success: Boolean = false,

    @Expose @SerializedName("payload") var payload: String? = null,


    @SerializedName("error_code") var errorCode: Int = -1,
)

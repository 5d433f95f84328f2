/*
 * License request body: stream id, optional DRM scheme and payload; Gson's defaults omit a null
 * drmScheme.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PlayGetLicensePostBody (
    @Expose @SerializedName("streamId") val streamId: Int,
    @Expose @SerializedName("drm_scheme") var drmScheme: String? = null,
    @Expose @SerializedName("payload") var payload: String
)

/*
 * Gson answer listing languages; the list stays null when the "data" key is missing.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class LanguagesResponse(
    @SerializedName("success") var success: Boolean = false,
    @SerializedName("data") var languages: List<Language>? = null,
    @SerializedName("error_code") var errorCode: Int = -1
)

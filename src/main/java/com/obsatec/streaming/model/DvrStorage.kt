/*
 * Storage quota and amount used, both 0 when absent from the JSON.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class DvrStorage(
    @SerializedName("quota") var quota: Long = 0,
    @SerializedName("used") var used: Long = 0
)

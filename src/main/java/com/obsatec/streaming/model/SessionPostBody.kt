/*
 * JSON body of a session request: user id, password, device type and analytics, where the
 * analytics may be null.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class SessionPostBody(
    @SerializedName("user_id") val userId: String,
    @SerializedName("password") val password: String,
    @SerializedName("device_type") val deviceType: String,
    @SerializedName("analytics") val sessionAnalytics: SessionAnalytics?
)

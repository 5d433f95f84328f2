/*
 * Gson-mapped instance id and security level, carried as the analytics of a SessionPostBody.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

class SessionAnalytics {
    @SerializedName("instance_id") var instanceId: String? = null
    @SerializedName("security_level") var securityLevel: String? = null
}

/*
 * Gson model of a configuration response. Each property reads the JSON key named in its
 * SerializedName, for example appstore into appStore and account_group_id into accountGroupId.
 * Every property has a default, so Kotlin generates a no-argument constructor, and Gson leaves
 * absent keys at those defaults: success true, numbers 0 and strings empty. All properties are
 * var, so parsed values can be changed after deserialization.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Config(
    @field:SerializedName("success") @field:Expose var success: Boolean = true,
    @field:SerializedName("id") @field:Expose var id: Int = 0,
    @field:SerializedName("name") @field:Expose var name: String = "",
    @field:SerializedName("config") @field:Expose var config: String = "",
    @field:SerializedName("portal") @field:Expose var portal: String = "",
    @field:SerializedName("licensing") @field:Expose var licensing: String = "",
    @field:SerializedName("upgrade") @field:Expose var upgrade: String = "",
    @field:SerializedName("ntp1") @field:Expose var ntp1: String = "",
    @field:SerializedName("ntp2") @field:Expose var ntp2: String = "",
    @field:SerializedName("ads") @field:Expose var ads: String = "",
    @field:SerializedName("news") @field:Expose var news: String = "",
    @field:SerializedName("epg") @field:Expose var epg: String = "",
    @field:SerializedName("weather") @field:Expose var weather: String = "",
    @field:SerializedName("assets") @field:Expose var assets: String = "",
    @field:SerializedName("appstore") @field:Expose var appStore: String = "",
    @field:SerializedName("launcher") @field:Expose var launcher: String = "",
    @field:SerializedName("account_group_id") @field:Expose var accountGroupId: Int = 0
)

package com.obsatec.streaming.model

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

/**
 * Every field has a default, so Config() gives success true, zero ids and empty strings. Being a
 * data class, two Configs are equal when all of these fields match.
 */
data class Config(
    @field:c_2("success") @field:a_2 var success: Boolean = true,
    @field:c_2("id") @field:a_2 var id: Int = 0,
    @field:c_2("name") @field:a_2 var name: String = "",
    @field:c_2("config") @field:a_2 var config: String = "",
    @field:c_2("portal") @field:a_2 var portal: String = "",
    @field:c_2("licensing") @field:a_2 var licensing: String = "",
    @field:c_2("upgrade") @field:a_2 var upgrade: String = "",
    @field:c_2("ntp1") @field:a_2 var ntp1: String = "",
    @field:c_2("ntp2") @field:a_2 var ntp2: String = "",
    @field:c_2("ads") @field:a_2 var ads: String = "",
    @field:c_2("news") @field:a_2 var news: String = "",
    @field:c_2("epg") @field:a_2 var epg: String = "",
    @field:c_2("weather") @field:a_2 var weather: String = "",
    @field:c_2("assets") @field:a_2 var assets: String = "",
    @field:c_2("appstore") @field:a_2 var appStore: String = "",
    @field:c_2("launcher") @field:a_2 var launcher: String = "",
    @field:c_2("account_group_id") @field:a_2 var accountGroupId: Int = 0
)

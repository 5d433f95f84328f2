package com.obsatec.streaming.model

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

/**
 * Account() with no arguments gives devMode 0 and dvrEnabled false.
 */
data class Account(
    @field:c_2("dev_mode") @field:a_2 val devMode: Int = 0,
    @field:c_2("dvr_enabled") @field:a_2 val dvrEnabled: Boolean = false
)

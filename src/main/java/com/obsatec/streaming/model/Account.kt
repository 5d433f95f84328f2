/*
 * Gson model of account flags; keys absent from the JSON keep the defaults 0 and false.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Account(
    @field:SerializedName("dev_mode") @field:Expose val devMode: Int = 0,
    @field:SerializedName("dvr_enabled") @field:Expose val dvrEnabled: Boolean = false
)

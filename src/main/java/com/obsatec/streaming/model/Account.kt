package com.obsatec.streaming.model

import j7.a_2
import j7.c_2

/**
 * Account() with no arguments gives devMode 0 and dvrEnabled false.
 */
data class Account(
    @field:c_2("dev_mode") @field:a_2 val devMode: Int = 0,
    @field:c_2("dvr_enabled") @field:a_2 val dvrEnabled: Boolean = false
)

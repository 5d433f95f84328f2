/*
 * Gson-mapped language entry with its name, short name and cc and sap flags, all nullable.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class Language(
    @SerializedName("name") var name: String? = null,
    @SerializedName("short_name") var short_name: String? = null,
    @SerializedName("cc") var cc: Boolean? = null,
    @SerializedName("sap") var sap: Boolean? = null
)

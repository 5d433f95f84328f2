/*
 * Parses a JSON object into a map of DnsExt values, reading the json given at construction rather
 * than its argument.
 */
package app.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obsatec.streaming.model.DnsExt

class DnsMapParser(private val json: String?) : (String) -> Map<String, DnsExt> {
    override fun invoke(it: String): Map<String, DnsExt> {
        return Gson().fromJson(json, object : TypeToken<Map<String, DnsExt>>() {}.type)
    }
}

/*
 * Parses the constructor's JSON array into Long channel ids; the invoke argument goes unused.
 */
package app.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class RecentChannelsParser(private val json: String?) : (String) -> List<Long> {
    override fun invoke(it: String): List<Long> {
        return Gson().fromJson(json, object : TypeToken<List<Long>>() {}.type)
    }
}

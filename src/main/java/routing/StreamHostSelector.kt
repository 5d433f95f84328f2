package routing

import android.net.Uri
import remote.RetrofitFactory

/**
 * Picks the host a stream is played from. A host with a DNS extension entry has alternatives:
 * each connection failure reported for it moves its streams on to the next one, in turn.
 */
class StreamHostSelector private constructor() {
    private val failures = HashMap<String, Int>()

    @Synchronized
    fun resolveUri(uri: String): Uri {
        val parsed = Uri.parse(uri)
        val base = parsed.encodedAuthority ?: return parsed
        val ext = RetrofitFactory.getInstance().getDnsExtMap()?.get(base) ?: return parsed
        val hosts = listOf(ext.base) + ext.hosts
        return parsed.buildUpon().encodedAuthority(hosts[(failures[base] ?: 0) % hosts.size]).build()
    }

    @Synchronized
    fun reportConnectionFailure(uri: String) {
        val base = Uri.parse(uri).encodedAuthority ?: return
        failures[base] = (failures[base] ?: 0) + 1
    }

    companion object {
        private val instance = StreamHostSelector()

        fun getInstance(): StreamHostSelector = instance
    }
}

package routing

import com.obsatec.streaming.model.DnsExt
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import remote.RetrofitFactory

@RunWith(RobolectricTestRunner::class)
class StreamHostSelectorTest {
    @Test
    fun eachFailureMovesTheHostsStreamsToItsNextAlternativeInTurn() {
        RetrofitFactory.getInstance().setDnsExtMap(mapOf("cdn.test:80" to DnsExt("cdn.test:80", listOf("alt1.test:80", "alt2.test:8080"))))
        val selector = StreamHostSelector.getInstance()
        val stream = "http://cdn.test:80/streams/a/manifest.mpd?t=1"
        val hosts = mutableListOf(selector.resolveUri(stream).toString())
        repeat(3) {
            selector.reportConnectionFailure(stream)
            hosts += selector.resolveUri("http://cdn.test:80/streams/b/index.mpd").encodedAuthority!!
        }
        assertEquals(listOf(stream, "alt1.test:80", "alt2.test:8080", "cdn.test:80"), hosts)

        // A host without alternatives keeps its streams.
        selector.reportConnectionFailure("http://other.test/x.mpd")
        assertEquals("http://other.test/x.mpd", selector.resolveUri("http://other.test/x.mpd").toString())
    }
}

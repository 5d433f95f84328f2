/*
 * Round-trips credentials, the recently watched channels and the DNS extension map through
 * AppPreferences under Robolectric. clearAll runs after each test, so every check starts from
 * empty preferences.
 */
package app.data

import com.obsatec.streaming.model.DnsExt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import repository.RecentlyWatched
import java.util.LinkedList

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    @After
    fun clear() = AppPreferences.clearAll()

    @Test
    fun passwordRecentChannelsAndDnsMapRoundTrip() {
        // A password with quotes, a space and a colon comes back unchanged.
        AppPreferences.setCredentials("anna@example.com", "\"tv 12:34\"")
        assertEquals("anna@example.com", AppPreferences.userName)
        assertEquals("\"tv 12:34\"", AppPreferences.userPassword)

        // Before any save, an empty history comes back, not null.
        assertTrue(AppPreferences.getRecentlyWatchedChannels().channels.isEmpty())
        AppPreferences.setRecentlyWatchedChannels(RecentlyWatched(LinkedList(listOf(103L, 101L))))
        // The order saved, newest first, is kept.
        assertEquals(listOf(103L, 101L), AppPreferences.getRecentlyWatchedChannels().channels)

        // Unlike the history, a missing map reads as null.
        assertNull(AppPreferences.getDnsExtMap())
        val map = mapOf("127.0.0.1:80" to DnsExt("127.0.0.1:80", listOf("localhost:80")))
        AppPreferences.setDnsExtMap(map)
        assertEquals(map, AppPreferences.getDnsExtMap())
    }
}

package repository

import java.util.LinkedList
import java.util.concurrent.TimeUnit

/**
 * The channels watched last, newest first, at most MAX_SIZE. A history kept in memory for longer
 * than a day has expired.
 */
class RecentlyWatched<T>(val channels: LinkedList<T> = LinkedList()) {
    private val createdAt = System.currentTimeMillis()

    fun isExpired(): Boolean = System.currentTimeMillis() - createdAt > TimeUnit.DAYS.toMillis(1)

    fun add(item: T) {
        channels.remove(item)
        channels.addFirst(item)
        while (channels.size > MAX_SIZE) channels.removeLast()
    }

    companion object {
        const val MAX_SIZE = 10
    }
}

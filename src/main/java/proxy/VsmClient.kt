/*
 * Receives UDP multicast datagrams on a background thread and hands them out as a byte stream
 * through read(). start() first stops any earlier session. Only for transport 1 does it join the
 * group named before '@', open the socket with a receive timeout and start a daemon thread that
 * copies each datagram into a blocking queue. read() hands out one queued datagram over as many
 * calls as it takes, keeping the rest in pending and pendingOffset. stop() closes the socket,
 * which ends the thread's loop, and drops queued and pending bytes.
 */
package proxy

import android.content.Context
import android.util.Log
import com.obsatec.streaming.vsm.VsmMessageHandler
import java.io.IOException
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Receives a multicast stream. The source URI is "udp://<group>:<port>@<unicast base>"; transport 1
 * joins the group and queues the datagrams it receives for read().
 */
class VsmClient(private val handler: VsmMessageHandler, context: Context) {
    /**
     * Unbounded and thread-safe: the receive thread offers into it and read() polls from it.
     */
    private val received = LinkedBlockingQueue<ByteArray>()
    /**
     * The datagram read() is part way through; once pendingOffset reaches its size, the next
     * read() polls a new one.
     */
    private var pending: ByteArray? = null
    private var pendingOffset = 0
    /**
     * Volatile because the receive thread's owner and read() may run on different threads; read()
     * reports -1 once it is null.
     */
    @Volatile private var socket: MulticastSocket? = null

    fun start(uri: String, transportType: Int) {
        // Closing the old socket first ends its receive thread and drops stale datagrams, so two
        // sessions never feed the same queue.
        stop()
        Log.d(TAG, "start $uri transport $transportType at ${handler.getContentPosition()} ms")
        // Any other transport type only logs, which leaves the client stopped so read() returns
        // -1.
        if (transportType != 1) return
        // Only the part before '@' is parsed, so the URI's host and port are those of the group; a
        // string without '@' is used whole.
        val multicast = URI(uri.substringBefore('@'))
        try {
            val group = InetAddress.getByName(multicast.host)
            val receiver = MulticastSocket(multicast.port).apply {
                // The timeout makes receive() return at least every RECEIVE_TIMEOUT_MS, so the
                // loop rechecks isClosed.
                soTimeout = RECEIVE_TIMEOUT_MS
                joinGroup(group)
            }
            // Set only after the join succeeds; on an IOException the field stays null from
            // stop().
            socket = receiver
            // The thread gets its own socket instead of reading the field, so a later start()
            // cannot swap it under a running loop.
            thread(name = "VsmClient", isDaemon = true) { receive(receiver) }
        } catch (e: IOException) {
            Log.e(TAG, "cannot join $multicast: $e")
        }
    }

    fun stop() {
        socket?.close()
        socket = null
        received.clear()
        pending = null
    }

    fun release() = stop()

    /** Copies received bytes; 0 when nothing arrived within the timeout, -1 when stopped. */
    fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        var data = pending
        if (data == null || pendingOffset >= data.size) {
            if (socket == null) return -1
            // Waits up to RECEIVE_TIMEOUT_MS; 0 means no datagram yet, not end of stream.
            data = received.poll(RECEIVE_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS) ?: return 0
            pending = data
            pendingOffset = 0
        }
        // Never joins two datagrams: a 1316-byte datagram read with length 1000 gives 1000, then
        // 316, and only the third call polls again.
        val count = minOf(length, data.size - pendingOffset)
        System.arraycopy(data, pendingOffset, buffer, offset, count)
        pendingOffset += count
        return count
    }

    private fun receive(receiver: MulticastSocket) {
        val buffer = ByteArray(MAX_DATAGRAM)
        while (!receiver.isClosed) {
            try {
                // A fresh packet each time, because receive() shrinks a packet's length to the
                // last datagram and a reused one would truncate the next.
                val packet = DatagramPacket(buffer, buffer.size)
                receiver.receive(packet)
                // The copy is needed because the shared buffer is overwritten by the next
                // receive().
                received.offer(packet.data.copyOf(packet.length))
            } catch (e: IOException) {
                // a timeout just waits again; a closed socket ends the loop
            }
        }
    }

    companion object {
        private val TAG = VsmClient::class.simpleName
        private const val RECEIVE_TIMEOUT_MS = 500
        /**
         * Large enough for any UDP payload.
         */
        private const val MAX_DATAGRAM = 65536
    }
}

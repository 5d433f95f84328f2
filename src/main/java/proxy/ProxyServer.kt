/*
 * The constructor binds the loopback socket. start launches one daemon accept thread that gives
 * each connection its own daemon thread, and stop closes the socket, which ends that loop. Each
 * request's headers are read byte by byte, and only Range is forwarded to the upstream fetch. The
 * whole body is buffered and written back with Connection: close. Stats are guarded by the
 * object's lock, and getStats returns a copy.
 */
package proxy

import android.content.Context
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.BindException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import kotlin.concurrent.thread

/**
 * Local HTTP server on localhost:port through which the player plays multicast sources. Each
 * request for "/<path>" is answered with "<stream path>/<path>" fetched from the stream's unicast
 * host, and counted in the stats. The port is bound on construction, so a busy port throws.
 */
class ProxyServer @Throws(BindException::class) constructor(context: Context, port: Int) {

    /**
     * Counters updated under the server's lock; serve updates only the unicast and range fields.
     */
    class Stats {
        @JvmField var multicastBytes = 0L
        @JvmField var unicastBytes = 0L
        @JvmField var multicastFiles = 0
        @JvmField var unicastFiles = 0
        @JvmField var rangeRequests = 0
    }

    /**
     * Backlog 50 on the loopback address only, so other devices cannot reach the proxy. Binding
     * here makes construction throw BindException when the port is taken.
     */
    private val serverSocket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val stats = Stats()
    /**
     * Volatile because serve threads read it while the caller sets it. It is null until
     * setStreamPath, and until then every request gets 404.
     */
    @Volatile private var streamPath: String? = null
    @Volatile private var acceptThread: Thread? = null

    @Synchronized
    @Throws(IOException::class)
    fun start() {
        if (serverSocket.isClosed) throw IOException("proxy closed")
        // A second start is ignored while the thread reference exists. After stop, the
        // closed-socket check above throws instead.
        if (acceptThread != null) return
        acceptThread = thread(name = "ProxyServer", isDaemon = true) {
            while (!serverSocket.isClosed) {
                try {
                    val socket = serverSocket.accept()
                    thread(isDaemon = true) { serve(socket) }
                } catch (e: IOException) {
                    // accept throws once stop closes the socket; the closed check keeps that
                    // expected exit out of the log.
                    if (!serverSocket.isClosed) Log.e(TAG, "accept failed: $e")
                }
            }
        }
    }

    fun stop() {
        try {
            // Closing unblocks accept on the accept thread; connections already being served
            // finish on their own threads.
            serverSocket.close()
        } catch (e: IOException) {
            Log.e(TAG, "close failed: $e")
        }
    }

    fun setStreamPath(path: String) {
        streamPath = path.trimEnd('/')
    }

    @Synchronized
    fun getStats(): Stats = Stats().also {
        it.multicastBytes = stats.multicastBytes
        it.unicastBytes = stats.unicastBytes
        it.multicastFiles = stats.multicastFiles
        it.unicastFiles = stats.unicastFiles
        it.rangeRequests = stats.rangeRequests
    }

    /**
     * use closes the socket on every return path, including the early 404 and a request with no
     * request line.
     */
    private fun serve(socket: Socket) = socket.use {
        val input = it.getInputStream()
        // A connection closed before any byte yields null and is closed without a reply.
        val requestLine = readLine(input) ?: return
        val headers = HashMap<String, String>()
        while (true) {
            val line = readLine(input) ?: break
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            // Header names are lower-cased, so "Range" and "range" match. Lines without a colon,
            // or starting with one, are skipped, and a repeated header keeps its last value.
            if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        // The second token of "GET /seg1.ts HTTP/1.1" is "/seg1.ts"; the method is not checked.
        val path = requestLine.split(" ").getOrNull(1)
        val base = streamPath
        if (path == null || base == null) return respond(it.getOutputStream(), HttpURLConnection.HTTP_NOT_FOUND, null, ByteArray(0))
        val connection = URL(base + path).openConnection() as HttpURLConnection
        headers["range"]?.let { range -> connection.setRequestProperty("Range", range) }
        val status = connection.responseCode
        // Statuses below 400 read the body stream and others read the error stream, which can be
        // null and then gives an empty body. The whole body is held in memory before the reply.
        val body = (if (status < HttpURLConnection.HTTP_BAD_REQUEST) connection.inputStream else connection.errorStream)?.use { s -> s.readBytes() } ?: ByteArray(0)
        // Only fetches below 400 are counted; when the request had a Range header, it also counts
        // as a range request.
        if (status < HttpURLConnection.HTTP_BAD_REQUEST) synchronized(this) {
            stats.unicastBytes += body.size
            stats.unicastFiles++
            if (headers.containsKey("range")) stats.rangeRequests++
        }
        respond(it.getOutputStream(), status, connection.contentType, body)
    }

    private fun respond(out: OutputStream, status: Int, contentType: String?, body: ByteArray) {
        // The reason phrase is only "OK" or "Error", whatever the exact status code.
        val head = StringBuilder("HTTP/1.1 $status ${if (status < HttpURLConnection.HTTP_BAD_REQUEST) "OK" else "Error"}\r\n")
        contentType?.let { head.append("Content-Type: $it\r\n") }
        // Content-Length is the buffered size, and Connection: close matches the socket being
        // closed after this one reply.
        head.append("Content-Length: ${body.size}\r\nConnection: close\r\n\r\n")
        out.write(head.toString().toByteArray())
        out.write(body)
        out.flush()
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            // At end of stream a partial line is still returned; null comes only when nothing was
            // read.
            if (c == -1) return if (line.isEmpty()) null else line.toString()
            // Lines end at LF, and a trailing CR is removed, so CRLF and LF endings both work.
            // Each byte becomes one char, so non-ASCII header bytes are not decoded as UTF-8.
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    companion object {
        private val TAG = ProxyServer::class.simpleName
    }
}

/*
 * A server socket on the loopback address accepts connections on one daemon thread and serves each
 * connection on its own daemon thread. Serving reads the request line's path and any Range header,
 * fetches that path from the origin given to setStreamUrl, buffers the whole body, and writes it
 * back with the origin's status and content type. Until an origin is set, every request gets 503.
 * The serving threads share the counters and update them under a lock on the Stats object.
 */
package proxy

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.BindException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import kotlin.concurrent.thread

/**
 * The local HTTP server that the player reads a multicast (VSP) stream through, on 127.0.0.1:[port]. Each
 * file the player asks for is fetched from the stream's unicast origin ([setStreamUrl]) and passed on.
 */
class ProxyServer @Throws(BindException::class) constructor(context: Context, port: Int) {
    class Stats {
        @JvmField var multicastBytes = 0L
        @JvmField var unicastBytes = 0L
        @JvmField var multicastFiles = 0
        @JvmField var unicastFiles = 0
        @JvmField var rangeRequests = 0
    }

    /**
     * reuseAddress is set before bind so the port can be bound again while an earlier connection
     * lingers. Binding to the loopback address means only the device itself can connect.
     */
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    }
    private val stats = Stats()
    /**
     * Volatile, so a URL set on another thread is seen by the serving threads without a lock.
     */
    @Volatile private var streamUrl: String? = null
    private var acceptor: Thread? = null

    @Synchronized
    fun start() {
        // A second call does nothing. After stop, the closed socket keeps the server from starting
        // again.
        if (acceptor != null || server.isClosed) return
        acceptor = thread(isDaemon = true, name = "ProxyServer") {
            while (!server.isClosed) {
                // Closing the socket in stop makes accept throw, which ends this loop.
                val socket = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { socket.use { serve(it) } }
            }
        }
    }

    fun stop() = server.close()

    fun setStreamUrl(url: String) {
        streamUrl = url.trimEnd('/')
    }

    fun getStats(): Stats = stats

    private fun serve(socket: Socket) {
        val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
        // For "GET /a.ts HTTP/1.1" the second token is "/a.ts". A connection that sends no request
        // line is closed without an answer.
        val path = reader.readLine()?.split(" ")?.getOrNull(1) ?: return
        // Header lines are read up to the blank line or the end of the stream, and only the first
        // Range value is kept.
        val range = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }
            .firstOrNull { it.startsWith("Range:", ignoreCase = true) }?.substringAfter(':')?.trim()
        val out = socket.getOutputStream()
        val origin = streamUrl
        if (origin == null) {
            out.write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        val connection = URL(origin + path).openConnection() as HttpURLConnection
        if (range != null) {
            connection.setRequestProperty("Range", range)
            synchronized(stats) { stats.rangeRequests++ }
        }
        val code = connection.responseCode
        // For a status of 400 or more, the error body is passed on with the origin's status. When
        // neither stream exists, the body is empty.
        val body = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        out.write(("HTTP/1.1 $code ${connection.responseMessage}\r\nContent-Type: ${connection.contentType ?: "application/octet-stream"}\r\n" +
            "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray())
        out.write(body)
        synchronized(stats) {
            stats.unicastBytes += body.size
            stats.unicastFiles++
        }
    }
}

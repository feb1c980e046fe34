// Stand-in for the missing shared library: application.findRandomFreePort, application.portIsInUse (written from their callers).
package application

import java.net.InetSocketAddress
import java.net.ServerSocket

/** A port the operating system reports free right now (bind to port 0, read it back, release it). */
fun findRandomFreePort(): Int =
    ServerSocket(0).use {
        it.reuseAddress = true
        it.localPort
    }

/** True when nothing can bind to host:port, i.e. another server holds it. */
fun portIsInUse(host: String, port: Int): Boolean =
    try {
        ServerSocket().use { socket ->
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(host, port))
        }
        false
    } catch (e: java.io.IOException) {
        true
    }

/*
 * Asks the operating system for a free port by binding a ServerSocket to port 0, closes the
 * socket, then returns the port it was given.
 */
package io.ralraro.async.internal

import java.net.ServerSocket

class FreePortFinder {
    fun findFreePort(): Int {
        val results = ServerSocket(0).use { serverSocket ->
            serverSocket.localPort
        }

        if (results > 0) {
            return results
        }

        throw RuntimeException("Could not find a free port")
    }
}

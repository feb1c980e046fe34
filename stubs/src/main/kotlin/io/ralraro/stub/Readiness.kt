// Stand-in for the missing shared library: io.ralraro.stub RalraroMockRunner, waitForNotNull, waitUntilConnectable,
// canConnect (written from their callers).
package io.ralraro.stub

import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.TimeoutException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

/** A mock that a command starts ([call]), whose readiness can be awaited, and that is closed at the end. */
interface RalraroMockRunner : Callable<Int>, Closeable {
    /** Returns once the mock accepts connections; throws when it does not in time. */
    suspend fun checkReadiness()

    override fun close()

    /** Runs at JVM shutdown when registered with [addShutdownHook]. */
    fun onShutdown() {
        close()
    }

    fun addShutdownHook(shutdownRegistrar: ShutdownRegistrar) {
        shutdownRegistrar.register(ShutdownTask(javaClass.simpleName, CoreShutdownIntent.PREPARE_DATA) { onShutdown() })
    }
}

private val pollInterval = 100.milliseconds

/**
 * Polls [supplier] until it gives a value, for up to [timeout]; throws [TimeoutException] naming
 * what was awaited otherwise. Callers name the awaited thing with any of `name`, `subject`,
 * `component` or `label`.
 */
suspend fun <T : Any> waitForNotNull(
    timeout: Duration,
    name: String? = null,
    subject: String? = null,
    component: String? = null,
    label: String? = null,
    supplier: () -> T?,
): T {
    val start = TimeSource.Monotonic.markNow()
    while (true) {
        supplier()?.let { return it }
        if (start.elapsedNow() >= timeout)
            throw TimeoutException("${name ?: subject ?: component ?: label ?: "Server"} did not start within $timeout")
        delay(pollInterval)
    }
}

/** True once a TCP connection to [host]:[port] succeeds, trying for up to [timeout]. */
suspend fun waitUntilConnectable(host: String, port: Int, timeout: Duration): Boolean {
    val start = TimeSource.Monotonic.markNow()
    while (true) {
        if (canConnect(host, port, pollInterval.coerceAtMost(timeout).coerceAtLeast(10.milliseconds))) return true
        if (start.elapsedNow() >= timeout) return false
        delay(pollInterval)
    }
}

/** True when a TCP connection to [host]:[port] is accepted within [timeout]; 0.0.0.0 is tried as localhost. */
suspend fun canConnect(host: String, port: Int, timeout: Duration): Boolean = withContext(Dispatchers.IO) {
    val target = if (host == "0.0.0.0" || host == "::" || host.isBlank()) "localhost" else host
    try {
        Socket().use { it.connect(InetSocketAddress(target, port), timeout.inWholeMilliseconds.coerceIn(1, Int.MAX_VALUE.toLong()).toInt()) }
        true
    } catch (e: Exception) {
        false
    }
}

@JvmName("canConnectToHost")
suspend fun String.canConnect(port: Int, timeout: Duration): Boolean = canConnect(this, port, timeout)

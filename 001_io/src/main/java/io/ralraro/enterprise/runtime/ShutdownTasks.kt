/*
 * Adds shortcuts to ShutdownRegistrar that wrap a lambda, or the closing of an AutoCloseable, into
 * a named ShutdownTask with an intent.
 */
package io.ralraro.enterprise.runtime

import io.ralraro.commons.shutdown.ShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownRegistration
import io.ralraro.commons.shutdown.ShutdownTask

fun ShutdownRegistrar.register(name: String, intent: ShutdownIntent, task: () -> Unit): ShutdownRegistration {
    return register(ShutdownTask(name, intent) { invokeTask(task) })
}

/**
 * This goes through register above, so close runs inside the same task wrapper.
 */
fun ShutdownRegistrar.registerCloseable(name: String, intent: ShutdownIntent, closeable: AutoCloseable): ShutdownRegistration {
    return register(name, intent) { closeQuietly(closeable) }
}

private fun invokeTask(task: () -> Unit) {
    task()
}

private fun closeQuietly(closeable: AutoCloseable) {
    closeable.close()
}

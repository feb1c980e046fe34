/*
 * Writes structured entries built by LogMessages.create and swallows any exception thrown while
 * logging, so callers never see it. Debug and error entries are written only while
 * DebugMode.enabled is set; info entries are always attempted.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.core.log.logger

object EventLog {
fun logInfo(event: String, message: String, fields: Map<String, Any?> = emptyMap()) {
    try {
        logger.log(LogMessages.create(LogLevel.INFO, event, message, fields))
    } catch (e: Exception) {
        // A failure while logging must not affect the caller
    }
}

fun logDebug(event: String, message: String, fields: Map<String, Any?> = emptyMap()) {
    if (!DebugMode.enabled) return
    try {
        logger.debug(LogMessages.create(LogLevel.DEBUG, event, message, fields))
    } catch (e: Exception) {
        // A failure while logging must not affect the caller
    }
}

fun logError(
    event: String,
    message: String,
    fields: Map<String, Any?>,
    throwable: Throwable,
) {
    if (!DebugMode.enabled) return
    // Only the first 20 frames are kept, as strings, and are sent at debug level together with the
    // exception class name.
    val frames = throwable.stackTrace.take(20).map { it.toString() }
    logDebug(event, message, fields + mapOf(
        "exceptionType" to throwable.javaClass.name,
        "stackTrace" to frames,
    ))
}
}

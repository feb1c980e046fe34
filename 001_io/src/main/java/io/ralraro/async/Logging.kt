/*
 * Wraps the core console and debug loggers so a message can be prefixed with an execution mode's
 * tag and a space, and provides helpers that add or strip that prefix on plain strings.
 */
package io.ralraro.async

import io.ralraro.core.log.ConsoleLogEmissionPolicy
import io.ralraro.core.log.ConsoleLogKind

fun consoleLogWithTag(
    message: String,
    executionMode: ExecutionMode = ExecutionMode.NONE,
    kind: ConsoleLogEmissionPolicy = ConsoleLogKind.Default,
) {
    io.ralraro.core.log.consoleLog("${executionMode.tag()} $message", kind)
}

fun consoleLogWarningWithTag(
    message: String,
    executionMode: ExecutionMode = ExecutionMode.NONE,
) {
    // No kind is passed here, so the core function's own default applies, and a caller cannot
    // choose one.
    io.ralraro.core.log.consoleLog("${executionMode.tag()} WARNING: $message")
}

fun consoleLog(
    message: String,
    kind: ConsoleLogEmissionPolicy = ConsoleLogKind.Default,
) {
    io.ralraro.core.log.consoleLog(message, kind)
}

fun debugLogWithTag(
    message: String,
    executionMode: ExecutionMode = ExecutionMode.NONE,
) {
    val logger = io.ralraro.core.log.logger

    logger.debug("[DEBUG] ${executionMode.tag()} $message")
}

fun String.withTag(executionMode: ExecutionMode): String = "${executionMode.tag()} $this"

@JvmName("withTagOf")
fun withTag(message: String, executionMode: ExecutionMode): String = message.withTag(executionMode)

/**
 * Removes every occurrence of the tag plus its trailing space, not only a leading one; with a tag
 * of [X], "[X] a [X] b" becomes "a b".
 */
fun String.withoutTag(executionMode: ExecutionMode): String =
    this.replace("${executionMode.tag()} ", "")

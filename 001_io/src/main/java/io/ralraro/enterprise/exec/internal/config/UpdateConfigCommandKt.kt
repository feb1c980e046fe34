/*
 * Shared helpers for the update subcommands. execute turns an action into a process exit code, and
 * validateDependencyBaseUrl rejects dependency base URLs that are malformed, lack a scheme or
 * host, or use the reserved port.
 */
@file:JvmName("UpdateConfigCommandKt")

package io.ralraro.enterprise.exec.internal.config

import java.net.URI

import picocli.CommandLine

private const val RESERVED_PORT_FOR_UPDATE: Int = 9999

/**
 * Returns 0 on success. Any thrown error is caught, its message (or a generic fallback) is printed
 * to the command's error stream, and 1 is returned.
 */
internal fun execute(spec: CommandLine.Model.CommandSpec, action: () -> Unit): Int =
    runCatching(action).fold(
        onSuccess = { 0 },
        onFailure = { error ->
            spec.commandLine().err.println(error.message ?: "Configuration update failed.")
            1
        },
    )

fun validateDependencyBaseUrl(
    value: String,
) {
    // A parse failure is rethrown with the same message the checks below use.
    val uri = runCatching { URI(value) }.getOrElse { throw IllegalArgumentException("$value is not a valid base URL.") }
    // Values without a scheme and host fail here. "/api" has no scheme, and "localhost:8080"
    // parses with scheme "localhost" but no host.
    require(uri.scheme.isNullOrBlank().not() && uri.host.isNullOrBlank().not()) { "$value is not a valid base URL." }
    require(uri.port != RESERVED_PORT_FOR_UPDATE) {
        "$value is not valid because $RESERVED_PORT_FOR_UPDATE is a reserved port. Please use another port."
    }
}

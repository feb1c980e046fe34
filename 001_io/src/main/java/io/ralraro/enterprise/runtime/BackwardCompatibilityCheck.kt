/*
 * Defines a backward-compatibility-check plug-in: execute calls run, which throws
 * UnsupportedOperationException unless overridden, and the command name comes from protocolNameOf.
 */
package io.ralraro.enterprise.runtime

import application.backwardCompatibility.BackwardCompatibilityCheckOptions

/**
 * A protocol plug-in of `backward-compatibility-check`.
 */
interface BackwardCompatibilityCheck : CommandLineSource {
    val commandName: String get() = protocolNameOf(this)

    fun execute(options: BackwardCompatibilityCheckOptions): ExitCode = run(options)

    fun run(options: BackwardCompatibilityCheckOptions): ExitCode =
        throw UnsupportedOperationException("${javaClass.simpleName} does not check backward compatibility")
}

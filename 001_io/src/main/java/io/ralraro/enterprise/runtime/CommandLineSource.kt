package io.ralraro.enterprise.runtime

import picocli.CommandLine

/**
 * How a protocol plug-in hands out its picocli command. Plug-ins override one of the three forms
 * (or their own `getCommand()`/`val command`); the others follow from it.
 */
interface CommandLineSource {
    val commandLine: CommandLine
        get() = commandLine()

    fun commandLine(): CommandLine = createCommandLine()

    fun createCommandLine(): CommandLine = commandLineOf(this)
}

package io.ralraro.async.internal.cli

import io.ralraro.enterprise.runtime.CommandLineSource

/** An async command the program's top-level commands run through its picocli command line. */
interface CliCommandSource : CommandLineSource {
    override fun createCommandLine(): picocli.CommandLine

    fun toCallable(arguments: List<String>): java.util.concurrent.Callable<Int> =
        java.util.concurrent.Callable { createCommandLine().execute(*arguments.toTypedArray()) }
}

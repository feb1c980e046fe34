package io.ralraro.graphql.compat.command

import io.ralraro.enterprise.runtime.CommandLineSource
import java.util.concurrent.Callable

/**
 * A GraphQL plug-in of a top-level command, run with the arguments of that command.
 */
interface ExportReference : CommandLineSource {
    /** Runs the plug-in's command; options it does not declare are let through. */
    fun asCallable(arguments: List<String>): Callable<Int> =
        Callable { commandLine().setUnmatchedArgumentsAllowed(true).execute(*arguments.toTypedArray()) }
}

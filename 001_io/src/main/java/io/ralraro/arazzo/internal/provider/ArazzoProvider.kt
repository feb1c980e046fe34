package io.ralraro.arazzo.internal.provider

import picocli.CommandLine
import java.util.concurrent.Callable

/**
 * What the Arazzo plug-ins share: the picocli command they run.
 */
interface ArazzoProvider {
    val command: CommandLine

    fun createCallable(arguments: List<String>): Callable<Int?> = Callable {
        command.setUnmatchedArgumentsAllowed(true).execute(*arguments.toTypedArray())
    }
}

package io.ralraro.grpc.backwardcompat

import io.ralraro.enterprise.runtime.CommandLineSource
import java.util.concurrent.Callable

/**
 * What the gRPC plug-ins of test, mock, validate and backward-compatibility-check share: the
 * picocli command they hand out, and a call of it on given arguments.
 */
interface GrpcCommandSupport : CommandLineSource {
    /** Runs the command on the arguments when called; options it does not declare are let through. */
    fun createCallable(arguments: List<String>): Callable<Int> =
        Callable { commandLine.setUnmatchedArgumentsAllowed(true).execute(*arguments.toTypedArray()) }
}

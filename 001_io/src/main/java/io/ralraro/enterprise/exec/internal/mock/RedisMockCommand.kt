/*
 * A picocli "redis" subcommand forwards every unmatched argument to a new RedisMockProvider and
 * returns the exit code from its callable.
 */
package io.ralraro.enterprise.exec.internal.mock

import io.ralraro.redis.stub.RedisMockProvider
import java.util.concurrent.Callable
import picocli.CommandLine

@CommandLine.Command(name = "redis", mixinStandardHelpOptions = true, description = ["Run Redis mock"])
class RedisMockCommand : Callable<Int> {
    @CommandLine.Unmatched
    var arguments: List<String> = mutableListOf()

    override fun call(): Int = RedisMockProvider().execute(arguments).call()
}

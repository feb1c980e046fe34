/*
 * Connects the Arazzo test command to the contract-test runtime. Each access to command builds a
 * fresh ArazzoTestCommand, execute runs it through picocli, and createRunner supplies a new
 * WorkflowTest.
 */
package io.ralraro.arazzo.internal.provider

import io.ralraro.arazzo.WorkflowTest
import io.ralraro.arazzo.internal.commands.ArazzoTestCommand
import io.ralraro.enterprise.runtime.ContractTestCommandSpec
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.test.RalraroContractTestRunner
import picocli.CommandLine

class ArazzoContractTestProvider : ArazzoProvider, ContractTestCommandSpec {
    override val command: CommandLine
        get() = CommandLine(ArazzoTestCommand())

    override fun execute(arguments: List<String>): ExitCode {
        val commandLine =
            command
                .setUnmatchedArgumentsAllowed(true)
        return ExitCode.fromCode(commandLine.execute(*arguments.toTypedArray()))
    }

    override fun createRunner(): RalraroContractTestRunner {
        return WorkflowTest()
    }
}

package io.ralraro.enterprise.runtime

import io.ralraro.core.utilities.ContractPathData
import io.ralraro.test.RalraroContractTestRunner

/**
 * A protocol plug-in of `test`: it accepts the specifications of its protocol, runs its contract
 * tests from arguments, and builds a JUnit runner of them.
 */
interface ContractTestCommandSpec : ContractPathSelector, CommandLineSource {
    override val commandLine get() = commandLine()

    override val commandName: String get() = protocolNameOf(this)

    override fun matches(data: ContractPathData, includeResolvedContracts: Boolean): Boolean = pluginServes(this, data)

    override fun filterPaths(paths: List<String>, filters: List<String>): List<String> =
        paths.filter { path -> filters.isEmpty() || filters.any { path.contains(it) } }

    fun acceptsSpecifications(contractPaths: List<ContractPathData>, useProvidedContractPaths: Boolean): Boolean =
        matchesAny(contractPaths, useProvidedContractPaths)

    fun withDefaultArguments(contracts: List<String>, others: List<String>): List<String> =
        pluginArguments(this, contracts, others)

    fun runCommand(arguments: List<String>): ExitCode = execute(arguments)

    fun execute(arguments: List<String>): ExitCode = run(arguments)

    /** Runs the plug-in's command; options it does not declare are let through. */
    fun run(arguments: List<String>): ExitCode =
        ExitCode.fromCode(commandLine.setUnmatchedArgumentsAllowed(true).execute(*arguments.toTypedArray()))

    fun runner(): RalraroContractTestRunner = createRunner()

    fun createRunner(): RalraroContractTestRunner = contractTestRunner()

    fun contractTestRunner(): RalraroContractTestRunner = createTestRunner()

    fun createTestRunner(): RalraroContractTestRunner = createContractTestRunner()

    fun createContractTestRunner(): RalraroContractTestRunner =
        throw UnsupportedOperationException("${javaClass.simpleName} does not create a JUnit runner")
}

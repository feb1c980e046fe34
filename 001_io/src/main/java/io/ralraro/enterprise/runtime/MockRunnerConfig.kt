package io.ralraro.enterprise.runtime

import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.stub.RalraroMockRunner
import java.util.concurrent.Callable

/**
 * A protocol plug-in of `mock` and `run-suite`: it accepts the specifications of its protocol and
 * builds the mock runner that serves them. Plug-ins override createMockRunner or createRunner.
 */
interface MockRunnerConfig : ContractPathSelector, CommandLineSource {
    override val commandLine get() = commandLine()

    override val commandName: String get() = protocolNameOf(this)

    override fun matches(data: ContractPathData, includeResolvedContracts: Boolean): Boolean = pluginServes(this, data)

    override fun filterPaths(paths: List<String>, filters: List<String>): List<String> =
        paths.filter { path -> filters.isEmpty() || filters.any { path.contains(it) } }

    /** Explicit paths must hold one of this protocol; otherwise the configured ones decide the same way. */
    fun areValidContractPaths(contractPaths: List<ContractPathData>, atleastOneContractFileSpecified: Boolean): Boolean =
        matchesAny(contractPaths, atleastOneContractFileSpecified)

    /** The contract paths of this protocol, followed by the other arguments. */
    fun mergeArguments(pluginArguments: List<String>, otherArguments: List<String>): List<String> =
        pluginArguments(this, pluginArguments, otherArguments)

    fun createMockRunner(configFilePath: String?, shutdownRegistrar: ShutdownRegistrar): RalraroMockRunner =
        createRunner(configFilePath, shutdownRegistrar)

    fun createRunner(configFilePath: String?, shutdownRegistrar: ShutdownRegistrar): RalraroMockRunner =
        throw UnsupportedOperationException("${javaClass.simpleName} does not create a mock runner")

    /** Runs the plug-in's command when called; options it does not declare are let through. */
    fun execute(arguments: List<String>): Callable<Int> =
        Callable { commandLine.setUnmatchedArgumentsAllowed(true).execute(*arguments.toTypedArray()) }

    /** A runner on the config in Configuration, with the program's shutdown registrar. */
    fun toRunner(): RalraroMockRunner = createMockRunner(null, RalraroLifecycle.shutdownRegistrar)
}

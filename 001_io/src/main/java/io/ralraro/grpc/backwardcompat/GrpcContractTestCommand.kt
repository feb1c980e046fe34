/*
 * Adapts the gRPC contract-test command and its runner to the enterprise runtime. The report
 * options must also be InsightsReportOptions, or the casts throw ClassCastException. Each read of
 * commandLine builds a new GrpcTestCommand.
 */
package io.ralraro.grpc.backwardcompat

import io.ralraro.enterprise.runtime.ContractTestCommandSpec
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.grpc.junit.GrpcTestSettings
import io.ralraro.grpc.junit.RalraroGrpcContractTestInternal
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.test.RalraroContractTestRunner
import picocli.CommandLine

class GrpcContractTestCommand(private val reportOptions: InsightsReportOptionsWithConfig) : ContractTestCommandSpec, GrpcCommandSupport {
    override val commandLine: CommandLine
        get() = CommandLine(GrpcTestCommand(reportOptions as InsightsReportOptions))

    override fun execute(arguments: List<String>): ExitCode {
        // Unknown arguments are allowed, so they do not fail parsing. The picocli exit code is
        // then mapped to ExitCode.
        val unmatchedArgumentsAllowed = commandLine.setUnmatchedArgumentsAllowed(true)
        val result = unmatchedArgumentsAllowed.execute(*arguments.toTypedArray())
        return ExitCode.LOOKUP.fromCode(result)
    }

    override fun createRunner(): RalraroContractTestRunner {
        // The report settings are placed in the shared staging holder before a new factory is
        // returned, and each call overwrites whatever was staged before.
        RalraroGrpcContractTestInternal.settingsStaging.set(GrpcTestSettings(insightsReportOptions = reportOptions as InsightsReportOptions))
        return GrpcContractTestFactory()
    }
}

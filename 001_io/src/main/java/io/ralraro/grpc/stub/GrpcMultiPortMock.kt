/*
 * Runs one gRPC stub per configured port, each serving the features and externalised examples
 * mapped to that port, and manages them as a group. The companion factory rejects an empty port
 * map, builds the mock and starts it. start initialises the lifecycle, validates the report
 * options, then creates and starts stubs in map order, appending each to the shared stubs list.
 * close shuts the stubs down in reverse order, writes a mock usage coverage report from them, and
 * then clears the list and deletes the spec files. If start fails, it calls close so that stubs
 * already running are released.
 */
package io.ralraro.grpc.stub

import io.ralraro.core.RalraroConfig
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.log.LogStrategy
import io.ralraro.core.log.logger
import io.ralraro.grpc.descriptor.ProtoDescriptors
import io.ralraro.grpc.feature.GrpcFeature
import io.ralraro.grpc.coverage2.CoverageReportWriter
import io.ralraro.grpc.coverage2.MockCoverageCollector
import io.ralraro.grpc.support.ConfigHelper
import io.ralraro.grpc.support.GrpcUtils
import io.ralraro.grpc.api.GrpcMockListener
import io.ralraro.grpc.example.ExternalisedExample
import io.ralraro.license.core.Executor
import io.ralraro.reporter.commands.InsightsReportOptions

import java.io.Closeable
import java.io.File

class GrpcMultiPortMock private constructor(
    private val ralraroConfig: RalraroConfig,
    private val listeners: List<GrpcMockListener>,
    private val insightsReportOptions: InsightsReportOptions,
    private val portToFeatureExamples: Map<Int, Map<GrpcFeature, List<ExternalisedExample>>>,
) : Closeable {
    /**
     * Shared by start, close, isReady and writeReport; start appends to it in port order, and
     * close reads it in reverse and then clears it.
     */
    private val stubs: MutableList<GrpcStub> = mutableListOf()
    /**
     * Volatile makes the writes from start and close visible to other threads that call isReady.
     */
    @Volatile private var started = false

    /**
     * Gives one pair per configured port in map key order, whether or not the mock has started.
     */
    val serverBinds: List<Pair<String, Int>>
        get() = portToFeatureExamples.keys.map { "localhost" to it }

    fun start() {
        // close sets started back to false, so this check passes again after a close.
        check(!started) { "gRPC mock has already been started" }

        try {
            RalraroLifecycle.initialize(Executor.PROGRAMMATIC, ralraroConfig)
            insightsReportOptions.validate()

            portToFeatureExamples.forEach { (port, featureExamples) ->
                val stub = createStub(port, featureExamples)
                // The stub is added before it starts, so a stub whose start throws is still shut
                // down by close.
                stubs.add(stub)

                // Each stub starts with info logging off; the summary is logged afterwards, once
                // every stub is running.
                runWithoutInfoLogs(logger) { stub.start() }
            }

            printStartupMessage()
            // Set only after every stub has started and the summary is printed; an exception
            // leaves it false.
            started = true
        } catch (e: Throwable) {
            try {
                close()
            } catch (closeException: Throwable) {
                // Errors from close are attached to the startup error as suppressed, and the
                // startup error is the one rethrown.
                e.addSuppressed(closeException)
            }
            throw e
        }
    }

    /**
     * Becomes false again after close, because close resets started and empties stubs.
     */
    fun isReady(): Boolean = started && stubs.size == portToFeatureExamples.size

    override fun close() {
        started = false
        var firstError: Throwable? = null

        fun record(e: Throwable) {
            // The first error stays primary and later ones are suppressed onto it; for example,
            // with two failed shutdowns and a failed report, the primary holds two suppressed
            // errors.
            firstError?.addSuppressed(e) ?: run { firstError = e }
        }

        try {
            stubs.asReversed().forEach { stub ->
                try {
                    stub.shutdown()
                } catch (e: Throwable) {
                    record(e)
                }
            }

            // No report is written when no stub was ever added, for example on a second close.
            if (stubs.isNotEmpty()) {
                try {
                    writeReport()
                } catch (e: Throwable) {
                    record(e)
                }
            }
        } finally {
            // Runs even if something escapes the per-step catches, so the list is still emptied
            // and the files still removed.
            stubs.clear()
            deleteSpecFiles()
        }

        firstError?.let { throw Exception("Failed to close gRPC mocks", it) }
    }

    private fun writeReport() {
        val coverageCollector = MockCoverageCollector(ralraroConfig)
        stubs.forEach { stub -> stub.addReportDataTo(coverageCollector) }

        CoverageReportWriter.writeMockUsageReport(
            ConfigHelper.grpcReportDir(ralraroConfig).resolve("stub"),
            coverageCollector.buildReport(),
            insightsReportOptions,
        )
    }

    private fun printStartupMessage() {
        GrpcUtils.logMessage(GrpcUtils.getLineSeparator())
        GrpcUtils.logMessage(buildServerSummary())
    }

    private fun buildServerSummary(): String {
        return buildString {
            appendLine("gRPC mock server is running on the following URLs:")

            // Ports are listed in ascending order, so 9001 and 8080 print as 8080 first; blank
            // lines separate the blocks, and trimEnd drops the final newline.
            val sorted = portToFeatureExamples.toSortedMap()
            sorted.entries.forEachIndexed { index, (port, featureExamples) ->
                appendLine("- grpc://0.0.0.0:$port serving RPCs from specs:")

                // Features that share a spec file are listed once, numbered from 1.
                featureExamples.keys
                    .map { feature -> feature.specification.specFile.path }
                    .distinct()
                    .sorted()
                    .forEachIndexed { specIndex, specPath ->
                        appendLine("\t${specIndex + 1}. $specPath")
                    }

                if (index < sorted.size - 1) appendLine()
            }
        }.trimEnd()
    }

    private fun createStub(
        port: Int,
        featureExamples: Map<GrpcFeature, List<ExternalisedExample>>,
    ): GrpcStub {
        val features = featureExamples.map { (feature, examples) ->
            feature.withExternalisedExamples(examples)
        }
        // associate keeps the last entry when two features load equal descriptor sets.
        val specPathsByDescriptor = features.associate { feature ->
            val specPath = feature.specification.specPath
            ProtoDescriptors.loadDescriptorSet(specPath) to specPath
        }

        return GrpcStub(port, features, specPathsByDescriptor, ralraroConfig, insightsReportOptions, listeners)
    }

    private fun deleteSpecFiles() {
        // Each spec path is deleted only once, even when several ports use it.
        portToFeatureExamples.values
            .flatMap { it.keys }
            .distinctBy { it.specification.specPath }
            .forEach { feature ->
                val file = File(feature.specification.specPath)
                file.delete()
                // The parent directory is removed only when it has the ralraro-grpc- prefix.
                // File.delete leaves a directory that is not empty.
                file.parentFile
                    ?.takeIf { it.name.startsWith("ralraro-grpc-") }
                    ?.delete()
            }
    }

    private fun runWithoutInfoLogs(logStrategy: LogStrategy, block: () -> Unit) {
        val infoLoggingEnabled = logStrategy.infoLoggingEnabled
        try {
            logStrategy.disableInfoLogging()
            block()
        } finally {
            // Info logging is turned back on only if it was on before, so a strategy that began
            // disabled stays disabled.
            if (infoLoggingEnabled) logStrategy.enableInfoLogging()
        }
    }

    companion object {
        fun startInMemory(
            listeners: List<GrpcMockListener> = emptyList(),
            ralraroConfig: RalraroConfig = ConfigHelper.loadConfig(),
            portToFeatureExamples: Map<Int, Map<GrpcFeature, List<ExternalisedExample>>>,
            insightsReportOptions: InsightsReportOptions = InsightsReportOptions.sniff(),
        ): GrpcMultiPortMock {
            // Checked before any lifecycle initialisation or stub creation happens.
            require(portToFeatureExamples.isNotEmpty()) { "At least one gRPC mock port is required" }

            return GrpcMultiPortMock(ralraroConfig, listeners, insightsReportOptions, portToFeatureExamples).apply {
                start()
            }
        }
    }
}

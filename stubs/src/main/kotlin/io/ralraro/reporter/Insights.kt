// Stand-in for the missing shared library: io.ralraro.reporter (RawReportType, ReportConfig, ReportTracker,
// InsightsReadiness, InsightsReportPublisher, RawReportSendResult), written from their callers. The outside
// insights server is replaced by InsightsServerStandIn, which only records what it is sent.
package io.ralraro.reporter

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.license.core.LicenseException
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseV3
import io.ralraro.reporter.commands.InsightsReportOptions
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

enum class RawReportType {
    TEST,
    MOCK,
    LINTER,
    BCC,
    SPEC_METADATA_REPORT
}

/** Report settings sent with a report: the config file the run used. */
data class ReportConfig(val configPath: String? = null)

enum class InsightsReadiness {
    READY,
    NOT_READY,
    UNAVAILABLE
}

sealed class RawReportSendResult {
    data object Sent : RawReportSendResult()
    data object TransportFailure : RawReportSendResult()
    data class HttpFailure(val statusCode: Int, val retryAfter: Int? = null, val body: String? = null) : RawReportSendResult()
}

/** What the insights server would receive: one entry per report sent. */
data class InsightsSubmission(
    val runId: String,
    val type: RawReportType,
    val report: JsonNode,
    val repoId: String?,
    val repoName: String?,
    val repoUrl: String?,
    val branchName: String?,
    val buildId: String?,
    val runAttempt: String?,
    val ci: Boolean,
    val metadata: Map<String, String>,
    val configPath: String?
)

/** Plain stand-in for the outside insights server: it keeps what it is sent and answers "accepted". */
object InsightsServerStandIn {
    val received: MutableList<InsightsSubmission> = CopyOnWriteArrayList()

    @Volatile
    var readiness: InsightsReadiness = InsightsReadiness.READY

    fun accept(submission: InsightsSubmission): RawReportSendResult {
        received.add(submission)
        return RawReportSendResult.Sent
    }

    fun clear() = received.clear()
}

object InsightsReportPublisher {
    private val mapper = ObjectMapper().registerKotlinModule()

    @Suppress("UNUSED_PARAMETER")
    fun checkReadiness(license: LicenseV3): InsightsReadiness = InsightsServerStandIn.readiness

    @Suppress("UNUSED_PARAMETER")
    fun sendRawReport(
        report: JsonNode,
        type: RawReportType,
        license: LicenseV3,
        options: InsightsReportOptions,
        config: ReportConfig,
        runId: String
    ): RawReportSendResult = try {
        InsightsServerStandIn.accept(
            InsightsSubmission(
                runId = runId,
                type = type,
                report = report,
                repoId = options.repoId,
                repoName = options.repoName,
                repoUrl = options.repoUrl,
                branchName = options.branchName,
                buildId = options.buildId,
                runAttempt = options.runAttempt,
                ci = options.ci,
                metadata = options.metadata.toMap(),
                configPath = config.configPath
            )
        )
    } catch (e: Exception) {
        RawReportSendResult.TransportFailure
    }

    internal fun toTree(report: Any): JsonNode = report as? JsonNode ?: mapper.valueToTree(report)
}

/** Sends the reports of a run to insights when the run is licensed for it; otherwise it only notes why not. */
class ReportTracker {
    val sent: MutableList<RawReportSendResult> = CopyOnWriteArrayList()
    val skipped: MutableList<String> = CopyOnWriteArrayList()

    /** Sends [reports] (one tree for all) of [type]; needs a licence, which the stand-in never has. */
    fun send(reports: Any, type: RawReportType, options: InsightsReportOptions, config: ReportConfig): RawReportSendResult? {
        val license = try {
            LicenseResolver.license()
        } catch (e: LicenseException) {
            skipped.add("${type.name}: ${e.message}")
            return null
        }
        val tree = when (reports) {
            is Array<*> -> InsightsReportPublisher.toTree(reports.toList())
            else -> InsightsReportPublisher.toTree(reports)
        }
        return InsightsReportPublisher.sendRawReport(tree, type, license, options, config, UUID.randomUUID().toString()).also { sent.add(it) }
    }

    companion object {
        val instance: ReportTracker = ReportTracker()
    }
}

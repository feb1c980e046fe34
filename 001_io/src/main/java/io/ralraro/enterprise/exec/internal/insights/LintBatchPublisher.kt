/*
 * Turns a finished lint batch into one insights submission and sends it, returning a delivery
 * outcome. buildBatch matches each SARIF report to its request specification by position and
 * checks that the counts, ids and linter versions agree. It then packs the reports into a JSON
 * array, together with the resolved profiles and the repository, CI and run metadata. send passes
 * that submission to reportSender as a LINTER report and maps the send result to a delivery
 * outcome. checkReadiness only delegates to InsightsReportPublisher.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.enterprise.exec.linter.dto.LintBatchHttpRequest
import io.ralraro.enterprise.exec.linter.dto.LintBatchHttpResponse
import io.ralraro.enterprise.exec.linter.dto.LintBatchSpecificationRequest
import io.ralraro.license.core.LicenseV3
import io.ralraro.reporter.InsightsReadiness
import io.ralraro.reporter.InsightsReportPublisher
import io.ralraro.reporter.RawReportSendResult
import io.ralraro.reporter.RawReportType
import io.ralraro.reporter.ReportConfig
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.dto.LintServerRalraroMetadata
import io.ralraro.reporter.dto.LinterSpecificationMetadata

/**
 * reportSender is a constructor parameter, so another function can replace the default call to
 * InsightsReportPublisher.sendRawReport.
 */
internal class LintBatchPublisher(
    private val reportSender: (JsonNode, RawReportType, LicenseV3, InsightsReportOptions, ReportConfig, String) -> RawReportSendResult =
        { node, reportType, license, options, config, runId ->
            InsightsReportPublisher.sendRawReport(node, reportType, license, options, config, runId)
        },
) {
    fun checkReadiness(license: LicenseV3): InsightsReadiness {
        return InsightsReportPublisher.checkReadiness(license)
    }

    fun buildBatch(
        request: LintBatchHttpRequest,
        response: LintBatchHttpResponse,
        cachedConfig: CachedLinterConfig,
        runId: String,
    ): InsightsReportSubmission {
        val specifications = request.repository.specifications
        // A count mismatch, such as three specifications but two reports, throws
        // IllegalStateException before any profile resolution or mapping.
        check(response.reports.size == specifications.size) {
            "A completed batch must contain one report per specification."
        }
        // Profiles are requested in specification order and later read by the same index as each
        // specification.
        val profiles = cachedConfig.config.resolveProfiles(specifications.map(LintBatchSpecificationRequest::profile))
        // Each report must carry the id of the specification at the same index, because every
        // later pairing relies on position alone.
        val reports = response.reports.mapIndexed { index, report ->
            check(report.specId == specifications[index].id) { "Batch reports must remain in request order." }
            report.sarifReport
        }
        // Every report must name one shared version. Reports showing 1.2 and 1.3 give two distinct
        // values and fail the check. A report with a blank version already throws inside
        // toolVersion.
        val versions = reports.map(LintReportMapper::toolVersion).distinct()
        check(versions.size == 1) { "All reports in a batch must use the same linter version." }
        check(versions.single() == response.linterVersion) { "Batch linter version must match its SARIF reports." }
        val specificationSubmissions = specifications.mapIndexed { index, specification -> InsightsSpecificationSubmission(specification.id, specification.path, profiles[index]) }
        // The run id becomes the request id of the submission and also goes into the embedded
        // server metadata.
        val ralraro = LintServerRalraroMetadata(runId, response.config.commitSha, response.config.repoUrl, response.linterVersion, specificationSubmissions.map { LinterSpecificationMetadata(it.specId, it.specPath, it.profile) })
        // The report array is filled in request order, matching specificationSubmissions and specMetadata.
        return InsightsReportSubmission(
            requestId = runId,
            report = mapper.createArrayNode().apply { reports.forEach { add(it) } },
            specifications = specificationSubmissions,
            repoId = request.repository.id,
            repoName = request.repository.name,
            repoUrl = RepositoryUrls.stripCredentials(request.repository.url),
            branchName = request.repository.branch,
            buildId = request.ci?.buildId,
            runAttempt = request.ci?.runAttempt,
            metadata = request.ci?.metadata.orEmpty(),
            configPath = response.config.configPath,
            ralraroMetadata = ralraro,
        )
    }

    fun send(
        context: InsightsReportSubmission,
        license: LicenseV3,
    ): DeliveryOutcome {
        // The submission's config path becomes the ReportConfig, and its request id is passed as
        // the run id.
        return when (
            val result = reportSender(
                context.report,
                RawReportType.LINTER,
                license,
                context.toReportOptions(),
                ReportConfig(context.configPath),
                context.requestId,
            )
        ) {
            RawReportSendResult.Sent -> DeliveryOutcome.Delivered
            // A transport failure has no HTTP status, so the retryable outcome is built with its
            // defaults.
            RawReportSendResult.TransportFailure -> DeliveryOutcome.RetryableFailure()
            is RawReportSendResult.HttpFailure -> LintReportMapper.toHttpError(result)
        }
    }

    private companion object {
        /**
         * One mapper is shared by all instances and is used here only to create the report array.
         */
        val mapper = ObjectMapper()
    }
}

/*
 * Runs a lint batch end to end: it validates every specification's downloadUrl against the allowed
 * hosts, resolves one lint profile per specification, then fetches and lints the specifications
 * one by one in order, and builds the batch response. Errors surface as LintServerException with
 * an error code and request field path, or are rethrown unchanged; the first failing specification
 * stops the batch. With a requestId, each stage emits a debug event with its outcome.
 * lintBatchWithUris can take URIs resolved earlier, but relies on them being index-aligned with
 * the specifications.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.enterprise.exec.linter.codes.LintServerErrorCode
import io.ralraro.enterprise.exec.linter.dto.LintBatchHttpResponse
import io.ralraro.enterprise.exec.linter.dto.LintConfigProvenanceHttpResponse
import io.ralraro.linter.api.Config
import io.ralraro.linter.api.LintOutcome
import io.ralraro.linter.api.LintRequest
import io.ralraro.linter.api.RalraroLinter
import java.net.URI
import java.util.concurrent.CancellationException

/**
 * The same code-point limit feeds the default fetcher, the post-fetch size check and the linter;
 * the default fetcher can read sizeLimit because Kotlin evaluates default parameters in
 * declaration order.
 */
internal class LintBatchService(
    private val sizeLimit: Int = 5_242_880,
    private val specFetcher: (URI) -> String = SpecFetcher(maxCodePoints = sizeLimit)::fetch,
) {
    /**
     * URIs are resolved before anything else, so a bad URL fails before profile resolution or any
     * fetch.
     */
    fun lintBatch(
        specs: List<LintBatchSpecification>,
        config: Config,
        allowedHosts: List<String>,
        provenance: LintConfigProvenanceHttpResponse,
        requestId: String? = null,
    ): LintBatchHttpResponse = lintBatchWithUris(
        specs = specs,
        uris = resolveDownloadUris(specs, allowedHosts),
        config = config,
        provenance = provenance,
        requestId = requestId,
    )

    /**
     * Validates URLs in order, so the first invalid one throws with its own index in the field
     * path.
     */
    fun resolveDownloadUris(
        specs: List<LintBatchSpecification>,
        allowedHosts: List<String>,
    ): List<URI> {
        if (specs.isEmpty())
            throw LintServerException(
                LintServerErrorCode.INVALID_REQUEST,
                "repository.specifications",
                "A lint batch requires at least one specification.",
            )

        return specs.mapIndexed { index, spec -> validateDownloadUrl(spec, index, allowedHosts) }
    }

    fun lintBatchWithUris(
        specs: List<LintBatchSpecification>,
        uris: List<URI>,
        config: Config,
        provenance: LintConfigProvenanceHttpResponse,
        requestId: String? = null,
    ): LintBatchHttpResponse {
        // uris[index] below assumes this alignment; a mismatch throws IllegalStateException.
        check(specs.size == uris.size) {
            "Each specification must have one validated download URL."
        }

        // Profiles for the whole batch are resolved before any fetch, so an unknown profile fails
        // without network traffic.
        val resolvedProfiles = resolveProfiles(specs, config, requestId)
        // Specifications run sequentially; an exception from one abandons all later ones.
        val results =
            specs.mapIndexed { index, spec ->
                lintSpecification(spec, uris[index], resolvedProfiles[index], config, index, requestId)
            }
        // A response-building failure is logged and rethrown unchanged.
        return try {
            LintBatchResponseBuilder
                .buildResponse(
                    requested = specs.map { spec ->
                        RequestedSpecification(
                            id = spec.id,
                            path = spec.path,
                        )
                    },
                    results = results,
                    provenance = provenance,
                ).also { recordStage(requestId, "response_preparation", "success") }
        } catch (failure: Exception) {
            recordStage(requestId, "response_preparation", "failure")
            throw failure
        }
    }

    private fun validateDownloadUrl(
        spec: LintBatchSpecification,
        index: Int,
        allowedHosts: List<String>,
    ): URI {
        val field = "repository.specifications[$index].downloadUrl"
        val rawDownloadUrl = spec.downloadUrl
            ?: throw LintServerException(
                LintServerErrorCode.INVALID_REQUEST,
                field,
                "A downloadUrl is required for each specification.",
            )

        // A malformed string makes the constructor throw; mapping that to null reports it as
        // INVALID_REQUEST like any other bad URL.
        val downloadUri = runCatching { URI(rawDownloadUrl) }.getOrNull()
        if (downloadUri == null || !downloadUri.isHttpUrl || downloadUri.host.isNullOrBlank()) {
            throw LintServerException(
                LintServerErrorCode.INVALID_REQUEST,
                field,
                "The downloadUrl must be an absolute HTTP or HTTPS URL.",
            )
        }
        // The allow-list check runs only after the URL is known to be absolute HTTP(S), and it
        // receives the raw string rather than the parsed URI.
        if (!isHostAllowed(rawDownloadUrl, allowedHosts)) {
            throw LintServerException(
                LintServerErrorCode.SPEC_URL_NOT_ALLOWED,
                field,
                "The downloadUrl host is not allowed.",
            )
        }
        return downloadUri
    }

    private fun resolveProfiles(
        specs: List<LintBatchSpecification>,
        config: Config,
        requestId: String?,
    ): List<String> =
        try {
            // The returned list is indexed by specification position in lintBatchWithUris; null
            // profiles are passed through for the config to resolve.
            config
                .resolveProfiles(specs.map { it.profile })
                .also { recordStage(requestId, "profile_resolution", "success") }
        } catch (failure: IllegalArgumentException) {
            // Point at the first specification naming a profile the config does not know
            val failedIndex = specs.indexOfFirst { it.profile != null && !config.hasProfile(it.profile) }
            // If no specification names an unknown profile, the error points at the generic
            // profile field instead.
            val fieldPath =
                if (failedIndex >= 0) {
                    "repository.specifications[$failedIndex].profile"
                } else {
                    "repository.specifications[].profile"
                }

            recordStage(requestId, "profile_resolution", "failure")
            // Uses the config's own message when it has one.
            throw LintServerException(
                LintServerErrorCode.UNKNOWN_PROFILE,
                fieldPath,
                failure.message ?: "A requested lint profile is not available.",
            )
        } catch (failure: Exception) {
            // Other failures are logged and rethrown unchanged, not mapped to an error code.
            recordStage(requestId, "profile_resolution", "failure")
            throw failure
        }

    private fun lintSpecification(
        spec: LintBatchSpecification,
        uri: URI,
        profile: String,
        config: Config,
        index: Int,
        requestId: String?,
    ): LintedSpecificationResult {
        // Tracks the current stage so the catch block logs the failure under the right one; it
        // becomes "lint" only after the fetch and size check pass.
        var stage = "spec_fetch"
        return try {
            val content =
                specFetcher(uri).also {
                    // Logged before the size check, so an oversized specification records
                    // spec_fetch success followed by spec_fetch failure.
                    recordSpecStage(requestId, spec, stage, "success")
                    // Counts code points, not UTF-16 chars: text of n emoji has length 2n but
                    // counts as n.
                    if (it.codePointCount(0, it.length) > sizeLimit) {
                        throw LintServerException(
                            LintServerErrorCode.SPEC_TOO_LARGE,
                            "repository.specifications[$index].downloadUrl",
                            "The fetched specification exceeds the limit of $sizeLimit Unicode code points.",
                        )
                    }
                }
            val request = LintRequest(content, spec.path, profile)
            stage = "lint"
            // The linter receives the limit too, applying its own size bound on the content.
            when (val outcome = RalraroLinter.lintForServer(request, config, maxSpecSizeCodePoints = sizeLimit)) {
                // The linter's invalid and unsupported verdicts become client-facing errors that
                // point at the download URL.
                LintOutcome.InvalidSpecification ->
                    throw LintServerException(
                        LintServerErrorCode.INVALID_SPECIFICATION,
                        "repository.specifications[$index].downloadUrl",
                        "Fetched specification is invalid.",
                    )

                LintOutcome.UnsupportedSpecification ->
                    throw LintServerException(
                        LintServerErrorCode.UNSUPPORTED_SPECIFICATION,
                        "repository.specifications[$index].downloadUrl",
                        "Fetched specification format or version is unsupported.",
                    )

                is LintOutcome.Report ->
                    outcome.result
                        .also { recordSpecStage(requestId, spec, stage, "success") }
                        .let { result ->
                            LintedSpecificationResult(
                                outcome = RalraroLinter.summarizeLintResult(result),
                                sarifJson = RalraroLinter.sarifReport(request, result),
                            )
                        }
            }
        } catch (cancellation: CancellationException) {
            // Cancellation propagates without a failure record.
            throw cancellation
        } catch (failure: Exception) {
            // For example, a fetch exception logs spec_fetch failure, while a SARIF generation
            // error logs lint failure.
            recordSpecStage(requestId, spec, stage, "failure")
            throw failure
        }
    }

    /**
     * A null scheme compares as unequal, so it yields false rather than throwing.
     */
    private val URI.isHttpUrl: Boolean
        get() = scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)

    private fun recordStage(
        requestId: String?,
        stage: String,
        outcome: String,
    ) {
        // Without a requestId, no stage events are logged.
        requestId ?: return
        EventLog.logDebug(
            "http",
            "request.stage_completed",
            mapOf(
                "requestId" to requestId,
                "stage" to stage,
                "outcome" to outcome,
            ),
        )
    }

    /**
     * Same event as recordStage, with the specification id added.
     */
    private fun recordSpecStage(
        requestId: String?,
        spec: LintBatchSpecification,
        stage: String,
        outcome: String,
    ) {
        requestId ?: return
        EventLog.logDebug(
            "http",
            "request.stage_completed",
            mapOf(
                "requestId" to requestId,
                "specId" to spec.id,
                "stage" to stage,
                "outcome" to outcome,
            ),
        )
    }
}

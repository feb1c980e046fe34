/*
 * Handles POST requests to the lint reports route, taking each one through a fixed sequence:
 * request id, authorization, Content-Type and Accept checks, body parsing and field validation,
 * config URL allowlisting, download URI resolution, license and readiness checks, config loading,
 * linting, batch building and submission to the Insights publisher. Every rejection sends one JSON
 * error through respondError and ends the handler, so later stages run only after earlier ones
 * pass. A start timestamp stored in the call attributes at entry is read by every log call to
 * report elapsed time. Config loading, linting and publisher submission run on Dispatchers.IO.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.databind.ObjectMapper
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.acceptItems
import io.ktor.server.request.contentType
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.util.AttributeKey
import io.ralraro.enterprise.exec.linter.codes.LintServerErrorCode
import io.ralraro.enterprise.exec.linter.dto.ApiErrorDetail
import io.ralraro.enterprise.exec.linter.dto.ApiErrorResponse
import io.ralraro.enterprise.exec.linter.dto.LintBatchHttpRequest
import io.ralraro.enterprise.exec.linter.dto.LintBatchHttpResponse
import io.ralraro.enterprise.exec.linter.dto.LintBatchSpecificationRequest
import io.ralraro.enterprise.exec.linter.dto.LintConfigProvenanceHttpResponse
import io.ralraro.license.core.LicenseException
import io.ralraro.license.core.LicenseV3
import io.ralraro.linter.api.Config
import io.ralraro.linter.internal.gitconfig.AccessTokenRejectedException
import io.ralraro.linter.internal.gitconfig.ConfigException
import java.io.IOException
import java.net.URI
import java.net.http.HttpTimeoutException
import java.time.Clock
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.reflect.typeOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shared by respondJson to serialize both success and error bodies, so responses do not depend on
 * the server's content negotiation setup.
 */
private val objectMapper = ObjectMapper()
/**
 * Requires the canonical 8-4-4-4-12 hex layout before UUID.fromString runs, because fromString on
 * its own accepts some shorter groups.
 */
private val uuidPattern = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
/**
 * Written once per request at route entry and read by buildRequestLogFields to compute durationMs;
 * if the attribute is absent, durationMs is left out of the log fields.
 */
private val startedAtKey = AttributeKey<Long>("lintServerRequestStartedAtNanos")
/**
 * Used both as the route path and as the "route" field in every log entry.
 */
private const val reportsPath = "/skeptic/lint/reports"

/**
 * The clock drives the license expiry checks; tests can pass a fixed clock in place of the system
 * UTC default.
 */
internal fun Route.registerLintReportRoute(
    authSettings: JwtStartupSettings?,
    refresher: RepoConfigRefresher,
    allowedConfigUris: List<URI>,
    allowedDownloadHosts: List<String>,
    license: LicenseV3,
    lintService: LintBatchService,
    publisher: InsightsPublisher,
    server: ServerInstance,
    clock: Clock = Clock.systemUTC()
) {
    post(reportsPath) {
        // Recorded before any work so that logged durations include authorization and validation
        // time.
        call.attributes.put(startedAtKey, System.nanoTime())
        call.handleLintReportRequest(
            authSettings = authSettings,
            refresher = refresher,
            allowedConfigUris = allowedConfigUris,
            allowedDownloadHosts = allowedDownloadHosts,
            license = license,
            lintService = lintService,
            publisher = publisher,
            server = server,
            clock = clock
        )
    }
}

private suspend fun ApplicationCall.handleLintReportRequest(
    authSettings: JwtStartupSettings?,
    refresher: RepoConfigRefresher,
    allowedConfigUris: List<URI>,
    allowedDownloadHosts: List<String>,
    license: LicenseV3,
    lintService: LintBatchService,
    publisher: InsightsPublisher,
    server: ServerInstance,
    clock: Clock
) {
    // resolveRequestId generates a UUID when the header is absent and returns null when it is
    // malformed. In the malformed case a fresh id is made only so the 400 response and its log
    // entries still carry an id.
    val requestId = resolveRequestId()
        ?: run {
            val generatedRequestId = UUID.randomUUID().toString()
            respondError(
                status = HttpStatusCode.BadRequest,
                code = LintServerErrorCode.INVALID_REQUEST,
                message = "X-Request-Id must be a valid UUID.",
                requestId = generatedRequestId,
                field = "X-Request-Id",
                detailMessage = "Supply a UUID or omit the header."
            )
            return
        }
    // A null result means authorization passed; otherwise its status, code and message are relayed
    // unchanged.
    val authFailure = authorize(authSettings)
    if (authFailure != null) {
        logStageCompleted(requestId, "authorization", "failure")
        respondError(authFailure.status, authFailure.code, authFailure.message, requestId)
        return
    }
    logStageCompleted(requestId, "authorization", "success")
    // Parameters are dropped so "application/json; charset=utf-8" passes. A header that fails to
    // parse becomes null and gets the same 415 as a missing or non-JSON type.
    val requestContentType = runCatching { request.contentType().withoutParameters() }.getOrNull()
    if (requestContentType != ContentType.Application.Json) {
        logStageCompleted(requestId, "validation", "failure")
        respondError(
            HttpStatusCode.UnsupportedMediaType,
            LintServerErrorCode.UNSUPPORTED_MEDIA_TYPE,
            "The request Content-Type must be application/json.",
            requestId
        )
        return
    }
    if (!acceptsJson()) {
        logStageCompleted(requestId, "validation", "failure")
        respondError(
            HttpStatusCode.NotAcceptable,
            LintServerErrorCode.NOT_ACCEPTABLE,
            "The requested response media type is not supported.",
            requestId
        )
        return
    }
    val lintRequest = try {
        // A JSON null body is turned into an exception so it takes the same 400 path as a body
        // that cannot be parsed.
        receiveNullable<LintBatchHttpRequest>() ?: throw CannotTransformContentToTypeException(typeOf<LintBatchHttpRequest>())
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of sending a 400 for a request
        // that was aborted.
        throw exception
    } catch (exception: Exception) {
        logStageCompleted(requestId, "validation", "failure")
        respondError(
            HttpStatusCode.BadRequest,
            LintServerErrorCode.INVALID_REQUEST,
            "Request body is invalid.",
            requestId,
            cause = exception
        )
        return
    }
    // Only the first failing rule is reported; its code selects the status in
    // respondValidationFailure, which is 400 for INVALID_REQUEST.
    validateRequest(lintRequest)?.let {
        logStageCompleted(requestId, "validation", "failure")
        respondValidationFailure(it, requestId)
        return
    }
    logStageCompleted(requestId, "validation", "success", extra = mapOf("reportCount" to lintRequest.repository.specifications.size))
    val specifications = lintRequest.repository.specifications.map { LintBatchSpecification(it.id, it.path, it.downloadUrl, it.profile) }
    val configUrl = lintRequest.config.git.url
    // The syntax check comes before the allowlist so a malformed URL gets a 400 with a field
    // detail, not a 403.
    if (!isValidHttpUrl(configUrl)) {
        respondError(
            HttpStatusCode.BadRequest,
            LintServerErrorCode.INVALID_REQUEST,
            "${"config.git.url"} must be an absolute HTTP(S) URL.",
            requestId,
            field = "config.git.url",
            detailMessage = "A valid HTTP(S) configuration repository URL is required."
        )
        return
    }
    if (!isUriAllowed(configUrl, allowedConfigUris)) {
        respondError(HttpStatusCode.Forbidden, LintServerErrorCode.CONFIG_URL_NOT_ALLOWED, "Configuration repository URL is not allowed.", requestId)
        return
    }
    val downloadUris = try {
        // A LintServerException thrown here is mapped by its code, so SPEC_URL_NOT_ALLOWED becomes
        // 403.
        lintService.resolveDownloadUris(specifications, allowedDownloadHosts)
    } catch (exception: LintServerException) {
        respondValidationFailure(exception, requestId)
        return
    }
    // EXPIRING is rejected as well as invalid states; both get 402 and differ only in message.
    val licenseState = StatusReports.licenseStateOf(license, clock)
    if (licenseState != ExpiryStatus.VALID) {
        respondLicenseDenied(requestId, expiring = licenseState == ExpiryStatus.EXPIRING)
        return
    }
    // A cheap shutdown check before the config load; the full readiness check, which needs a
    // publisher snapshot, runs after it.
    if (server.isShuttingDown()) {
        respondServerNotReady(requestId)
        return
    }
    // A null result means loadLintConfig has already sent the error response.
    val cachedConfig = loadLintConfig(refresher, configUrl, lintRequest.config.git.branch, requestId) ?: return
    logConfigLoadEvent(requestId, configUrl, "success")
    // Checked again because config loading can take long enough for the license to cross into
    // EXPIRING or expired.
    val licenseStateAfterConfig = StatusReports.licenseStateOf(license, clock)
    if (licenseStateAfterConfig != ExpiryStatus.VALID) {
        respondLicenseDenied(requestId, expiring = licenseStateAfterConfig == ExpiryStatus.EXPIRING)
        return
    }
    if (!StatusReports.isReady(server, publisher.snapshot())) {
        respondServerNotReady(requestId)
        return
    }
    // Credentials are stripped from the URL so tokens embedded in it are never echoed back to the
    // client.
    val configResponse = LintConfigProvenanceHttpResponse(
        commitSha = cachedConfig.commitSha,
        repoUrl = RepositoryUrls.stripCredentials(configUrl),
        branch = cachedConfig.branch,
        configPath = cachedConfig.configPath
    )
    val lintResponse = executeLint(lintService, specifications, downloadUris, cachedConfig.config, configResponse, requestId) ?: return
    // Cancellation is rethrown; any other failure while building the batch becomes a 500 before
    // anything is submitted.
    val batch = try { LintBatchPublisher().buildBatch(lintRequest, lintResponse, cachedConfig, requestId) } catch (exception: CancellationException) { throw exception } catch (exception: Exception) {
        logStageCompleted(requestId, "report_preparation", "failure")
        respondError(HttpStatusCode.InternalServerError, LintServerErrorCode.INTERNAL_ERROR, "Lint report preparation failed.", requestId, cause = exception)
        return
    }
    logStageCompleted(requestId, "report_preparation", "success")
    // The lint result is returned to the client only if the publisher accepts the batch. Any other
    // admission status becomes a 503, even though linting succeeded.
    val admission = withContext(Dispatchers.IO) { publisher.submit(batch) }
    if (admission == AdmissionStatus.ACCEPTED) {
        EventLog.logInfo("http", "request.completed", buildRequestLogFields(requestId, "success") + mapOf("status" to HttpStatusCode.OK.value, "reportCount" to lintResponse.reports.size))
        respondJson(HttpStatusCode.OK, lintResponse, requestId)
        return
    }
    respondError(
        HttpStatusCode.ServiceUnavailable,
        LintServerErrorCode.SERVICE_UNAVAILABLE,
        "The server cannot accept reports for Insights publishing right now.",
        requestId
    )
}

/**
 * Maps config loading failures to responses: a rejected token is 422 INVALID_CONFIG_TOKEN,
 * ConfigException or IOException is 503 CONFIG_UNAVAILABLE, IllegalArgumentException is 422
 * CONFIG_INVALID and anything else is 500. Each failure is logged as a config_load failure, a
 * response is sent and null is returned. Catch clauses match top to bottom, so a more specific
 * clause must stay above any broader clause whose type it extends.
 */
private suspend fun ApplicationCall.loadLintConfig(
    refresher: RepoConfigRefresher,
    configUrl: String,
    branch: String?,
    requestId: String
): CachedLinterConfig? {
    return try {
        withContext(Dispatchers.IO) { refresher.loadConfig(configUrl, branch, null) }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: AccessTokenRejectedException) {
        logConfigLoadEvent(requestId, configUrl, "failure")
        respondError(
            HttpStatusCode.UnprocessableEntity,
            LintServerErrorCode.INVALID_CONFIG_TOKEN,
            "The configuration repository access token was rejected or has expired.",
            requestId
        )
        null
    } catch (exception: ConfigException) {
        logConfigLoadEvent(requestId, configUrl, "failure")
        respondConfigUnavailable(requestId, exception)
        null
    } catch (exception: IOException) {
        logConfigLoadEvent(requestId, configUrl, "failure")
        respondConfigUnavailable(requestId, exception)
        null
    } catch (exception: IllegalArgumentException) {
        logConfigLoadEvent(requestId, configUrl, "failure")
        respondError(
            HttpStatusCode.UnprocessableEntity,
            LintServerErrorCode.CONFIG_INVALID,
            "Configuration is invalid.",
            requestId,
            cause = exception
        )
        null
    } catch (exception: Exception) {
        logConfigLoadEvent(requestId, configUrl, "failure")
        respondError(
            HttpStatusCode.InternalServerError,
            LintServerErrorCode.INTERNAL_ERROR,
            "Configuration loading failed.",
            requestId,
            cause = exception
        )
        null
    }
}

/**
 * Runs the batch lint on the IO dispatcher and turns each known failure into a response, returning
 * null after responding. LintServerRequestException carries its own status, code and Retry-After
 * value. A timeout becomes 504 SPEC_FETCH_TIMEOUT, and a license failure raised during linting
 * becomes 402.
 */
private suspend fun ApplicationCall.executeLint(
    lintService: LintBatchService,
    specifications: List<LintBatchSpecification>,
    downloadUris: List<URI>,
    config: Config,
    configResponse: LintConfigProvenanceHttpResponse,
    requestId: String
): LintBatchHttpResponse? {
    return try {
        withContext(Dispatchers.IO) {
            lintService.lintBatchWithUris(
                specs = specifications,
                uris = downloadUris,
                config = config,
                provenance = configResponse,
                requestId = requestId
            )
        }
    } catch (exception: LintServerException) {
        respondValidationFailure(exception, requestId)
        null
    } catch (exception: LintServerRequestException) {
        respondError(exception.statusCode, exception.errorCode, exception.message, requestId, retryAfter = exception.retryAfter, cause = exception)
        null
    } catch (exception: HttpTimeoutException) {
        respondError(HttpStatusCode.GatewayTimeout, LintServerErrorCode.SPEC_FETCH_TIMEOUT, "Specification fetch timed out.", requestId, cause = exception)
        null
    } catch (exception: LicenseException) {
        respondLicenseDenied(requestId, exception)
        null
    } catch (exception: CancellationException) {
        // This rethrow sits before the generic Exception clause so cancellation still propagates.
        throw exception
    } catch (exception: Exception) {
        respondError(HttpStatusCode.InternalServerError, LintServerErrorCode.INTERNAL_ERROR, "Linting failed.", requestId, cause = exception)
        null
    }
}

private suspend fun ApplicationCall.respondValidationFailure(failure: LintServerException, requestId: String) {
    // Example: SPEC_TOO_LARGE gives 422 and SPEC_URL_NOT_ALLOWED gives 403. Any code not listed
    // falls back to 500.
    val status = when (failure.code) {
        LintServerErrorCode.INVALID_REQUEST,
        LintServerErrorCode.UNKNOWN_PROFILE -> HttpStatusCode.BadRequest

        LintServerErrorCode.SPEC_URL_NOT_ALLOWED -> HttpStatusCode.Forbidden
        LintServerErrorCode.INVALID_SPECIFICATION,
        LintServerErrorCode.UNSUPPORTED_SPECIFICATION,
        LintServerErrorCode.SPEC_TOO_LARGE -> HttpStatusCode.UnprocessableEntity

        else -> HttpStatusCode.InternalServerError
    }
    // The exception message is used both as the top-level message and as the detail text. A detail
    // entry is added only when fieldPath is non-null.
    respondError(status, failure.code, failure.message, requestId, failure.fieldPath, failure.message)
}

/**
 * Always 402 LICENSE_DENIED; the expiring flag changes only the wording, telling clients that new
 * work is paused rather than forbidden.
 */
private suspend fun ApplicationCall.respondLicenseDenied(requestId: String, cause: Exception? = null, expiring: Boolean = false) {
    val message =
        if (expiring) {
            "The license is nearing expiry. New lint work is paused so the server can process unfinished background reports."
        }
        else {
            "The current license does not permit this lint operation."
        }
    respondError(
        HttpStatusCode.PaymentRequired,
        LintServerErrorCode.LICENSE_DENIED,
        message,
        requestId,
        cause = cause
    )
}

private suspend fun ApplicationCall.respondConfigUnavailable(requestId: String, cause: Exception) {
    respondError(
        HttpStatusCode.ServiceUnavailable,
        LintServerErrorCode.CONFIG_UNAVAILABLE,
        "Configuration source is temporarily unavailable.",
        requestId,
        cause = cause
    )
}

private suspend fun ApplicationCall.respondServerNotReady(requestId: String) {
    respondError(
        HttpStatusCode.ServiceUnavailable,
        LintServerErrorCode.SERVER_NOT_READY,
        "The server is not ready to accept lint requests. Consult GET /status for details.",
        requestId
    )
}

/**
 * Central failure path. It builds the error body, logs request.failed at info level and, when a
 * cause is given, logs it at error level with stage failure_diagnostic. Stack traces therefore
 * reach the log but never the response body.
 */
private suspend fun ApplicationCall.respondError(
    status: HttpStatusCode,
    code: LintServerErrorCode,
    message: String,
    requestId: String,
    field: String? = null,
    detailMessage: String? = null,
    retryAfter: Int? = null,
    cause: Throwable? = null
) {
    // The details list stays null unless a field is named. Without an explicit detailMessage, the
    // detail repeats the top-level message.
    val details = field?.let { listOf(ApiErrorDetail(it, detailMessage ?: message)) }
    val body = ApiErrorResponse(code.name, message, requestId, details, retryAfter)
    val requestLogFields = buildRequestLogFields(requestId, outcome = "failure", status = status.value, code = code.name)
    EventLog.logInfo("http", "request.failed", requestLogFields)
    if (cause != null) {
        EventLog.logError("http", "request.stage_completed", requestLogFields + ("stage" to "failure_diagnostic"), cause)
    }
    respondJson(status, body, requestId)
}

private suspend fun ApplicationCall.respondJson(status: HttpStatusCode, body: Any, requestId: String) {
    // Headers are appended before respondText, which commits the response. no-store keeps
    // per-request results and errors out of caches.
    response.headers.append("X-Request-Id", requestId)
    response.headers.append(HttpHeaders.CacheControl, "no-store")
    val jsonBody = objectMapper.writeValueAsString(body)
    respondText(jsonBody, ContentType.Application.Json, status)
}

private fun ApplicationCall.buildRequestLogFields(
    requestId: String,
    outcome: String,
    status: Int? = null,
    code: String? = null
): Map<String, Any> {
    // Nanoseconds are converted to whole milliseconds by integer division; 2,499,999,999 ns
    // elapsed gives 2499.
    val durationMs = attributes.getOrNull(startedAtKey)?.let { (System.nanoTime() - it) / 1_000_000 }
    return buildMap {
        put("requestId", requestId)
        put("method", request.httpMethod.value)
        put("route", reportsPath)
        put("outcome", outcome)
        // Optional fields are added only when present, so success logs carry no status or code
        // keys unless a caller adds them.
        status?.let { put("status", it) }
        code?.let { put("code", it) }
        durationMs?.let { put("durationMs", it) }
    }
}

private fun ApplicationCall.logStageCompleted(
    requestId: String,
    stage: String,
    outcome: String,
    category: String = "http",
    extra: Map<String, Any> = emptyMap()
) {
    // Map addition lets later entries win, so extra can override base fields, and the stage entry,
    // added last, overrides any stage key in extra.
    EventLog.logDebug(category, "request.stage_completed", buildRequestLogFields(requestId, outcome) + extra + ("stage" to stage))
}

private fun ApplicationCall.logConfigLoadEvent(requestId: String, configUrl: String, outcome: String) {
    // This runs only after configUrl has passed isValidHttpUrl, so the parse succeeds; orEmpty
    // still guards a null host.
    val host = URI(configUrl).host.orEmpty()
    logStageCompleted(requestId, "config_load", outcome, category = "config", extra = mapOf("configHost" to host))
}

/**
 * Returns the first rule violation in a fixed order, or null when all rules pass. Optional fields
 * such as repository.name, config.git.branch and the ci values fail only when present and blank,
 * so omitting them is allowed.
 */
private fun validateRequest(request: LintBatchHttpRequest): LintServerException? {
    val repository = request.repository
    if (repository.id.isBlank()) return LintServerException(LintServerErrorCode.INVALID_REQUEST, "repository.id", "Repository id must not be blank.")
    if (repository.name?.isBlank() == true) return LintServerException(LintServerErrorCode.INVALID_REQUEST, "repository.name", "Repository name must not be blank.")
    if (!RepositoryUrls.isValidRepositoryUrl(repository.url)) {
        return LintServerException(
            LintServerErrorCode.INVALID_REQUEST,
            "repository.url",
            "Repository URL must be a valid HTTP(S) or SSH repository URL."
        )
    }
    if (repository.branch.isBlank()) return LintServerException(LintServerErrorCode.INVALID_REQUEST, "repository.branch", "Repository branch must not be blank.")
    if (request.config.git.branch?.isBlank() == true) return LintServerException(LintServerErrorCode.INVALID_REQUEST, "config.git.branch", "Config branch must not be blank.")
    if (request.config.git.branch?.any { it.isISOControl() } == true) return LintServerException(LintServerErrorCode.INVALID_REQUEST, "config.git.branch", "Config branch must not contain control characters.")
    if (request.ci?.buildId?.isBlank() == true) return LintServerException(LintServerErrorCode.INVALID_REQUEST, "ci.buildId", "CI buildId must not be blank.")
    if (request.ci?.runAttempt?.isBlank() == true) return LintServerException(LintServerErrorCode.INVALID_REQUEST, "ci.runAttempt", "CI runAttempt must not be blank.")
    val specifications = repository.specifications
    // The reported index is the first offending entry: for specifications with ids "a", "" and
    // "c", the field path is repository.specifications[1].
    specifications.indexOfFirst { it.id.isBlank() || it.path.isBlank() || it.profile?.isBlank() == true }.takeIf { it >= 0 }?.let {
        return LintServerException(LintServerErrorCode.INVALID_REQUEST, "repository.specifications[$it]", "Specification id, path and profile must not be blank.")
    }
    findFirstDuplicateSpecIndex(specifications).takeIf { it >= 0 }?.let {
        return LintServerException(LintServerErrorCode.INVALID_REQUEST, "repository.specifications[$it].id", "Specification id must be unique within the request.")
    }
    specifications.indexOfFirst { specification -> specification.path.any { it.isISOControl() } }.takeIf { it >= 0 }?.let {
        return LintServerException(LintServerErrorCode.INVALID_REQUEST, "repository.specifications[$it].path", "Specification path must not contain control characters.")
    }
    return null
}

/**
 * Returns the index of the first repeated id, or -1 if there is none. For ids a, b, a the result
 * is 2, the later entry. Ids are compared exactly, so "A" and "a" are treated as distinct.
 */
private fun findFirstDuplicateSpecIndex(specs: List<LintBatchSpecificationRequest>): Int {
    val seen = linkedSetOf<String>()
    return specs.indexOfFirst { !seen.add(it.id) }
}

// Picks the most specific JSON-compatible Accept entry and requires a positive quality for it.
private fun ApplicationCall.acceptsJson(): Boolean {
    val accept = request.acceptItems()
    if (accept.isEmpty()) return true
    var best = -1
    var bestQ = 0.0
    accept.forEach { header ->
        val (rank, quality) = when (header.value.lowercase()) {
            "application/json" -> 2 to header.quality
            "application/*" -> 1 to header.quality
            "*/*" -> 0 to header.quality
            else -> return@forEach
        }
        // At equal specificity, the entry with the higher quality is kept.
        if (rank > best || (rank == best && quality > bestQ)) {
            best = rank
            bestQ = quality
        }
    }
    return bestQ > 0
}

internal fun ApplicationCall.resolveRequestId(): String? {
    // A missing header yields a fresh id; a present but malformed header yields null, which the
    // caller turns into a 400.
    val raw = request.headers["X-Request-Id"] ?: return UUID.randomUUID().toString()
    if (!uuidPattern.matches(raw)) return null
    // Both checks must pass: the pattern fixes the layout and fromString confirms that the value
    // parses.
    return raw.takeIf { runCatching { UUID.fromString(it) }.isSuccess }
}

private fun isValidHttpUrl(value: String): Boolean {
    val uri = runCatching { URI(value) }.getOrNull() ?: return false
    return uri.isAbsolute &&
        !uri.host.isNullOrBlank() &&
        (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true))
}

/*
 * Builds the readiness and operational status responses from a server instance, an insights queue
 * snapshot, a license and cached config metadata. Both reports classify the license through
 * licenseStateOf. The operational report also uses isReady, insightsStatus and configMetadata to
 * fill its sections. Every repository URL goes through stripCredentialsOrSelf before it reaches a
 * response.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.enterprise.exec.linter.dto.ConfigMetadataResponse
import io.ralraro.enterprise.exec.linter.dto.InsightsStatusResponse
import io.ralraro.enterprise.exec.linter.dto.LicenseStatusResponse
import io.ralraro.enterprise.exec.linter.dto.OperationalStatusResponse
import io.ralraro.enterprise.exec.linter.dto.ReadinessStatusResponse
import io.ralraro.enterprise.exec.linter.dto.SafeStatusFailureResponse
import io.ralraro.enterprise.exec.linter.dto.UnpublishedRequestResponse
import io.ralraro.enterprise.exec.linter.dto.UnpublishedSpecificationResponse
import io.ralraro.enterprise.linter.VersionInfo
import io.ralraro.license.core.LicenseV3
import java.time.Clock
import java.time.Duration

internal object StatusReports {
/**
 * A license counts as expiring from ten minutes before its end date up to and including that
 * instant.
 */
private val expiryWarningWindow = Duration.ofMinutes(10)

fun licenseStateOf(
    license: LicenseV3,
    clock: Clock,
): ExpiryStatus {
    val now = clock.instant()
    val endDate = license.endDate.toDate().toInstant()

    // With an end at 12:00, the license is VALID at 11:45. At 11:50 or at 12:00 it is EXPIRING,
    // because neither strict check holds, and at 12:01 it is EXPIRED.
    return when {
        now.isAfter(endDate) -> ExpiryStatus.EXPIRED
        now.isBefore(endDate.minus(expiryWarningWindow)) -> ExpiryStatus.VALID
        else -> ExpiryStatus.EXPIRING
    }
}

fun readinessStatus(
    instance: ServerInstance,
    queue: InsightsQueueSnapshot,
    license: LicenseV3,
    clock: Clock = Clock.systemUTC(),
): ReadinessStatusResponse {
    // Every matching code is collected, not just the first, in the order shutdown, license,
    // insights. For example, a stopping server with an expired license reports SHUTTING_DOWN and
    // then LICENSE_EXPIRED.
    val reasons = buildList {
        if (instance.isShuttingDown()) add("SHUTTING_DOWN")
        when (licenseStateOf(license, clock)) {
            ExpiryStatus.EXPIRING -> add("LICENSE_EXPIRING")
            ExpiryStatus.EXPIRED -> add("LICENSE_EXPIRED")
            ExpiryStatus.VALID -> Unit
        }
        // The queue state is compared as an exact, case-sensitive string.
        if (queue.state == "blocked") add("INSIGHTS_BLOCKED")
    }

    // The ready response is built without codes; codes are passed only when the status is not
    // ready.
    return if (reasons.isEmpty()) {
        ReadinessStatusResponse(status = "ready")
    } else {
        ReadinessStatusResponse(status = "not_ready", codes = reasons)
    }
}

fun operationalStatus(
    instance: ServerInstance,
    queue: InsightsQueueSnapshot,
    metadataList: List<CachedConfigMetadata>,
    license: LicenseV3,
    clock: Clock = Clock.systemUTC(),
): OperationalStatusResponse {
    val licenseState = licenseStateOf(license, clock)
    // An expiring license already makes the status not_ready, as in readinessStatus, while isReady
    // itself ignores the license.
    val status = if (licenseState == ExpiryStatus.VALID && isReady(instance, queue)) "ready" else "not_ready"

    // The license status is the lowercased enum name: valid, expiring or expired. The configs keep
    // the order of metadataList.
    return OperationalStatusResponse(
        status = status,
        linterVersion = VersionInfo.version,
        instanceId = instance.instanceId,
        startedAt = instance.startedAt.toString(),
        license = LicenseStatusResponse(
            expiresAt = license.endDate.toDate().toInstant().toString(),
            status = licenseState.name.lowercase(),
        ),
        insights = insightsStatus(queue),
        configs = metadataList.map { metadata -> configMetadata(metadata) },
    )
}

fun isReady(
    instance: ServerInstance,
    queue: InsightsQueueSnapshot,
): Boolean = !instance.isShuttingDown() && queue.state != "blocked"

/**
 * A missing last delivery time becomes null. A lastFailure is filled only when both the failure
 * time and the reason are set; either one alone gives null.
 */
fun insightsStatus(queue: InsightsQueueSnapshot): InsightsStatusResponse =
    InsightsStatusResponse(
        state = queue.state,
        lastDeliveredAt = queue.lastSuccessfulDeliveryAt?.toString(),
        publishedReportCount = queue.publishedReportCount,
        publishedBatchCount = queue.publishedBatchCount,
        unpublishedReports = queue.unpublishedReports.map { request ->
            UnpublishedRequestResponse(
                requestId = request.requestId,
                repoUrl = request.repoUrl.stripCredentialsOrSelf(),
                buildId = request.buildId,
                specifications = request.specifications.map { spec ->
                    UnpublishedSpecificationResponse(
                        specId = spec.specId,
                        state = spec.state.retryStateName(),
                        attempts = spec.attemptCount,
                        lastFailure = spec.lastFailureAt?.let { failureAt ->
                            spec.lastFailureReason?.let { message ->
                                SafeStatusFailureResponse(failureAt.toString(), message)
                            }
                        },
                    )
                },
            )
        },
    )

/**
 * Because this when is exhaustive over the enum, a new DeliveryState entry will not compile until
 * it is given a name here.
 */
private fun DeliveryState.retryStateName(): String =
    when (this) {
        DeliveryState.PENDING -> "pending"
        DeliveryState.RETRYING -> "retrying"
        DeliveryState.BLOCKED -> "blocked"
        DeliveryState.REJECTED -> "rejected"
    }

/**
 * A refresh failure is reported only when its time and its message are both present, the same
 * pairing rule as in insightsStatus.
 */
private fun configMetadata(metadata: CachedConfigMetadata): ConfigMetadataResponse =
    ConfigMetadataResponse(
        repoUrl = metadata.repoUrl.stripCredentialsOrSelf(),
        branch = metadata.branch,
        commitSha = metadata.commitSha,
        configPath = metadata.configPath,
        stale = metadata.stale,
        lastRefreshFailure = metadata.lastRefreshFailureAt?.let { failureAt ->
            metadata.lastRefreshFailure?.let { message ->
                SafeStatusFailureResponse(failureAt.toString(), message)
            }
        },
    )

// Falls back to the original URL when credentials cannot be stripped
private fun String.stripCredentialsOrSelf(): String =
    runCatching { RepositoryUrls.stripCredentials(this) }.getOrDefault(this)
}

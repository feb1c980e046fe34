/*
 * Reports the insights delivery state, the last delivery time, the published report and batch
 * counts, and the unpublished reports as a Jackson-mapped JSON object.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * NON_NULL drops only a null lastDeliveredAt; an empty unpublishedReports list is still written as
 * an empty array.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class InsightsStatusResponse @JsonCreator constructor(
    @param:JsonProperty("state") @field:JsonProperty("state") val state: String,
    @param:JsonProperty("lastDeliveredAt") @field:JsonProperty("lastDeliveredAt") val lastDeliveredAt: String?,
    @param:JsonProperty("publishedReportCount") @field:JsonProperty("publishedReportCount") val publishedReportCount: Long,
    @param:JsonProperty("publishedBatchCount") @field:JsonProperty("publishedBatchCount") val publishedBatchCount: Long,
    @param:JsonProperty("unpublishedReports") @field:JsonProperty("unpublishedReports") val unpublishedReports: List<UnpublishedRequestResponse>,
)

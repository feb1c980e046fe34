package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * One async test result for one operation of an exchange; type is serialized only when the Json
 * instance encodes defaults.
 */
@Serializable
data class AsyncTestResultEvent(
    val type: String = "AsyncTestResultEvent",
    val operationId: String,
    val coveragePercent: Int,
    val channel: String,
    val action: String,
    val coverageStatus: String,
    val result: String,
    val index: Int
)

package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/** Runs the tests of an AsyncAPI specification, limited to the selected operations and without the excluded ones. */
@Serializable
data class AsyncTestRequest(
    val specFilePath: String,
    val selections: List<AsyncTestDataRequest> = emptyList(),
    val exclusions: List<AsyncTestDataRequest> = emptyList(),
    val previousTestId: String? = null,
) {
    val path: String get() = specFilePath
}

/*
 * Serializable lint reply holding a Result's report text, with errorCount taken as the size of
 * toIssues().
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.Result
import kotlinx.serialization.Serializable

@Serializable
data class ArazzoLintResponse(
    val reportString: String,
    val errorCount: Int,
) {
    constructor(result: Result) : this(result.reportString(), result.toIssues().size)
}

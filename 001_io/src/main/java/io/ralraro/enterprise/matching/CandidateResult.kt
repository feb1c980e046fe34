package io.ralraro.enterprise.matching

/**
 * Couples a payload index with the match result computed for it.
 */
internal data class CandidateResult(
    val payloadIndex: Int,
    val result: TemplateMatchResult
)

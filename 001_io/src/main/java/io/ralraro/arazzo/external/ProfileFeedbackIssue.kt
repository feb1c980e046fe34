/*
 * Message with an optional path; Jackson omits the path when it is null.
 */
package io.ralraro.arazzo.external

import com.fasterxml.jackson.annotation.JsonInclude

private data class ProfileFeedbackIssue(
    @get:JsonInclude(JsonInclude.Include.NON_NULL)
    val path: String? = null,
    val message: String
)

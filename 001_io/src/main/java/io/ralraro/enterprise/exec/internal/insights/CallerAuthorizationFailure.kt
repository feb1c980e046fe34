/*
 * Pairs an HTTP status with a lint server error code and a message, as one value.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ktor.http.HttpStatusCode
import io.ralraro.enterprise.exec.linter.codes.LintServerErrorCode

data class CallerAuthorizationFailure(
    val status: HttpStatusCode,
    val code: LintServerErrorCode,
    val message: String,
)

/*
 * Carries an HTTP status, a lint server error code and an optional retry-after value alongside the
 * message.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ktor.http.HttpStatusCode
import io.ralraro.enterprise.exec.linter.codes.LintServerErrorCode

class LintServerRequestException(
    val statusCode: HttpStatusCode,
    val errorCode: LintServerErrorCode,
    override val message: String,
    val retryAfter: Int? = null,
    cause: Throwable? = null,
) : RuntimeException(message, cause)

/*
 * Unchecked error carrying a server error code and the request field path it concerns, such as
 * repository.specifications[0].downloadUrl.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.enterprise.exec.linter.codes.LintServerErrorCode

internal class LintServerException(
    val code: LintServerErrorCode,
    val fieldPath: String,
    override val message: String,
) : RuntimeException(message)

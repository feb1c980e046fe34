/*
 * Exception for a case-only rename where both the move and its restoration failed; the move error
 * becomes the cause.
 */
package io.ralraro.studio.internal.core.studio.fileops.safe

import java.nio.file.Path

class CaseRenameFailedException(
    val path: Path,
    moveError: Throwable,
    restoreError: Throwable,
) : IllegalStateException(
    "Case-only rename failed at ${path.fileName}; move error: ${moveError.message}; " +
        "restoration failed: ${restoreError.message}",
    moveError,
)

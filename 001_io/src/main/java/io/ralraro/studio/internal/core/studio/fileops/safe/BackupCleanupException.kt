package io.ralraro.studio.internal.core.studio.fileops.safe

/** The backup copies of a workspace edit could not be removed after the edit. */
class BackupCleanupException(message: String, cause: Throwable? = null) : Exception(message, cause)

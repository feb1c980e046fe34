package io.ralraro.studio.internal.core.studio.fileops.safe

/** A file changed or vanished between planning an edit and carrying it out. */
class FileOperationException(message: String, cause: Throwable? = null) : Exception(message, cause)

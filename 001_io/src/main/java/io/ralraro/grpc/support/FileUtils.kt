package io.ralraro.grpc.support

import java.io.File

fun writeJsonToFile(value: Any, path: String): File {
    val file = File(path)
    file.parentFile?.mkdirs() // Create parent directories if they don't exist
    file.writer().use {
        it.write(value.toJsonString())
    }
    return file
}

fun resolveFilePath(file: File, path: String): File {
    val scriptFile = File(path)

    // This marker path is returned as given, never resolved against the file's directory.
    if (path == ".ralraro_grpc_working_dir") {
        return scriptFile
    }

    // A file with no parent leaves the path unresolved.
    val scriptDirectory = file.parentFile?.absolutePath ?: return scriptFile

    return if (scriptFile.isAbsolute) {
        scriptFile
    } else {
        File(scriptDirectory, path).canonicalFile
    }
}

/**
 * Callers reach the functions of this file as FileUtils.fn().
 */
object FileUtils {
    fun resolveFilePath(file: File, path: String): File = io.ralraro.grpc.support.resolveFilePath(file, path)
}

/*
 * Accepts only regular files whose extension is exactly lowercase json.
 */
package io.ralraro.openapi.internal.command

import java.io.File

internal object JsonFileFilter {
    fun isJsonFile(file: File): Boolean {
        return file.isFile && file.extension == "json"
    }
}

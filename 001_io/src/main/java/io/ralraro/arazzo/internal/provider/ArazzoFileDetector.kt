package io.ralraro.arazzo.internal.provider

import io.ralraro.core.pattern.readValue
import io.ralraro.core.value.JSONObjectValue
import java.io.File

// A file counts as an Arazzo document when it has an Arazzo extension and a top-level "arazzo" key
fun isArazzoDocument(file: File): Boolean {
    val hasArazzoExtension =
        file.path.let { path ->
            path.endsWith(".arazzo.yaml") ||
                path.endsWith(".arazzo.yml") ||
                path.endsWith(".arazzo.json")
        }

    // The cheap name check runs first, so files without an Arazzo suffix are never parsed.
    if (!hasArazzoExtension) return false

    // A read or parse error, or a root that is not an object, yields false instead of throwing.
    return runCatching {
        val jsonObject = readValue(file) as JSONObjectValue
        jsonObject.jsonObject.containsKey("arazzo")
    }.getOrDefault(false)
}

@file:JvmName("RedisStubDetector")

package io.ralraro.redis.stub

import com.google.gson.JsonParser
import java.io.File

// Any failure while reading or parsing counts as "no Redis stub found".
fun containsRedisStub(path: String): Boolean = runCatching {
    val file = File(path)
    when {
        file.isFile -> when {
            // A single file counts only with a .json extension in any letter case.
            !file.extension.equals("json", ignoreCase = true) -> false
            else -> isRedisStubFile(file)
        }
        // Any matching file in the tree is enough. A read or parse error in one visited file only
        // skips that file.
        file.isDirectory -> file.walkTopDown()
            .filter(::isJsonFile)
            .any { runCatching { isRedisStubFile(it) }.getOrDefault(false) }
        else -> false
    }
}.getOrDefault(false)

// A Redis stub is an expectation whose http-request targets "/redis" with POST or no method at all.
private fun isRedisStubFile(file: File): Boolean {
    // A top-level value that is not a JSON object throws here, which also yields false.
    val httpRequest = JsonParser.parseString(file.readText())
        .asJsonObject
        .getAsJsonObject("http-request") ?: return false

    val path = httpRequest.get("path")?.asString ?: return false
    // The path must match exactly and is case-sensitive.
    if (path != "/redis") return false

    val method = httpRequest.get("method")?.asString
    return method == null || method.equals("POST", ignoreCase = true)
}

private fun isJsonFile(file: File): Boolean {
    return file.isFile && file.extension.equals("json", ignoreCase = true)
}

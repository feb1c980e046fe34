// Stand-in for the missing shared library: io.ralraro.mock.FuzzyExampleJsonValidator (written from its callers).
package io.ralraro.mock

import io.ralraro.core.Result
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * Checks and repairs the structure of an example's JSON: keys that are close to the expected ones
 * (by spelling, case and separators, e.g. `httpRequest`, `http_response`, `statusCode`) are renamed
 * to the expected key, and a status written as text becomes a number. Values are left alone.
 */
object FuzzyExampleJsonValidator {
    private val topLevelKeys = listOf(MOCK_HTTP_REQUEST, MOCK_HTTP_RESPONSE, PARTIAL, EXAMPLE_NAME, TRANSIENT_MOCK_ID, DELAY_IN_SECONDS, DELAY_IN_MILLISECONDS)
    private val requestKeys = listOf("method", "path", "headers", "query", "body", "form-fields", "multipart-formdata")
    private val responseKeys = listOf("status", "headers", "body", "status-text")
    private val aliases = mapOf("request" to MOCK_HTTP_REQUEST, "response" to MOCK_HTTP_RESPONSE, "statuscode" to "status", "queryparams" to "query", "queryparameters" to "query")

    /** Success when the JSON has the example shape: a request with method and path, and a response with a status. */
    fun matchesInlineExample(json: JSONObjectValue): Result {
        val source = (json.jsonObject[PARTIAL] as? JSONObjectValue)?.jsonObject ?: json.jsonObject
        val request = source[MOCK_HTTP_REQUEST] as? JSONObjectValue
            ?: return Result.Failure("Expected key \"$MOCK_HTTP_REQUEST\" holding a JSON object")
        val response = source[MOCK_HTTP_RESPONSE] as? JSONObjectValue
            ?: return Result.Failure("Expected key \"$MOCK_HTTP_RESPONSE\" holding a JSON object")
        val failures = listOfNotNull(
            "method".takeIf { it !in request.jsonObject }?.let { Result.Failure("Expected key \"$it\" in \"$MOCK_HTTP_REQUEST\"") },
            "path".takeIf { it !in request.jsonObject }?.let { Result.Failure("Expected key \"$it\" in \"$MOCK_HTTP_REQUEST\"") },
            "status".takeIf { response.jsonObject[it]?.toStringLiteral()?.trim()?.toIntOrNull() == null }
                ?.let { Result.Failure("Expected a numeric \"$it\" in \"$MOCK_HTTP_RESPONSE\"") },
        )
        return if (failures.isEmpty()) Result.Success() else Result.fromResults(failures)
    }

    fun fixInlineExample(json: JSONObjectValue): JSONObjectValue = fix(json)

    fun fix(json: JSONObjectValue): JSONObjectValue {
        val top = renameKeys(json.jsonObject, topLevelKeys)
        return JSONObjectValue(top.mapValues { (key, value) ->
            when (key) {
                PARTIAL -> (value as? JSONObjectValue)?.let { fix(it) } ?: value
                MOCK_HTTP_REQUEST -> (value as? JSONObjectValue)?.let { JSONObjectValue(renameKeys(it.jsonObject, requestKeys)) } ?: value
                MOCK_HTTP_RESPONSE -> (value as? JSONObjectValue)?.let { fixResponse(it) } ?: value
                else -> value
            }
        })
    }

    private fun fixResponse(response: JSONObjectValue): JSONObjectValue {
        val renamed = renameKeys(response.jsonObject, responseKeys)
        val status = renamed["status"]
        val fixedStatus = if (status is StringValue) status.string.trim().toIntOrNull()?.let { NumberValue(it) } ?: status else status
        return JSONObjectValue(if (fixedStatus != null) renamed + ("status" to fixedStatus) else renamed)
    }

    private fun renameKeys(map: Map<String, Value>, expected: List<String>): Map<String, Value> =
        map.entries.associate { (key, value) ->
            (if (key in expected) key else closestKey(key, expected) ?: key) to value
        }

    private fun normalize(key: String) = key.lowercase().filter { it.isLetterOrDigit() }

    private fun closestKey(key: String, expected: List<String>): String? {
        val normalized = normalize(key)
        aliases[normalized]?.takeIf { it in expected }?.let { return it }
        val (best, distance) = expected.map { it to levenshtein(normalized, normalize(it)) }.minByOrNull { it.second } ?: return null
        return best.takeIf { distance <= maxOf(1, normalize(best).length / 4) }
    }

    private fun levenshtein(a: String, b: String): Int {
        var previous = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            val current = IntArray(b.length + 1)
            current[0] = i
            for (j in 1..b.length) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                current[j] = minOf(previous[j] + 1, current[j - 1] + 1, previous[j - 1] + cost)
            }
            previous = current
        }
        return previous[b.length]
    }
}

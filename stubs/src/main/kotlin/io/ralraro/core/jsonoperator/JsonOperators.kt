// Stand-in for the missing shared library: io.ralraro.core.jsonoperator (Optional, PathSegment,
// JsonPointerOperator, RootMutableJsonOperator, RootImmutableJsonOperator, RequestOperator, ResponseOperator,
// RequestResponseOperator) (written from its callers).
package io.ralraro.core.jsonoperator

import io.ralraro.core.HttpPathPattern
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.HttpResponse
import io.ralraro.core.QueryParameters
import io.ralraro.core.Resolver
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.mock.ScenarioStub

/** A value that may be absent (a path that leads nowhere is not an error). */
sealed interface Optional<out T> {
    data class Some<T>(val value: T) : Optional<T>
    data object None : Optional<Nothing>

    fun getOrNull(): T? = (this as? Some<T>)?.value
}

fun <T> Optional<T>.getOrElse(default: () -> T): T = if (this is Optional.Some) value else default()

/**
 * One step of a path into a JSON value. Paths are written with dots and brackets
 * (`request.body.items[0].id`, `items[*].id`) or as JSON pointers (`/request/body/items/0/id`).
 */
sealed interface PathSegment {
    /** The segment as it appears in a JSON pointer. */
    val internalPointerRepresentation: String

    data class Key(val key: String, override val internalPointerRepresentation: String) : PathSegment {
        constructor(key: String) : this(key, key)
    }

    data class Index(val index: Int) : PathSegment {
        override val internalPointerRepresentation: String get() = index.toString()
    }

    /** Every element of an array. */
    data object Wildcard : PathSegment {
        override val internalPointerRepresentation: String get() = "*"
    }

    companion object {
        fun parsePath(path: String): ReturnValue<List<PathSegment>> {
            val trimmed = path.trim()
            if (trimmed.isEmpty()) return HasValue(emptyList())
            if (trimmed.startsWith("/")) {
                return HasValue(trimmed.removePrefix("/").split("/").map { raw ->
                    val token = raw.replace("~1", "/").replace("~0", "~")
                    when {
                        token == "*" -> Wildcard
                        token.isNotEmpty() && token.all(Char::isDigit) -> Index(token.toInt())
                        else -> Key(token, raw)
                    }
                })
            }
            val segments = mutableListOf<PathSegment>()
            val key = StringBuilder()
            var i = 0
            fun endKey() {
                if (key.isNotEmpty()) segments.add(Key(key.toString()))
                key.clear()
            }
            while (i < trimmed.length) {
                when (val c = trimmed[i]) {
                    '.' -> endKey()
                    '[' -> {
                        endKey()
                        val close = trimmed.indexOf(']', i)
                        if (close < 0) return HasFailure("Unclosed '[' in path '$path'")
                        val inside = trimmed.substring(i + 1, close).trim()
                        segments.add(
                            when {
                                inside == "*" -> Wildcard
                                inside.isNotEmpty() && inside.all(Char::isDigit) -> Index(inside.toInt())
                                else -> return HasFailure("Invalid index '[$inside]' in path '$path'")
                            }
                        )
                        i = close
                    }
                    else -> key.append(c)
                }
                i++
            }
            endKey()
            return HasValue(segments)
        }
    }
}

/** Reads the value at a path; [Self] is the operator type, [T] what it finalizes to. */
interface JsonPointerOperator<Self, T> {
    fun get(segments: List<PathSegment>): ReturnValue<Optional<Value>>

    fun get(path: String): ReturnValue<Optional<Value>> = when (val parsed = PathSegment.parsePath(path)) {
        is HasValue -> get(parsed.value)
        else -> HasFailure("Invalid path '$path'")
    }

    fun finalize(): ReturnValue<T>
}

/** An operator whose inserts make a new operator over a JSON value. */
interface RootMutableJsonOperator : JsonPointerOperator<RootMutableJsonOperator, Value> {
    fun insert(path: String, value: Value): ReturnValue<RootMutableJsonOperator>

    companion object {
        /** The value a `get` found, made final (values are kept final already, so this hands them on). */
        fun finalizeValue(value: ReturnValue<Optional<Value>>): ReturnValue<Optional<Value>> = value
    }
}

/** An operator over a [T] (e.g. a request) seen as JSON; inserts make new operators, [finalize] builds the [T]. */
interface RootImmutableJsonOperator<T> : JsonPointerOperator<RootImmutableJsonOperator<T>, T> {
    fun insert(path: String, value: Value): ReturnValue<RootImmutableJsonOperator<T>>
}

internal object JsonPaths {
    fun get(root: Value, segments: List<PathSegment>): Optional<Value> {
        if (segments.isEmpty()) return Optional.Some(root)
        val head = segments.first()
        val rest = segments.drop(1)
        return when (head) {
            is PathSegment.Key -> {
                val obj = root as? JSONObjectValue ?: return Optional.None
                val child = obj.jsonObject[head.key] ?: obj.jsonObject["${head.key}?"] ?: return Optional.None
                get(child, rest)
            }
            is PathSegment.Index -> {
                val array = root as? JSONArrayValue ?: return Optional.None
                get(array.list.getOrNull(head.index) ?: return Optional.None, rest)
            }
            PathSegment.Wildcard -> {
                val array = root as? JSONArrayValue ?: return Optional.None
                Optional.Some(JSONArrayValue(array.list.mapNotNull { get(it, rest).getOrNull() }))
            }
        }
    }

    fun insert(root: Value?, segments: List<PathSegment>, value: Value): Value {
        if (segments.isEmpty()) return value
        val head = segments.first()
        val rest = segments.drop(1)
        return when (head) {
            is PathSegment.Key -> {
                val obj = root as? JSONObjectValue ?: JSONObjectValue()
                JSONObjectValue(obj.jsonObject + (head.key to insert(obj.jsonObject[head.key], rest, value)))
            }
            is PathSegment.Index -> {
                val list = (root as? JSONArrayValue)?.list?.toMutableList() ?: mutableListOf()
                while (list.size <= head.index) list.add(JSONObjectValue())
                list[head.index] = insert(list[head.index], rest, value)
                JSONArrayValue(list)
            }
            PathSegment.Wildcard -> {
                val list = (root as? JSONArrayValue)?.list.orEmpty()
                JSONArrayValue(list.map { insert(it, rest, value) })
            }
        }
    }

    fun parse(path: String): List<PathSegment> = PathSegment.parsePath(path).value
}

private fun JSONObjectValue.stringMap(vararg keys: String): Map<String, String> =
    keys.mapNotNull { jsonObject[it] as? JSONObjectValue }
        .fold(emptyMap()) { acc, obj -> acc + obj.jsonObject.mapValues { it.value.toStringLiteral() } }

/**
 * A request seen as JSON: `method`, `url` (the path as sent), `path` (path parameters by name),
 * `query`, `header` (also readable as `headers`) and `body`.
 */
class RequestOperator private constructor(
    private val request: HttpRequest,
    private val pathPattern: HttpPathPattern?,
    private val view: JSONObjectValue,
) : RootImmutableJsonOperator<HttpRequest> {
    override fun get(segments: List<PathSegment>): ReturnValue<Optional<Value>> = HasValue(JsonPaths.get(view, segments))

    override fun insert(path: String, value: Value): ReturnValue<RootImmutableJsonOperator<HttpRequest>> =
        PathSegment.parsePath(path).ifValue { segments ->
            RequestOperator(request, pathPattern, JsonPaths.insert(view, segments, value) as JSONObjectValue)
        }

    override fun finalize(): ReturnValue<HttpRequest> = HasValue(build())

    fun toJSON(): JSONObjectValue = view

    private fun build(): HttpRequest {
        val pathParams = view.stringMap("path")
        val url = view.jsonObject["url"]?.toStringLiteral() ?: request.path
        val path = if (pathPattern != null && pathParams.isNotEmpty()) {
            val actualSegments = url.orEmpty().trim('/').split("/").filter { it.isNotEmpty() }
            "/" + pathPattern.pathSegmentPatterns.mapIndexed { index, segment ->
                val key = segment.key
                if (segment.isParameter() && key != null && key in pathParams) pathParams.getValue(key)
                else actualSegments.getOrNull(index) ?: segment.toInternal()
            }.joinToString("/")
        } else url
        val query = (view.jsonObject["query"] as? JSONObjectValue)?.jsonObject.orEmpty().flatMap { (name, value) ->
            if (value is JSONArrayValue) value.list.map { name to it.toStringLiteral() } else listOf(name to value.toStringLiteral())
        }
        val cookies = view.stringMap("cookie")
        val headers = view.stringMap("headers", "header").let { headers ->
            if (cookies.isEmpty()) headers
            else headers + ("Cookie" to cookies.entries.joinToString("; ") { "${it.key}=${it.value}" })
        }
        return request.copy(
            method = view.jsonObject["method"]?.toStringLiteral() ?: request.method,
            path = path,
            headers = headers,
            queryParams = QueryParameters(query),
            body = view.jsonObject["body"] ?: request.body,
        )
    }

    companion object {
        fun from(request: HttpRequest, requestPattern: HttpRequestPattern, resolver: Resolver): RootImmutableJsonOperator<HttpRequest> =
            from(request, requestPattern.httpPathPattern, resolver)

        fun from(request: HttpRequest, pathPattern: HttpPathPattern?, resolver: Resolver): RequestOperator {
            val pathParams = pathPattern?.let { pattern ->
                request.path?.let { runCatching { pattern.extractPathParams(it, resolver) }.getOrNull() }
            }.orEmpty()
            val headers = JSONObjectValue(request.headers.mapValues { StringValue(it.value) })
            val view = linkedMapOf<String, Value>()
            request.method?.let { view["method"] = StringValue(it) }
            request.path?.let { view["url"] = StringValue(it) }
            view["path"] = JSONObjectValue(pathParams.mapValues { StringValue(it.value) })
            view["query"] = request.queryParams.asJsonMap()
            view["header"] = headers
            view["headers"] = headers
            view["body"] = request.body
            return RequestOperator(request, pathPattern, JSONObjectValue(view))
        }
    }
}

/** A response seen as JSON: `statusCode` (also `status`), `header` (also `headers`) and `body`. */
class ResponseOperator private constructor(
    private val response: HttpResponse,
    private val view: JSONObjectValue,
) : RootImmutableJsonOperator<HttpResponse> {
    override fun get(segments: List<PathSegment>): ReturnValue<Optional<Value>> = HasValue(JsonPaths.get(view, segments))

    override fun insert(path: String, value: Value): ReturnValue<RootImmutableJsonOperator<HttpResponse>> =
        PathSegment.parsePath(path).ifValue { segments ->
            ResponseOperator(response, JsonPaths.insert(view, segments, value) as JSONObjectValue)
        }

    override fun finalize(): ReturnValue<HttpResponse> {
        val status = (view.jsonObject["statusCode"] ?: view.jsonObject["status"])?.toStringLiteral()?.toIntOrNull() ?: response.status
        return HasValue(
            response.copy(
                status = status,
                headers = view.stringMap("headers", "header"),
                body = view.jsonObject["body"] ?: response.body,
            )
        )
    }

    fun toJSON(): JSONObjectValue = view

    companion object {
        fun from(response: HttpResponse): ResponseOperator {
            val headers = JSONObjectValue(response.headers.mapValues { StringValue(it.value) })
            val view = linkedMapOf<String, Value>(
                "statusCode" to NumberValue(response.status),
                "status" to NumberValue(response.status),
                "header" to headers,
                "headers" to headers,
                "body" to response.body,
            )
            return ResponseOperator(response, JSONObjectValue(view))
        }
    }
}

/** A request and its response seen as one JSON value: `{"request": ..., "response": ...}`. */
class RequestResponseOperator(
    private val request: RootImmutableJsonOperator<HttpRequest>,
    private val response: RootImmutableJsonOperator<HttpResponse>,
) : JsonPointerOperator<RequestResponseOperator, Pair<HttpRequest, HttpResponse>> {
    override fun get(segments: List<PathSegment>): ReturnValue<Optional<Value>> {
        val head = segments.firstOrNull() as? PathSegment.Key ?: return HasValue(Optional.None)
        return when (head.key.lowercase()) {
            "request" -> request.get(segments.drop(1))
            "response" -> response.get(segments.drop(1))
            else -> HasValue(Optional.None)
        }
    }

    override fun finalize(): ReturnValue<Pair<HttpRequest, HttpResponse>> =
        request.finalize().ifHasValue { finalRequest -> response.finalize().ifValue { finalRequest.value to it } }

    fun finalizeToScenarioStub(): ReturnValue<ScenarioStub> =
        finalize().ifValue { (finalRequest, finalResponse) -> ScenarioStub(request = finalRequest, response = finalResponse) }

    companion object {
        /** The request as the scenario reads it (its path parameters by name) and an empty response. */
        fun from(request: HttpRequest, scenario: Scenario): RequestResponseOperator =
            RequestResponseOperator(
                RequestOperator.from(request, scenario.httpRequestPattern, scenario.resolver),
                ResponseOperator.from(HttpResponse()),
            )
    }
}

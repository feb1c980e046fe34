// Stand-in for the missing shared library: io.ralraro.core.HttpHeadersPattern, HttpPathPattern, URLPathSegmentPattern,
// buildHttpPathPattern, HttpQueryParamPattern, HttpRequestPattern, HttpResponsePattern, MultiPartFormDataPattern
// (written from their callers).
package io.ralraro.core

import io.ralraro.conversions.NoSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.pattern.builtInPatternFor
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.EmptyString
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

private fun isOptionalKey(key: String) = key.endsWith("?")
private fun bareKey(key: String) = key.removeSuffix("?")

/** Parses a text value (header, query or path part) with the pattern, then matches it; a lookup ("$(name)") is kept as text. */
internal fun matchText(pattern: Pattern, text: String, resolver: Resolver): Result = try {
    val resolved = resolvedHop(pattern, resolver)
    val value: Value = if (resolved is StringPattern || resolved is ExactValuePattern && (resolved.pattern as? Value) is StringValue || Substitution.isOrContainsLookup(text)) StringValue(text)
    else resolved.parse(text, resolver)
    resolved.matches(value, resolver)
} catch (e: ContractException) {
    Result.Failure(e.message ?: "Could not parse \"$text\"")
} catch (e: Exception) {
    Result.Failure("Could not parse \"$text\": ${e.message}")
}

/** Generates the text of a value for a header, query or path part. */
internal fun generateText(pattern: Pattern, resolver: Resolver): String = resolver.generate(pattern).toStringLiteral()

/** Checks a string map (headers, query params, form fields) against key patterns; "key?" is optional. */
internal fun matchStringMap(
    patterns: Map<String, Pattern>,
    actual: Map<String, String>,
    resolver: Resolver,
    label: String,
    ignoreCase: Boolean,
    allowUnexpected: Boolean,
): Result {
    fun find(key: String): String? = if (ignoreCase) actual.entries.firstOrNull { it.key.equals(key, true) }?.value else actual[key]
    val results = patterns.map { (rawKey, pattern) ->
        val key = bareKey(rawKey)
        when (val text = find(key)) {
            null -> if (isOptionalKey(rawKey)) Result.Success()
                else Result.Failure(resolver.mismatchMessages.expectedKeyWasMissing(label, key), breadCrumb = key)
            else -> matchText(pattern, text, resolver).breadCrumb(key)
        }
    }
    val declared = patterns.keys.map { bareKey(it) }
    val unexpected = if (allowUnexpected) emptyList() else actual.keys.filter { k -> declared.none { it.equals(k, ignoreCase) } }.map {
        Result.Failure(resolver.mismatchMessages.unexpectedKey(label, it), breadCrumb = it)
    }
    return Result.fromResults(results + unexpected)
}

/** Header patterns of a request or response. Keys ending in "?" are optional. */
data class HttpHeadersPattern(
    val pattern: Map<String, Pattern> = emptyMap(),
    val ancestorHeaders: Map<String, Pattern>? = null,
    val contentType: String? = null,
) {
    fun matches(headers: Map<String, String>, resolver: Resolver): Result {
        val contentTypeResult = contentType?.let { expected ->
            val actual = getCaseInsensitive(headers, "Content-Type")?.value
            if (actual == null || !sameMediaType(expected, actual)) Result.Failure(
                resolver.mismatchMessages.mismatchMessage(expected, actual ?: "no Content-Type header"),
                breadCrumb = "Content-Type"
            ) else Result.Success()
        }
        val withoutContentType = if (contentType != null) pattern.filterKeys { !bareKey(it).equals("Content-Type", true) } else pattern
        val result = matchStringMap(withoutContentType, headers, resolver, "header", ignoreCase = true, allowUnexpected = true)
        return Result.fromResults(listOfNotNull(contentTypeResult, result))
    }

    fun generate(resolver: Resolver): Map<String, String> {
        val generated = pattern.filterKeys { !isOptionalKey(it) || resolver.generateAllKeys }.map { (key, p) ->
            bareKey(key) to generateText(p, resolver.updateLookupForParam("HEADER"))
        }.toMap()
        return if (contentType != null && generated.keys.none { it.equals("Content-Type", true) }) generated + ("Content-Type" to contentType)
        else generated
    }

    fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<HttpHeadersPattern>> =
        sequenceOf(HasValue(copy(pattern = pattern.mapKeys { (key, _) -> if (isOptionalKey(key) && rowHas(row, bareKey(key))) bareKey(key) else key })))

    fun newBasedOn(resolver: Resolver): Sequence<HttpHeadersPattern> = sequenceOf(this)

    fun resolvedHop(resolver: Resolver): HttpHeadersPattern = copy(pattern = pattern.mapValues { resolvedHop(it.value, resolver) })

    /** Backward compatibility: every header the older (other) side may send must be accepted here. */
    fun encompasses(other: HttpHeadersPattern, thisResolver: Resolver, otherResolver: Resolver): Result {
        val results = pattern.map { (rawKey, thisPattern) ->
            val key = bareKey(rawKey)
            val otherEntry = other.pattern.entries.firstOrNull { bareKey(it.key).equals(key, true) }
            when {
                otherEntry == null -> if (isOptionalKey(rawKey)) Result.Success()
                    else Result.Failure("New header \"$key\" is mandatory but was not in the older contract", breadCrumb = key)
                !isOptionalKey(rawKey) && isOptionalKey(otherEntry.key) ->
                    Result.Failure("Header \"$key\" is optional in the older contract but mandatory in the newer", breadCrumb = key)
                else -> thisPattern.encompasses(otherEntry.value, thisResolver, otherResolver, emptySet()).breadCrumb(key)
            }
        }
        return Result.fromResults(results)
    }
}

private fun rowHas(row: Row, key: String): Boolean = try { row.containsField(key) } catch (e: Exception) { false }

internal fun sameMediaType(expected: String, actual: String): Boolean {
    val e = expected.substringBefore(";").trim().lowercase()
    val a = actual.substringBefore(";").trim().lowercase()
    if (e == a || e == "*/*") return true
    val (et, es) = e.split("/", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    val (at, asub) = a.split("/", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    return et == at && (es == "*" || es == asub)
}

/** One segment of a URL path: a literal (ExactValuePattern) or a named parameter. */
data class URLPathSegmentPattern(
    val pattern: Pattern,
    val key: String? = null,
    val typeAlias: String? = null,
) {
    fun isParameter(): Boolean = key != null && pattern !is ExactValuePattern

    fun matches(segment: String, resolver: Resolver): Result =
        if (pattern is ExactValuePattern) {
            val expected = (pattern.pattern as Value).toStringLiteral()
            if (expected == segment) Result.Success() else Result.Failure(resolver.mismatchMessages.mismatchMessage(expected, segment))
        } else matchText(pattern, segment, resolver)

    fun generate(resolver: Resolver): String =
        if (pattern is ExactValuePattern) (pattern.pattern as Value).toStringLiteral()
        else generateText(pattern, resolver.updateLookupForParam("PATH").let { r -> key?.let { r.updateLookupPath(null, KeyWithPattern(it, pattern)) } ?: r })

    fun toInternal(): String =
        if (pattern is ExactValuePattern) (pattern.pattern as Value).toStringLiteral()
        else "(${key ?: ""}:${typeNameOf(pattern)})"
}

private fun typeNameOf(pattern: Pattern): String =
    (pattern.typeAlias ?: pattern.typeName).removePrefix("(").removeSuffix(")")

/** A URL path made of literal and parameter segments, e.g. /pets/(id:number). */
data class HttpPathPattern(
    val pathSegmentPatterns: List<URLPathSegmentPattern>,
    val path: String,
) {
    fun pathParameters(): List<URLPathSegmentPattern> = pathSegmentPatterns.filter { it.isParameter() }

    /** Applies [block] to the segment patterns of the path. */
    fun <T> onPatterns(block: (List<URLPathSegmentPattern>) -> T): T = block(pathSegmentPatterns)

    fun matches(actualPath: String, resolver: Resolver): Result {
        val segments = pathSegments(actualPath)
        if (segments.size != pathSegmentPatterns.size)
            return Result.Failure(
                "Expected path with ${pathSegmentPatterns.size} segments (like $path) but got \"$actualPath\"",
                breadCrumb = "PATH",
            )
        val results = pathSegmentPatterns.zip(segments).map { (segmentPattern, segment) ->
            segmentPattern.matches(segment, resolver).let { r -> segmentPattern.key?.let { r.breadCrumb(it) } ?: r }
        }
        return Result.fromResults(results).breadCrumb("PATH")
    }

    fun generate(resolver: Resolver): String = "/" + pathSegmentPatterns.joinToString("/") { it.generate(resolver) }

    /** The path in the internal form, parameters written as (name:type). */
    fun toInternalPath(): String = "/" + pathSegmentPatterns.joinToString("/") { it.toInternal() }

    /** Values of the parameters in an actual path, by parameter name. */
    fun extractPathParams(actualPath: String, resolver: Resolver): Map<String, String> =
        pathSegmentPatterns.zip(pathSegments(actualPath)).filter { it.first.isParameter() }.associate { it.first.key!! to it.second }

    /** Values of each segment of an actual path: by parameter name, or by position "[i]" for literals (position 0 is the root). */
    fun toMapIndexed(actualPath: String, resolver: Resolver): Map<String, Value> {
        val segments = pathSegments(actualPath)
        val result = linkedMapOf<String, Value>("[0]" to StringValue(""))
        pathSegmentPatterns.zip(segments).forEachIndexed { index, (segmentPattern, segment) ->
            if (segmentPattern.isParameter()) {
                val value = try { segmentPattern.pattern.parse(segment, resolver) } catch (e: Exception) { StringValue(segment) }
                result[segmentPattern.key!!] = value
            } else result["[${index + 1}]"] = StringValue(segment)
        }
        return result
    }

    fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<HttpPathPattern>> = sequenceOf(HasValue(this))

    fun encompasses(other: HttpPathPattern, thisResolver: Resolver, otherResolver: Resolver): Result {
        if (pathSegmentPatterns.size != other.pathSegmentPatterns.size) return Result.Failure("Path $path does not match ${other.path}", breadCrumb = "PATH")
        return Result.fromResults(pathSegmentPatterns.zip(other.pathSegmentPatterns).map { (mine, theirs) ->
            mine.pattern.encompasses(theirs.pattern, thisResolver, otherResolver, emptySet()).let { r -> mine.key?.let { r.breadCrumb(it) } ?: r }
        }).breadCrumb("PATH")
    }

    override fun toString(): String = path

    companion object {
        fun from(path: String): HttpPathPattern = buildHttpPathPattern(path)
    }
}

internal fun pathSegments(path: String): List<String> =
    path.substringBefore("?").trim('/').let { if (it.isEmpty()) emptyList() else it.split("/") }

private fun patternForTypeName(type: String): Pattern = when (type.lowercase()) {
    "integer", "int", "long" -> NumberPattern(isDoubleFormat = false)
    else -> builtInPatternFor(type) ?: DeferredPattern("($type)")
}

/** Builds a path pattern from "/a/(id:number)/b" or "/a/{id}/b" (braces give string parameters). */
fun buildHttpPathPattern(path: String): HttpPathPattern {
    val rawPath = path.substringBefore("?").let { if (it.startsWith("http://") || it.startsWith("https://")) java.net.URI(it).rawPath else it }
    val segments = pathSegments(rawPath).map { segment ->
        when {
            segment.startsWith("(") && segment.endsWith(")") && ":" in segment -> {
                val name = segment.removeSurrounding("(", ")").substringBefore(":").trim()
                val type = segment.removeSurrounding("(", ")").substringAfter(":").trim()
                URLPathSegmentPattern(patternForTypeName(type), name)
            }
            segment.startsWith("{") && segment.endsWith("}") ->
                URLPathSegmentPattern(StringPattern(), segment.removeSurrounding("{", "}"))
            else -> URLPathSegmentPattern(ExactValuePattern(StringValue(segment)))
        }
    }
    return HttpPathPattern(segments, if (rawPath.startsWith("/")) rawPath else "/$rawPath")
}

/** Query parameter patterns of a request. Keys ending in "?" are optional. */
data class HttpQueryParamPattern(
    val queryPatterns: Map<String, Pattern> = emptyMap(),
    val additionalProperties: Pattern? = null,
) {
    fun matches(request: HttpRequest, resolver: Resolver): Result = matches(request.queryParams, resolver)

    fun matches(queryParams: QueryParameters, resolver: Resolver): Result {
        val results = queryPatterns.map { (rawKey, pattern) ->
            val key = bareKey(rawKey)
            val values = queryParams.getValues(key)
            when {
                values.isEmpty() -> if (isOptionalKey(rawKey)) Result.Success()
                    else Result.Failure(resolver.mismatchMessages.expectedKeyWasMissing("query param", key), breadCrumb = key)
                else -> Result.fromResults(values.map { matchText(pattern, it, resolver) }).breadCrumb(key)
            }
        }
        val declared = queryPatterns.keys.map { bareKey(it) }
        val unexpected = if (additionalProperties != null) queryParams.keys.filter { it !in declared }.map { key ->
            Result.fromResults(queryParams.getValues(key).map { matchText(additionalProperties, it, resolver) }).breadCrumb(key)
        } else queryParams.keys.filter { it !in declared }.map {
            if (resolver.findKeyErrorCheck.unexpectedKeys(queryPatterns.keys, setOf(it)).isEmpty()) Result.Success()
            else Result.Failure(resolver.mismatchMessages.unexpectedKey("query param", it), breadCrumb = it)
        }
        return Result.fromResults(results + unexpected).breadCrumb("QUERY-PARAMS")
    }

    fun generate(resolver: Resolver): List<Pair<String, String>> =
        queryPatterns.filterKeys { !isOptionalKey(it) || resolver.generateAllKeys }.map { (key, p) ->
            bareKey(key) to generateText(p, resolver.updateLookupForParam("QUERY"))
        }

    fun encompasses(other: HttpQueryParamPattern, thisResolver: Resolver, otherResolver: Resolver): Result =
        Result.fromResults(queryPatterns.map { (rawKey, thisPattern) ->
            val key = bareKey(rawKey)
            val otherEntry = other.queryPatterns.entries.firstOrNull { bareKey(it.key) == key }
            when {
                otherEntry == null -> if (isOptionalKey(rawKey)) Result.Success()
                    else Result.Failure("New query param \"$key\" is mandatory but was not in the older contract", breadCrumb = key)
                !isOptionalKey(rawKey) && isOptionalKey(otherEntry.key) ->
                    Result.Failure("Query param \"$key\" is optional in the older contract but mandatory in the newer", breadCrumb = key)
                else -> thisPattern.encompasses(otherEntry.value, thisResolver, otherResolver, emptySet()).breadCrumb(key)
            }
        })
}

/** One part of a multipart/form-data request body. */
data class MultiPartFormDataPattern(
    val name: String,
    val content: Pattern? = null,
    val contentType: String? = null,
    val isFile: Boolean = false,
)

/** The request side of a scenario. */
data class HttpRequestPattern(
    val headersPattern: HttpHeadersPattern = HttpHeadersPattern(),
    val httpPathPattern: HttpPathPattern? = null,
    val httpQueryParamPattern: HttpQueryParamPattern = HttpQueryParamPattern(),
    val method: String? = null,
    val body: Pattern = NoBodyPattern,
    val formFieldsPattern: Map<String, Pattern> = emptyMap(),
    val multiPartFormDataPattern: List<MultiPartFormDataPattern> = emptyList(),
    val securitySchemes: List<OpenAPISecurityScheme> = listOf(NoSecurityScheme()),
) {
    fun matchesPath(path: String, resolver: Resolver): Result =
        httpPathPattern?.matches(path, resolver) ?: Result.Success()

    fun matchesMethod(actual: String?): Result =
        if (method == null || method.equals(actual, ignoreCase = true)) Result.Success()
        else Result.Failure("Expected method $method but got $actual", breadCrumb = "METHOD")

    fun matchesSecurity(request: HttpRequest, resolver: Resolver): Result {
        if (securitySchemes.isEmpty()) return Result.Success()
        val results = securitySchemes.map { it.matches(request, resolver) }
        return results.firstOrNull { it.isSuccess() } ?: results.first()
    }

    fun matchesBody(request: HttpRequest, resolver: Resolver): Result {
        if (formFieldsPattern.isNotEmpty())
            return matchStringMap(formFieldsPattern, request.formFields, resolver, "form field", ignoreCase = false, allowUnexpected = false).breadCrumb("FORM-FIELDS")
        if (multiPartFormDataPattern.isNotEmpty()) {
            val results = multiPartFormDataPattern.map { part ->
                val key = bareKey(part.name)
                val actual = request.multiPartFormData.firstOrNull { it.name == key }
                when {
                    actual == null -> if (isOptionalKey(part.name)) Result.Success() else Result.Failure("Expected part named $key", breadCrumb = key)
                    part.content == null || part.isFile -> Result.Success()
                    else -> matchText(part.content, actual.content.toStringLiteral(), resolver).breadCrumb(key)
                }
            }
            return Result.fromResults(results).breadCrumb("MULTIPART-FORMDATA")
        }
        return matchBody(body, request.body, resolver).breadCrumb("BODY")
    }

    /** Matches method, path, query, headers, security and body, in that order. */
    fun matches(request: HttpRequest, resolver: Resolver): Result {
        matchesMethod(request.method).let { if (it is Result.Failure) return it }
        matchesPath(request.path ?: "/", resolver).let { if (it is Result.Failure) return it }
        val results = listOf(
            httpQueryParamPattern.matches(request, resolver),
            headersPattern.matches(request.headers.filterKeys { key -> !isSecurityHeader(key) }, resolver).breadCrumb("HEADERS"),
            matchesSecurity(request, resolver),
            matchesBody(request, resolver),
        )
        return Result.fromResults(results).breadCrumb("REQUEST")
    }

    private fun isSecurityHeader(key: String): Boolean =
        securitySchemes.any { it.headerNames().any { h -> h.equals(key, ignoreCase = true) } } &&
            headersPattern.pattern.keys.none { bareKey(it).equals(key, ignoreCase = true) }

    fun generate(resolver: Resolver): HttpRequest {
        var request = HttpRequest(
            method = method,
            path = httpPathPattern?.generate(resolver) ?: "/",
            headers = headersPattern.generate(resolver),
            queryParams = QueryParameters(httpQueryParamPattern.generate(resolver)),
        )
        request = when {
            formFieldsPattern.isNotEmpty() -> request.copy(formFields = formFieldsPattern.filterKeys { !isOptionalKey(it) }
                .map { (k, p) -> bareKey(k) to generateText(p, resolver) }.toMap())
            multiPartFormDataPattern.isNotEmpty() -> request.copy(multiPartFormData = multiPartFormDataPattern.filter { !isOptionalKey(it.name) }.map {
                MultiPartFormDataValue(it.name, it.content?.let { p -> resolver.generate(p) } ?: StringValue(""), it.contentType)
            })
            else -> request.copy(body = if (body is NoBodyPattern) NoBodyValue else resolver.generate(body))
        }
        return securitySchemes.firstOrNull()?.addTo(request, resolver) ?: request
    }

    /** The partial request completed: what it leaves out is generated, pattern tokens in its body are filled in. */
    fun fillInTheBlanks(request: HttpRequest, resolver: Resolver): HttpRequest {
        val generated = generate(resolver)
        val givenBody = request.body
        return request.copy(
            method = request.method ?: generated.method,
            path = request.path ?: generated.path,
            headers = generated.headers + request.headers,
            queryParams = if (request.queryParams.isEmpty()) generated.queryParams else request.queryParams,
            body = if (givenBody is NoBodyValue || givenBody === EmptyString) generated.body
            else body.fillInTheBlanks(givenBody, resolver).value,
        )
    }

    /** A pattern that matches exactly the given request (literal path, headers, query and body). */
    fun generateExactHttpRequestPatternFrom(request: HttpRequest, resolver: Resolver): HttpRequestPattern = copy(
        method = request.method ?: method,
        httpPathPattern = request.path?.let { path ->
            HttpPathPattern(pathSegments(path).map { URLPathSegmentPattern(ExactValuePattern(StringValue(it))) }, path)
        } ?: httpPathPattern,
        headersPattern = HttpHeadersPattern(request.headers.mapValues { ExactValuePattern(StringValue(it.value)) }),
        httpQueryParamPattern = HttpQueryParamPattern(request.queryParams.asMap().mapValues { ExactValuePattern(StringValue(it.value)) }),
        body = when (val requestBody = request.body) {
            is NoBodyValue -> body
            // Plain JSON, scalar and XML bodies match exactly; other values (e.g. a GraphQL query) give their own exact pattern.
            is io.ralraro.core.value.JSONComposite, is io.ralraro.core.value.ScalarValue, is io.ralraro.core.value.XMLValue ->
                if (requestBody.hasMatcherTemplate()) requestBody.exactMatchElseType() else ExactValuePattern(requestBody)
            else -> requestBody.exactMatchElseType()
        },
        formFieldsPattern = request.formFields.mapValues { ExactValuePattern(StringValue(it.value)) },
    )

    fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<HttpRequestPattern>> =
        body.newBasedOn(row, resolver).map { returnValue -> returnValue.ifValue { copy(body = it) } }

    fun encompasses(other: HttpRequestPattern, thisResolver: Resolver, otherResolver: Resolver): Result {
        val pathResult = if (httpPathPattern != null && other.httpPathPattern != null)
            httpPathPattern.encompasses(other.httpPathPattern, thisResolver, otherResolver) else Result.Success()
        return Result.fromResults(listOf(
            pathResult,
            httpQueryParamPattern.encompasses(other.httpQueryParamPattern, thisResolver, otherResolver).breadCrumb("QUERY-PARAMS"),
            headersPattern.encompasses(other.headersPattern, thisResolver, otherResolver).breadCrumb("HEADERS"),
            resolvedHop(body, thisResolver).encompasses(resolvedHop(other.body, otherResolver), thisResolver, otherResolver, emptySet()).breadCrumb("BODY"),
        )).breadCrumb("REQUEST")
    }
}

internal fun matchBody(pattern: Pattern, body: Value, resolver: Resolver): Result {
    val resolved = resolvedHop(pattern, resolver)
    if (resolved is NoBodyPattern) return resolved.matches(body, resolver)
    val value = if (body is StringValue && resolved !is StringPattern && !(resolved is ExactValuePattern && resolved.pattern is StringValue)) {
        try { resolved.parse(body.string, resolver) } catch (e: Exception) { body }
    } else if (body is NoBodyValue) EmptyString else body
    return resolved.matches(value, resolver)
}

/** The response side of a scenario. */
data class HttpResponsePattern(
    val headersPattern: HttpHeadersPattern = HttpHeadersPattern(),
    val status: Int = 0,
    val body: Pattern = NoBodyPattern,
) {
    constructor(response: HttpResponse) : this(
        HttpHeadersPattern(response.headers.mapValues { ExactValuePattern(StringValue(it.value)) }),
        response.status,
        ExactValuePattern(response.body),
    )

    fun matchesStatus(actual: Int): Result =
        if (status == actual) Result.Success()
        else Result.Failure("Expected status $status, actual was status $actual", breadCrumb = "STATUS")

    fun matches(response: HttpResponse, resolver: Resolver): Result {
        matchesStatus(response.status).let { if (it is Result.Failure) return it.breadCrumb("RESPONSE") }
        return Result.fromResults(listOf(
            headersPattern.matches(response.headers, resolver).breadCrumb("HEADERS"),
            matchBody(body, response.body, resolver).breadCrumb("BODY"),
        )).breadCrumb("RESPONSE")
    }

    fun generateResponse(resolver: Resolver): HttpResponse = HttpResponse(
        status = status,
        headers = headersPattern.generate(resolver),
        body = if (body is NoBodyPattern) EmptyString else resolver.generate(body),
    )

    /** The partial response completed: what it leaves out is generated, pattern tokens in its body are filled in. */
    fun fillInTheBlanks(response: HttpResponse, resolver: Resolver): HttpResponse {
        val generated = generateResponse(resolver)
        val givenBody = response.body
        return response.copy(
            status = if (response.status == 0) generated.status else response.status,
            headers = generated.headers + response.headers,
            body = if (givenBody is NoBodyValue || givenBody === EmptyString) generated.body
            else body.fillInTheBlanks(givenBody, resolver).value,
        )
    }

    fun encompasses(other: HttpResponsePattern, thisResolver: Resolver, otherResolver: Resolver): Result {
        if (status != other.status) return Result.Failure("Status $status does not match ${other.status}", breadCrumb = "STATUS")
        return Result.fromResults(listOf(
            headersPattern.encompasses(other.headersPattern, thisResolver, otherResolver).breadCrumb("HEADERS"),
            resolvedHop(body, thisResolver).encompasses(resolvedHop(other.body, otherResolver), thisResolver, otherResolver, emptySet()).breadCrumb("BODY"),
        )).breadCrumb("RESPONSE")
    }
}

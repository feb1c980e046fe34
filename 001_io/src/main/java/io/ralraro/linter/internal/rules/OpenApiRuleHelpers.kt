/*
 * Provides the shared checks that OpenAPI lint rules use: they read Jackson nodes from the syntax
 * model and report problems through the lint context under a rule id and config. They decide
 * whether operations are secured, whether responses carry a schema, headers or rate-limit headers,
 * and they list security schemes from both components/securitySchemes and the older
 * securityDefinitions map. For security, an operation's own security entry is weighed against the
 * document's root security array. Node lookups go through getNodeAt, which tries the canonical
 * location first. The OpenApiRuleHelpers object forwards most of these functions, taking the
 * context as an ordinary parameter.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.SourceLocation

import java.net.URI

/**
 * Looks up location/responses/statusCode, so statusCode "200" reads responses/200. A missing or
 * non-object response is reported at the responses location and the check stops there. Only an
 * object response is then checked for a schema.
 */
internal fun checkResponseSchema(
    lintContext: LintContext,
    config: RuleConfig,
    location: SourceLocation,
    statusCode: String,
    ruleId: String,
) {
    val responsesLocation = location.child("responses").child(statusCode)
    val responseNode = lintContext.getNodeAt(responsesLocation)

    if (responseNode == null || !responseNode.isObject) {
        lintContext.reportProblem(
            ruleId = ruleId,
            config = config,
            message = "Operations should define `$statusCode` response.",
            location = location.child("responses"),
        )
        return
    }

    val hasSchema = hasResponseSchema(responseNode)
    if (!hasSchema) {
        lintContext.reportProblem(
            ruleId = ruleId,
            config = config,
            message = "Operations should define schema for `$statusCode` response.",
            location = responsesLocation,
        )
    }
}

/**
 * Only operations whose lowercased method is in methods are checked, so methods must hold
 * lowercase names such as "post". Operations whose node does not resolve are skipped without a
 * report.
 */
internal fun checkOperationSecurity(
    lintContext: LintContext,
    config: RuleConfig,
    ruleId: String,
    methods: Set<String>,
    message: String,
) {
    // The root counts as secured only when it is a non-empty array that does not consist only of
    // empty objects. A missing root, [] or [{}] leaves rootSecured false.
    val rootSecured =
        lintContext.syntaxModel.getDocument()?.get("security")?.let { it.isNonEmptyArray() && !it.isEmptySecurity() } == true

    lintContext.syntaxModel
        .getOperations()
        .filter { operation -> operation.method.lowercase() in methods }
        .forEach { operation ->
            val node = lintContext.syntaxModel.resolveNode(operation.location) ?: return@forEach
            val operationSecurity = node["security"]

            // An operation-level security entry overrides the root one
            val secured =
                operationSecurity?.let { it.isNonEmptyArray() && !it.isEmptySecurity() } == true ||
                    (operationSecurity == null && rootSecured)

            // Example: with root security [{api_key: []}], an operation security of [] gives
            // false, because a present entry replaces the root. With no operation entry, the same
            // root gives true.
            if (!secured) {
                lintContext.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = message,
                    location = operation.location.child("security"),
                )
            }
        }
}

/**
 * Always reports under the fixed id require-oauth-scopes, whatever rule calls it. A requirement
 * key found in oauthTypes whose value is not an array or is an empty array is reported at
 * location/index/key. For example, [{oauth: []}] with oauthTypes {oauth} reports at
 * location/0/oauth. Non-array input and non-object items are ignored.
 */
internal fun checkOAuthScopes(
    securityNode: JsonNode?,
    location: SourceLocation,
    oauthTypes: Set<String>,
    lintContext: LintContext,
    config: RuleConfig,
) {
    if (securityNode == null || !securityNode.isArray) return

    securityNode.forEachIndexed { index, item ->
        if (!item.isObject) return@forEachIndexed
        item.properties().forEach { (schemeName, scopes) ->
            if (schemeName in oauthTypes && (!scopes.isArray || !scopes.any())) {
                lintContext.reportProblem(
                    ruleId = "require-oauth-scopes",
                    config = config,
                    message = "OAuth2 and OpenID Connect security requirements should declare at least one scope.",
                    location = location.child(index.toString()).child(schemeName),
                )
            }
        }
    }
}

/**
 * Accepts an object schema directly on the response, or an object schema under any media type in
 * content. For example, content {application/json: {schema: {...}}} gives true, while a non-object
 * schema value does not count.
 */
internal fun hasResponseSchema(responseNode: JsonNode): Boolean {
    if (responseNode.path("schema").isObject) return true

    val content = responseNode.path("content")
    if (!content.isObject) return false

    return content.properties().any { (_, mediaType) -> mediaType.path("schema").isObject }
}

/**
 * Header names are compared ignoring case, so X-Request-Id matches x-request-id. A missing or
 * non-object headers value gives false.
 */
internal fun hasHeader(
    responseNode: JsonNode,
    headerName: String,
): Boolean {
    val headers = responseNode.path("headers")
    if (!headers.isObject) return false

    return headers.fieldNames().asSequence().any { name -> name.equals(headerName, ignoreCase = true) }
}

/**
 * Header names are lowercased first, so the groups below must stay lowercase. For example,
 * RateLimit-Limit alone matches no group, because its group also needs ratelimit-reset.
 */
internal fun hasRateLimitHeaders(responseNode: JsonNode): Boolean {
    val headers =
        responseNode
            .path("headers")
            .takeIf(JsonNode::isObject)
            ?.fieldNames()
            ?.asSequence()
            ?.map { it.lowercase() }
            ?.toSet()
            .orEmpty()

    if (headers.isEmpty()) return false

    // Any one complete group of headers is enough
    return listOf(
        setOf("x-ratelimit-limit"),
        setOf("x-rate-limit-limit"),
        setOf("ratelimit-limit", "ratelimit-reset"),
        setOf("ratelimit"),
    ).any { variant -> variant.all(headers::contains) }
}

/**
 * Only 2xx and 4xx are accepted, so 300, 500 and 199 give false.
 */
internal fun isStatusAcceptable(statusCode: Int): Boolean = statusCode in 200..299 || statusCode in 400..499

/**
 * Unlike checkOperationSecurity, an operation security value that is neither all-empty nor holding
 * a named requirement, including a missing one or a non-array, falls back to the root. An
 * all-empty entry such as [{}] returns false at once.
 */
internal fun isSecured(
    lintContext: LintContext,
    location: SourceLocation,
): Boolean {
    lintContext.syntaxModel.resolveNode(location)?.get("security")?.let { security ->
        if (security.isEmptySecurity()) return false
        if (security.hasSecurityRequirement()) return true
    }

    // A missing or non-array root gives false, and so does an array with no object that has a
    // field.
    return lintContext.syntaxModel
        .getDocument()
        ?.get("security")
        ?.takeIf(JsonNode::isArray)
        ?.let { security ->
            !security.isEmptySecurity() && security.hasSecurityRequirement()
        }
        ?: false
}

// An empty array, or one holding only empty objects, explicitly disables security
internal fun JsonNode.isEmptySecurity(): Boolean =
    isArray && (isEmpty || all { item -> item.isObject && item.size() == 0 })

/**
 * At least one object item with at least one field is required, so [{}] and ["x"] give false.
 */
internal fun JsonNode.hasSecurityRequirement(): Boolean =
    isArray && any { item -> item.isObject && item.fieldNames().asSequence().any() }

/**
 * The receiver is nullable, so this can be called directly on a node lookup that may be absent.
 */
internal fun JsonNode?.isNonEmptyArray(): Boolean = this != null && isArray && !isEmpty

internal fun isHttpsUrl(value: String): Boolean =
    runCatching { URI(value).scheme.equals("https", ignoreCase = true) }.getOrDefault(false)

/**
 * Returns the components entries followed by the securityDefinitions entries. Each location points
 * at the containing map, not at the scheme itself. A missing document gives an empty list, and a
 * name present in both maps appears twice.
 */
internal fun LintContext.getSecuritySchemes(): List<Triple<String, JsonNode, SourceLocation>> {
    val root = syntaxModel.getDocument() ?: return emptyList()

    val components = root.path("components").path("securitySchemes")
    val modern =
        if (components.isObject) {
            components.properties().map { (name, node) ->
                Triple(name, node, SourceLocation(semanticModel.document.source, "#/components/securitySchemes"))
            }
        } else {
            emptyList()
        }

    val legacy = root.path("securityDefinitions")
    val older =
        if (legacy.isObject) {
            legacy.properties().map { (name, node) ->
                Triple(name, node, SourceLocation(semanticModel.document.source, "#/securityDefinitions"))
            }
        } else {
            emptyList()
        }

    return modern + older
}

/**
 * Matching is case-sensitive: user_id, user-id and userid match, as does any longer name ending in
 * id such as paid. userId and ID do not match.
 */
internal fun isIdField(fieldName: String): Boolean =
    fieldName == "id" || fieldName.endsWith("_id") || fieldName.endsWith("-id") ||
        (fieldName.endsWith("id") && fieldName.length > 2)

/**
 * type may be a single string or an array of strings, so type [string, null] matches both "string"
 * and "null". A missing type or any other shape gives false.
 */
internal fun hasType(
    node: JsonNode,
    type: String,
): Boolean {
    val header = node["type"] ?: return false
    return when {
        header.isTextual -> header.asText() == type
        header.isArray -> header.any { item -> item.isTextual && item.asText() == type }
        else -> false
    }
}

// Falls back to the unresolved location when the resolved one has no node
internal fun LintContext.getNodeAt(location: SourceLocation): JsonNode? {
    val enriched = syntaxModel.canonicalLocation(location)
    return syntaxModel.resolveNode(enriched) ?: syntaxModel.resolveNode(location)
}

/**
 * Object form of the helpers above, for rules that call them as `OpenApiRuleHelpers.name(...)`
 * with the lint context passed first.
 */
internal object OpenApiRuleHelpers {
    fun checkResponseSchema(lintContext: LintContext, config: RuleConfig, location: SourceLocation, statusCode: String, ruleId: String) =
        io.ralraro.linter.internal.rules.checkResponseSchema(lintContext, config, location, statusCode, ruleId)

    fun checkOperationSecurity(lintContext: LintContext, config: RuleConfig, ruleId: String, methods: Set<String>, message: String) =
        io.ralraro.linter.internal.rules.checkOperationSecurity(lintContext, config, ruleId, methods, message)

    fun checkOAuthScopes(securityNode: JsonNode?, location: SourceLocation, oauthTypes: Set<String>, lintContext: LintContext, config: RuleConfig) =
        io.ralraro.linter.internal.rules.checkOAuthScopes(securityNode, location, oauthTypes, lintContext, config)

    fun hasRateLimitHeaders(responseNode: JsonNode): Boolean = io.ralraro.linter.internal.rules.hasRateLimitHeaders(responseNode)

    fun isStatusAcceptable(statusCode: Int): Boolean = io.ralraro.linter.internal.rules.isStatusAcceptable(statusCode)

    fun isSecured(lintContext: LintContext, location: SourceLocation): Boolean =
        io.ralraro.linter.internal.rules.isSecured(lintContext, location)

    fun isHttpsUrl(value: String): Boolean = io.ralraro.linter.internal.rules.isHttpsUrl(value)

    /**
     * getSecuritySchemes and getNodeAt are top-level extensions on LintContext, so these two
     * wrappers turn the receiver into the first parameter.
     */
    fun getSecuritySchemes(lintContext: LintContext): List<Triple<String, JsonNode, SourceLocation>> =
        lintContext.getSecuritySchemes()

    fun isIdField(fieldName: String): Boolean = io.ralraro.linter.internal.rules.isIdField(fieldName)

    fun hasType(node: JsonNode, type: String): Boolean = io.ralraro.linter.internal.rules.hasType(node, type)

    fun getNodeAt(lintContext: LintContext, location: SourceLocation): JsonNode? = lintContext.getNodeAt(location)
}

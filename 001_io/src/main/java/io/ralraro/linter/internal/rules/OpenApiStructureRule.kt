/*
 * Checks the structural shape of an OpenAPI or Swagger document and reports each violation through
 * reportProblem, with a JSON-pointer location. apply is the entry point: with the
 * minimalOas3ValidationOnly option it checks only the openapi version and paths; otherwise it
 * reads the parsed root and the detected spec version and runs a fixed sequence of checks. Some
 * checks walk the root node directly: root fields, info, paths, servers, tags, security and
 * component schemas. Others visit nodes through syntaxModel.forEachNode and decide by key and by
 * the pointer-text heuristics isSchemaPath, isRequiredPath, isEnumPath and isRefPath. The class
 * keeps no mutable state, so each apply call works only from the LintContext and RuleConfig it is
 * given.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.engine.ref.JsonUtils
import io.ralraro.linter.internal.engine.ref.RefResolver
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

/**
 * Holds only the four constant overrides below. Every helper takes its inputs as parameters and
 * reports through reportProblem.
 */
internal class OpenApiStructureRule : LintRule {
    /**
     * This id is passed to every reportProblem call in the class, so all problems found here carry
     * it.
     */
    override val ruleId: String = "struct"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: LintCategory = LintCategory.METADATA
    override val context: LintScope = LintScope.S

    override fun configFor(strictness: Strictness): RuleConfig {
        // Passes the requested strictness together with Strictness.STARTER to severityFor, which
        // builds the RuleConfig that apply later receives.
        return severityFor(strictness, Strictness.STARTER)
    }

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        // The option is compared with == true, so a missing key or a non-Boolean value such as the
        // string "true" falls through to the full set of checks.
        if (config.options["minimalOas3ValidationOnly"] == true) {
            checkOpenApiVersion(lintContext, config)
            return
        }

        // Without a parsed document the rule stops without reporting anything.
        val root = lintContext.syntaxModel.getDocument() ?: return
        // The version selects branches in the root, paths, security and discriminator checks
        // below.
        val version = lintContext.semanticModel.document.version

        // The checks do not depend on each other's results. Changing this order only changes the
        // order of the reportProblem calls.
        checkRootFields(root, version, lintContext, config)
        checkInfo(root, lintContext, config)
        checkLengthKeywords(lintContext, config)
        checkTypeKeyword(lintContext, config)
        checkRequiredKeyword(lintContext, config)
        checkEnumKeyword(lintContext, config)
        // Besides the path items, checkPaths also runs the servers and tags checks.
        checkPaths(root, version, lintContext, config)
        checkSecurity(root, version, lintContext, config)
        // The discriminator check returns immediately unless the version is OAS3_2.
        checkDiscriminator(version, lintContext, config)
        checkXmlNodeTypes(lintContext, config)
        checkSchemas(root, lintContext, config)
        checkSchemaRefs(lintContext, config)
    }

    // ── OpenAPI version and root fields ────────────────────────────────────────

    private fun checkOpenApiVersion(lintContext: LintContext, config: RuleConfig) {
        // Used only in minimal mode; it repeats the version and paths checks of the full mode with
        // stricter version rules.
        val root = lintContext.syntaxModel.getDocument() ?: return
        val openApiNode = root["openapi"]
        // Reports when openapi is absent, is not a string, or does not start with "3.". A
        // swagger-only document, or a numeric openapi value such as 3.0, is therefore reported as
        // having no version.
        if (openApiNode == null || !openApiNode.isTextual || !openApiNode.asText().startsWith("3.")) {
            reportProblem(lintContext, ruleId, config, "OpenAPI version is missing.", sourceLocation(lintContext, "#/openapi"))
        }
        // root["paths"] is read only after has returns true, so it is not Kotlin null here. An
        // explicit JSON null counts the same as absence, while an empty object passes.
        if (!root.has("paths") || root["paths"].isNull) {
            reportProblem(lintContext, ruleId, config, "The field `paths` must be present on this level.", sourceLocation(lintContext, "#/paths"))
        }
    }

    private fun checkRootFields(
        root: JsonNode,
        version: OpenApiSpecVersion,
        lintContext: LintContext,
        config: RuleConfig,
    ) {
        // Only the presence of either key is tested; its value is not inspected in full mode.
        if (!root.has("openapi") && !root.has("swagger")) {
            reportProblem(lintContext, ruleId, config, "OpenAPI version is missing.", sourceLocation(lintContext, "#/openapi"))
        }
        if (!root.has("info")) {
            // The missing-info problem points at the root "#/", not at "#/info".
            reportProblem(lintContext, ruleId, config, "The field `info` must be present on this level.", sourceLocation(lintContext, "#/"))
        }

        // OAS3_1 and OAS3_2 accept a document with only components or webhooks. Every other
        // version, including OAS3_0 and OAS2, requires paths.
        when (version) {
            OpenApiSpecVersion.OAS3_1, OpenApiSpecVersion.OAS3_2 -> {
                if (!root.has("paths") && !root.has("components") && !root.has("webhooks")) {
                    reportProblem(
                        lintContext,
                        ruleId,
                        config,
                        "Must contain at least one of the following fields: paths, components, webhooks.",
                        sourceLocation(lintContext, "#/"),
                    )
                }
            }
            else -> {
                // Reached for OAS2 and OAS3_0.
                if (!root.has("paths")) {
                    reportProblem(lintContext, ruleId, config, "The field `paths` must be present on this level.", sourceLocation(lintContext, "#/"))
                }
            }
        }

        // Unknown root properties are reported only for OAS3_2. The "${'$'}self" entry builds the
        // literal key "$self", and x- extensions pass through checkUnknownProperties.
        if (version == OpenApiSpecVersion.OAS3_2) {
            checkUnknownProperties(
                node = root,
                path = "#",
                allowed =
                    setOf(
                        "openapi",
                        "info",
                        "jsonSchemaDialect",
                        "servers",
                        "paths",
                        "webhooks",
                        "components",
                        "security",
                        "tags",
                        "externalDocs",
                        "${'$'}self",
                    ),
                lintContext = lintContext,
                config = config,
            )
        }
    }

    // ── Info ──────────────────────────────────────────────────────────────────

    private fun checkInfo(
        root: JsonNode,
        lintContext: LintContext,
        config: RuleConfig,
    ) {
        // An explicit null info gets its own type error and skips the title check. A missing info
        // was already reported by checkRootFields and reaches the next line as Kotlin null.
        if (root.has("info") && root["info"].isNull) {
            reportProblem(lintContext, ruleId, config, "Expected type `Info` (object) but got `null`", sourceLocation(lintContext, "#/info"))
            return
        }
        val info = root["info"]
        // A referenced info is not checked for title. An info that is a string or an array passes
        // silently, because both tests require isObject.
        if (info?.isObject == true && info.has("\$ref")) return
        if (info?.isObject == true && !info.has("title")) {
            reportProblem(lintContext, ruleId, config, "The field `title` must be present on this level.", sourceLocation(lintContext, "#/info"))
        }
    }

    // ── Non-negative keywords (minItems, minLength, etc.) ──────────────────────

    private fun checkLengthKeywords(lintContext: LintContext, config: RuleConfig) {
        // Any numeric value below zero for these keys is reported. Zero passes, so minLength 0 and
        // multipleOf 0 are both accepted by this check.
        val lengthKeywords =
            setOf(
                "minItems",
                "maxItems",
                "minLength",
                "maxLength",
                "multipleOf",
                "minProperties",
                "maxProperties",
            )
        // checkNonNegative matches on the key alone, with no pointer filter. Any property with one
        // of these names that forEachNode visits is checked, wherever it sits.
        lintContext.syntaxModel.forEachNode { located -> checkNonNegative(lengthKeywords, lintContext, config, located) }
    }

    // ── Type keyword ──────────────────────────────────────────────────────────

    private fun checkTypeKeyword(lintContext: LintContext, config: RuleConfig) {
        // "null" is accepted alongside the classic schema types. Only string values are examined,
        // so a type array such as ["string","null"] is never reported here.
        val allowedTypes = setOf("object", "array", "string", "number", "integer", "boolean", "null")
        // Only pointers that isSchemaPath accepts are checked. A type under a security scheme or
        // inside an example is therefore ignored.
        lintContext.syntaxModel.forEachNode { located -> checkTypeValue(allowedTypes, lintContext, config, located) }
    }

    // ── Enum keyword ──────────────────────────────────────────────────────────

    private fun checkEnumKeyword(lintContext: LintContext, config: RuleConfig) {
        // checkEnumValue selects nodes by pointer only (through isEnumPath), not by key.
        lintContext.syntaxModel.forEachNode { located -> checkEnumValue(lintContext, config, located) }
    }

    // ── Required keyword ──────────────────────────────────────────────────────

    private fun checkRequiredKeyword(lintContext: LintContext, config: RuleConfig) {
        // Reports a required keyword that is not an array, but only inside schema-like pointers;
        // booleans on parameters and request bodies are excluded.
        lintContext.syntaxModel.forEachNode { located -> checkRequiredValue(lintContext, config, located) }
    }

    // ── Paths ─────────────────────────────────────────────────────────────────

    private fun checkPaths(
        root: JsonNode,
        version: OpenApiSpecVersion,
        lintContext: LintContext,
        config: RuleConfig,
    ) {
        // Servers and tags are checked from the root before the per-path loop; they do not depend
        // on any path item.
        checkServers(root, version, lintContext, config)
        checkTags(root, version, lintContext, config)

        // Path items come from the semantic model. An entry whose node cannot be resolved, or is
        // not an object, is skipped without a report.
        lintContext.semanticModel.paths().forEach { pathRef ->
            val pathNode = lintContext.syntaxModel.resolveNode(pathRef.location) ?: return@forEach
            if (!pathNode.isObject) return@forEach

            // When the location carries no pointer, one is built from the path text. For example,
            // "/pets/{id}" becomes "#/paths/~1pets~1{id}".
            val pathPointer = pathRef.location.pointer ?: "#/paths/${escapePointer(pathRef.path)}"
            // Problems for this path item and its operations use the pathRef's own source rather
            // than the root document's source.
            val source = pathRef.location.source.absoluteRef

            // Path-item keys are checked against the HTTP method names plus $ref, summary,
            // description, servers and parameters. OAS3_2 also allows query and
            // additionalOperations.
            checkUnknownProperties(
                node = pathNode,
                path = pathPointer,
                allowed = commonOperationFields(version),
                lintContext = lintContext,
                config = config,
                source = source,
            )

            // A method key whose value is not an object is not checked further. Non-method keys
            // were already handled by the unknown-property check above.
            pathNode.properties().forEach { (method, operation) ->
                if (isHttpMethod(method, version) && operation.isObject) {
                    checkOperation(operation, joinPointer(pathPointer, method), version, lintContext, config, source)
                } else if (method == "additionalOperations" && version == OpenApiSpecVersion.OAS3_2 && operation.isObject) {
                    operation.properties().forEach { (operationName, additionalOperation) ->
                        if (additionalOperation.isObject) {
                            checkOperation(
                                additionalOperation,
                                joinPointer(joinPointer(pathPointer, "additionalOperations"), operationName),
                                version,
                                lintContext,
                                config,
                                source,
                            )
                        }
                    }
                }
            }
        }
    }

    private fun checkOperation(
        operation: JsonNode,
        path: String,
        version: OpenApiSpecVersion,
        lintContext: LintContext,
        config: RuleConfig,
        source: String,
    ) {
        // Operation keys are checked against the version's list; OAS2 allows consumes, produces
        // and schemes, while OAS3 allows requestBody, callbacks and servers.
        checkUnknownProperties(
            node = operation,
            path = path,
            allowed = operationFields(version),
            lintContext = lintContext,
            config = config,
            source = source,
        )
        // The index needs no escaping, so the pointer is built by interpolation, as in
        // ".../get/parameters/2".
        operation.path("parameters").takeIf { it.isArray }?.forEachIndexed { index, parameter ->
            checkParameter(parameter, "$path/parameters/$index", version, lintContext, config)
        }

        // A responses value that is not an object is skipped. Each entry is checked for both its
        // key and its body.
        operation.path("responses").takeIf { it.isObject }?.properties()?.forEach { (responseCode, response) ->
            if (!isValidResponseCode(responseCode)) {
                reportProblem(
                    lintContext,
                    ruleId,
                    config,
                    "The field `$responseCode` is not allowed here.",
                    SourceLocation(source, joinPointer(joinPointer(path, "responses"), responseCode)),
                )
            }
            if (response.isObject) {
                val responsePointer = joinPointer(joinPointer(path, "responses"), responseCode)
                // Referenced responses are exempt, because their description lives in the target.
                if (!response.has("\$ref") && !response.has("description")) {
                    reportProblem(
                        lintContext,
                        ruleId,
                        config,
                        "The field `description` must be present on this level.",
                        SourceLocation(source, responsePointer),
                    )
                }
                // A header that is not an object, or that uses $ref, is skipped.
                response.path("headers").takeIf { it.isObject }?.properties()?.forEach { (headerName, header) ->
                    if (!header.isObject || header.has("\$ref")) return@forEach
                    // A header needs either `schema` or `content` (or `type` in OAS 2); having both
                    // is not reported here.
                    if (!header.has("schema") && !header.has("content") && !(version == OpenApiSpecVersion.OAS2 && header.has("type"))) {
                        // The pointer ends in the header name, escaped by joinPointer, for example
                        // ".../responses/200/headers/X-Rate".
                        val headersPointer = joinPointer(responsePointer, "headers")
                        reportProblem(
                            lintContext,
                            ruleId,
                            config,
                            "Must contain at least one of the following fields: schema, content.",
                            SourceLocation(source, joinPointer(headersPointer, headerName)),
                        )
                    }
                }
            }
        }
    }

    private fun checkParameter(
        parameter: JsonNode,
        path: String,
        version: OpenApiSpecVersion,
        lintContext: LintContext,
        config: RuleConfig,
    ) {
        // Referenced parameters and non-object entries are skipped silently.
        if (!parameter.isObject || parameter.has("\$ref")) return

        val hasName = parameter.has("name")
        val hasIn = parameter.has("in")
        // location is null when "in" is missing or is not a string. In OAS2 that falls to the else
        // branch, so the non-body shape rules apply.
        val location =
            parameter.path("in").takeIf { it.isTextual }?.asText()

        val shapeOk =
            when (version) {
                // An OAS2 body parameter needs a schema. Any other OAS2 parameter passes with
                // type, schema or content.
                OpenApiSpecVersion.OAS2 -> {
                    when (location) {
                        "body" -> parameter.has("schema")
                        else -> parameter.has("type") || parameter.has("schema") || parameter.has("content")
                    }
                }
                else -> {
                    // In OAS3 a parameter with only type and no schema or content fails the shape
                    // check.
                    parameter.has("schema") || parameter.has("content")
                }
            }

        // A missing name, a missing in and a bad shape all produce the same single message at the
        // parameter's pointer.
        if (!hasName || !hasIn || !shapeOk) {
            reportProblem(lintContext, ruleId, config, "Invalid parameter shape.", sourceLocation(lintContext, path))
        }
    }

    // ── Servers ───────────────────────────────────────────────────────────────

    private fun checkServers(
        root: JsonNode,
        version: OpenApiSpecVersion,
        lintContext: LintContext,
        config: RuleConfig,
    ) {
        // path() yields a missing node rather than Kotlin null, so an absent servers key just
        // fails isArray.
        val servers = root.path("servers")
        if (!servers.isArray) return

        servers.forEachIndexed { index, server ->
            if (!server.isObject) return@forEachIndexed
            // name is allowed on a server only in OAS3_2.
            val allowed = buildSet {
                addAll(setOf("url", "description", "variables"))
                if (version == OpenApiSpecVersion.OAS3_2) add("name")
            }
            // Unlike path items, server problems are located in the root document's source.
            checkUnknownProperties(server, "#/servers/$index", allowed, lintContext, config)
            // Only the type of url is checked; a server without url is not reported here.
            server["url"]?.let { url ->
                if (!url.isTextual) {
                    reportProblem(
                        lintContext,
                        ruleId,
                        config,
                        "Expected type `string` but got `${typeName(url)}`.",
                        sourceLocation(lintContext, "#/servers/$index/url"),
                    )
                }
            }
        }
    }

    // ── Tags ──────────────────────────────────────────────────────────────────

    private fun checkTags(
        root: JsonNode,
        version: OpenApiSpecVersion,
        lintContext: LintContext,
        config: RuleConfig,
    ) {
        // A tags value that is not an array is ignored.
        val tags = root.path("tags")
        if (!tags.isArray) return

        // Non-object entries are skipped, but the index still counts them, so "#/tags/2" matches
        // the array position.
        tags.forEachIndexedObjects { index, tag ->
            val allowed = buildSet {
                addAll(setOf("name", "description", "externalDocs"))
                // summary, parent and kind are allowed on tags only in OAS3_2.
                if (version == OpenApiSpecVersion.OAS3_2) addAll(setOf("summary", "parent", "kind"))
            }
            checkUnknownProperties(tag, "#/tags/$index", allowed, lintContext, config)
        }
    }

    // ── Security ──────────────────────────────────────────────────────────────

    private fun checkSecurity(
        root: JsonNode,
        version: OpenApiSpecVersion,
        lintContext: LintContext,
        config: RuleConfig,
    ) {
        // OAS2 documents use root securityDefinitions, and the OAS3 versions use
        // components.securitySchemes.
        when (version) {
            OpenApiSpecVersion.OAS3_0, OpenApiSpecVersion.OAS3_1, OpenApiSpecVersion.OAS3_2 ->
                checkSecuritySchemes(root, version, lintContext, config)
            OpenApiSpecVersion.OAS2 ->
                checkSecurityDefinitions(root, lintContext, config)
        }
    }

    private fun checkSecurityDefinitions(
        root: JsonNode,
        lintContext: LintContext,
        config: RuleConfig,
    ) {
        // Only the OAS2 root securityDefinitions object is checked.
        val definitions = root.path("securityDefinitions")
        if (!definitions.isObject) return

        definitions.properties().forEach { (name, scheme) ->
            if (!scheme.isObject) return@forEach
            val pointer = "#/securityDefinitions/${escapePointer(name)}"
            // A type that is missing, not a string, or not one of the three names matches no
            // branch, and the scheme is not checked.
            val type = scheme.path("type").takeIf { it.isTextual }?.asText()
            when (type) {
                "apiKey" -> {
                    // apiKey schemes get a hint: a stray "flows" key produces the message
                    // suggesting "flow".
                    checkUnknownPropertiesWithHints(
                        node = scheme,
                        path = pointer,
                        allowed = setOf("type", "name", "in", "description"),
                        hints = mapOf("flows" to "flow"),
                        lintContext = lintContext,
                        config = config,
                    )
                }
                "oauth2" -> {
                    // name and in are forbidden here yet also listed in allowed below. Each is
                    // therefore reported once, with "not allowed", rather than a second time as
                    // unexpected.
                    checkForbiddenProperties(scheme, pointer, setOf("name", "in"), lintContext, config)
                    checkUnknownProperties(
                        node = scheme,
                        path = pointer,
                        allowed = setOf("type", "flow", "authorizationUrl", "tokenUrl", "scopes", "description", "name", "in"),
                        lintContext = lintContext,
                        config = config,
                    )
                    // The implicit flow must not carry tokenUrl, and password or application flows
                    // must not carry authorizationUrl. Any other flow value adds no check.
                    when (scheme.path("flow").asText()) {
                        "implicit" -> checkForbiddenProperties(scheme, pointer, setOf("tokenUrl"), lintContext, config)
                        "password", "application" -> checkForbiddenProperties(scheme, pointer, setOf("authorizationUrl"), lintContext, config)
                    }
                }
                "basic" -> {
                    // A basic scheme may carry only type, description and extensions. Every oauth2
                    // or apiKey field is reported as not allowed.
                    checkForbiddenProperties(
                        scheme,
                        pointer,
                        setOf("name", "in", "flow", "authorizationUrl", "tokenUrl", "scopes"),
                        lintContext,
                        config,
                    )
                    // The allowed set repeats the forbidden fields so they are not reported a
                    // second time as unexpected.
                    checkUnknownProperties(
                        node = scheme,
                        path = pointer,
                        allowed = setOf("type", "description", "name", "in", "flow", "authorizationUrl", "tokenUrl", "scopes"),
                        lintContext = lintContext,
                        config = config,
                    )
                }
            }
        }
    }

    private fun checkSecuritySchemes(
        root: JsonNode,
        version: OpenApiSpecVersion,
        lintContext: LintContext,
        config: RuleConfig,
    ) {
        // Missing components or securitySchemes give a missing node, and the check returns.
        val schemes = root.path("components").path("securitySchemes")
        if (!schemes.isObject) return

        schemes.properties().forEach { (name, scheme) ->
            if (!scheme.isObject) return@forEach
            val pointer = "#/components/securitySchemes/${escapePointer(name)}"
            // Any other type value, or a missing one, falls to else and gets no property check.
            when (val type = scheme.path("type").asText()) {
                "apiKey" -> {
                    checkUnknownProperties(
                        node = scheme,
                        path = pointer,
                        allowed = setOf("type", "name", "in", "description", "deprecated"),
                        lintContext = lintContext,
                        config = config,
                    )
                }
                "oauth2" -> {
                    // In OAS3 the flow details are nested under flows and are checked by
                    // checkOAuthFlows.
                    checkUnknownProperties(
                        node = scheme,
                        path = pointer,
                        allowed = setOf("type", "description", "flows", "deprecated", "oauth2MetadataUrl"),
                        lintContext = lintContext,
                        config = config,
                    )
                    // The flows pointer is built without escaping, since "flows" contains no
                    // special characters.
                    checkOAuthFlows(scheme.path("flows"), "$pointer/flows", version, lintContext, config)
                }
                "http" -> {
                    // The same pattern as the OAS2 schemes: name and in are forbidden and also
                    // allowed, so each is reported once.
                    checkForbiddenProperties(scheme, pointer, setOf("name", "in"), lintContext, config)
                    checkUnknownProperties(
                        node = scheme,
                        path = pointer,
                        allowed = setOf("type", "scheme", "bearerFormat", "description", "name", "in"),
                        lintContext = lintContext,
                        config = config,
                    )
                }
                else -> Unit
            }
        }
    }

    private fun checkOAuthFlows(
        flows: JsonNode,
        path: String,
        version: OpenApiSpecVersion,
        lintContext: LintContext,
        config: RuleConfig,
    ) {
        // A missing or non-object flows value is not reported here.
        if (!flows.isObject) return

        val allowed =
            buildSet {
                addAll(setOf("implicit", "password", "clientCredentials", "authorizationCode"))
                // deviceAuthorization is an accepted flow name only in OAS3_2.
                if (version == OpenApiSpecVersion.OAS3_2) add("deviceAuthorization")
            }

        // Unknown flow names are reported at the flows level, and their objects are still visited
        // below.
        checkUnknownProperties(flows, path, allowed, lintContext, config)

        flows.properties().forEach { (flowName, flow) ->
            if (!flow.isObject) return@forEach
            val flowPointer = "$path/${escapePointer(flowName)}"
            // An unknown flow name gets an empty allowed set. For example, an unknown flow "foo"
            // with {"tokenUrl": ...} yields one report for foo and one for foo/tokenUrl.
            val allowedFlowFields =
                when (flowName) {
                    "implicit" -> setOf("authorizationUrl", "refreshUrl", "scopes")
                    "password" -> setOf("tokenUrl", "refreshUrl", "scopes")
                    "clientCredentials" -> setOf("tokenUrl", "refreshUrl", "scopes")
                    "authorizationCode" -> setOf("authorizationUrl", "tokenUrl", "refreshUrl", "scopes")
                    "deviceAuthorization" -> setOf("deviceAuthorizationUrl", "tokenUrl", "refreshUrl", "scopes")
                    else -> emptySet()
                }
            checkUnknownProperties(flow, flowPointer, allowedFlowFields, lintContext, config)
            // scopes is required only for deviceAuthorization; the other flows are not checked for
            // missing fields.
            if (flowName == "deviceAuthorization" && !flow.has("scopes")) {
                reportProblem(
                    lintContext,
                    ruleId,
                    config,
                    "The field `scopes` must be present on this level.",
                    sourceLocation(lintContext, flowPointer),
                )
            }
        }
    }

    // ── Discriminator ─────────────────────────────────────────────────────────

    private fun checkDiscriminator(
        version: OpenApiSpecVersion,
        lintContext: LintContext,
        config: RuleConfig,
    ) {
        // Discriminator keys are checked only for OAS3_2, because defaultMapping is part of the
        // allowed set.
        if (version != OpenApiSpecVersion.OAS3_2) return
        lintContext.syntaxModel.forEachNode { located -> checkDiscriminatorValue(lintContext, config, located) }
    }

    // ── XML nodeType ──────────────────────────────────────────────────────────

    private fun checkXmlNodeTypes(lintContext: LintContext, config: RuleConfig) {
        // Any xml object with a nodeType outside this set, or with a non-string nodeType, is
        // reported.
        val allowed = setOf("element", "attribute", "text", "cdata", "none")
        lintContext.syntaxModel.forEachNode { located -> checkXmlValue(allowed, lintContext, config, located) }
    }

    // ── Schemas section ───────────────────────────────────────────────────────

    private fun checkSchemas(
        root: JsonNode,
        lintContext: LintContext,
        config: RuleConfig,
    ) {
        // Only schemas directly under components are examined here. Nested $refs are left to
        // checkSchemaRefs.
        val schemas = root.path("components").path("schemas")
        if (!schemas.isObject) return

        schemas.properties().forEach { (name, schema) ->
            if (schema.isNull) {
                // When findRefValue returns a pointer, it becomes a second, related location in
                // the root document.
                val sourcePointer = lintContext.syntaxModel.findRefValue("#/components/schemas/$name")
                val location = sourceLocation(lintContext, "#/components/schemas/${escapePointer(name)}")
                val relatedLocation =
                    sourcePointer?.let { SourceLocation(lintContext.semanticModel.document.source, it) }
                reportProblem(lintContext, ruleId, config, "Expected type `Schema` (object) but got `null`", location, relatedLocation)
            }

            // Only top-level allOf branches that carry a string $ref are followed.
            schema.path("allOf").takeIf { it.isArray }?.forEachIndexed { index, branch ->
                val ref = branch["\$ref"] ?: return@forEachIndexed
                if (!ref.isTextual) return@forEachIndexed
                // A ref that cannot be resolved, or whose pointer leads nowhere, is skipped
                // without a report.
                val resolved = RefResolver.resolveTarget(lintContext.semanticModel.document, lintContext.semanticModel.document.source, ref.asText())
                    ?: return@forEachIndexed
                val referenced = JsonUtils.resolvePointer(resolved.root, resolved.pointer) ?: return@forEachIndexed
                // A schema allOf that points into components/requestBodies at an object with
                // content is reported at the target's content. The allOf branch is given as the
                // related location.
                if (resolved.pointer.startsWith("#/components/requestBodies/") && referenced.isObject && referenced.has("content")) {
                    reportProblem(
                        lintContext,
                        ruleId,
                        config,
                        "Property `content` is not expected here.",
                        SourceLocation(resolved.source, "${resolved.pointer}/content"),
                        SourceLocation(
                            lintContext.semanticModel.document.source,
                            "#/components/schemas/${escapePointer(name)}/allOf/$index",
                        ),
                    )
                }
            }
        }
    }

    // ── Schema $refs ──────────────────────────────────────────────────────────

    private fun checkSchemaRefs(
        lintContext: LintContext,
        config: RuleConfig,
    ) {
        // Every visited node is tested; checkRefValue filters by pointer and skips the top-level
        // allOf refs already handled by checkSchemas.
        lintContext.syntaxModel.forEachNode { located -> checkRefValue(lintContext, config, located) }
    }

    // ── Shared private guards ─────────────────────────────────────────────────

    private fun checkUnknownProperties(
        node: JsonNode,
        path: String,
        allowed: Set<String>,
        lintContext: LintContext,
        config: RuleConfig,
        source: String = lintContext.semanticModel.document.source,
    ) {
        // Non-object nodes are ignored. Keys starting with x- are accepted as extensions whatever
        // the allowed set.
        if (!node.isObject) return

        node.fieldNames().forEach { field ->
            if (field.startsWith("x-") || field in allowed) return@forEach
            // The field is escaped into the pointer. Field "a/b" under "#/servers/0" is reported
            // at "#/servers/0/a~1b".
            reportProblem(lintContext, ruleId, config, "Property `$field` is not expected here.", SourceLocation(source, "$path/${escapePointer(field)}"))
        }
    }

    /**
     * Same rule as checkUnknownProperties, but it always uses the root document source and can
     * append a suggestion. Field "flows" with hints {flows→flow} produces "...Did you mean: flow
     * ?".
     */
    private fun checkUnknownPropertiesWithHints(
        node: JsonNode,
        path: String,
        allowed: Set<String>,
        hints: Map<String, String>,
        lintContext: LintContext,
        config: RuleConfig,
    ) {
        if (!node.isObject) return

        node.fieldNames().forEach { field ->
            if (field.startsWith("x-") || field in allowed) return@forEach
            val suggestion = hints[field]
            val message = if (suggestion == null) {
                "Property `$field` is not expected here."
            } else {
                "Property `$field` is not expected here.\n\nDid you mean: $suggestion ?"
            }
            reportProblem(lintContext, ruleId, config, message, sourceLocation(lintContext, "$path/${escapePointer(field)}"))
        }
    }

    /**
     * Iterates the forbidden set rather than the node's fields, so each present forbidden key is
     * reported once, in the set's order.
     */
    private fun checkForbiddenProperties(
        node: JsonNode,
        path: String,
        forbidden: Set<String>,
        lintContext: LintContext,
        config: RuleConfig,
    ) {
        forbidden.forEach { property ->
            if (node.has(property)) {
                reportProblem(lintContext, ruleId, config, "The field `$property` is not allowed here.", sourceLocation(lintContext, "$path/${escapePointer(property)}"))
            }
        }
    }

    /**
     * These are the keys allowed directly on a path item; the method names here let HTTP
     * operations pass the unknown-property check.
     */
    private fun commonOperationFields(version: OpenApiSpecVersion): Set<String> =
        buildSet {
            addAll(setOf("${'$'}ref", "summary", "description", "servers", "parameters", "get", "put", "post", "delete", "options", "head", "patch", "trace"))
            if (version == OpenApiSpecVersion.OAS3_2) {
                add("query")
                add("additionalOperations")
            }
        }

    /**
     * These are the keys allowed on an operation object; the list differs between OAS2 and the
     * OAS3 versions.
     */
    private fun operationFields(version: OpenApiSpecVersion): Set<String> =
        if (version == OpenApiSpecVersion.OAS2) {
            setOf("tags", "summary", "description", "externalDocs", "operationId", "consumes", "produces", "parameters", "responses", "schemes", "deprecated", "security")
        } else {
            setOf("tags", "summary", "description", "externalDocs", "operationId", "parameters", "requestBody", "responses", "callbacks", "deprecated", "security", "servers")
        }

    /**
     * query counts as a method only in OAS3_2; in other versions it is reported as an unknown
     * path-item key.
     */
    private fun isHttpMethod(
        method: String,
        version: OpenApiSpecVersion,
    ): Boolean {
        return method in setOf("get", "put", "post", "delete", "options", "head", "patch", "trace") ||
            (version == OpenApiSpecVersion.OAS3_2 && method == "query")
    }

    private fun isValidResponseCode(responseCode: String): Boolean {
        // Accepts "default", or a first digit 1–5 followed by two digits or the literal "XX". So
        // "200" and "4XX" pass, while "600", "2xx" and "20" fail.
        return responseCode == "default" || responseCode.matches(Regex("^[1-5](?:\\d{2}|XX)$"))
    }

    /**
     * "~" must be replaced first. "a~/b" becomes "a~0~1b"; in the other order the "~1" from "/"
     * would turn into "~01".
     */
    private fun escapePointer(value: String): String = value.replace("~", "~0").replace("/", "~1")

    /**
     * Only the child segment is escaped. The base is passed unchanged, so it must already be a
     * valid pointer.
     */
    private fun joinPointer(base: String, child: String): String = SourceLocation.joinPointer(base, escapePointer(child))

    private fun JsonNode.forEachIndexedObjects(block: (index: Int, node: JsonNode) -> Unit) {
        // Non-array receivers do nothing, and non-object elements are skipped while still counting
        // toward the index.
        if (!isArray) return
        forEachIndexed { index, node ->
            if (node.isObject) block(index, node)
        }
    }

    private fun sourceLocation(lintContext: LintContext, path: String): SourceLocation {
        // Always uses the root document source, even when the problem comes from a path item in
        // another source.
        return SourceLocation(lintContext.semanticModel.document.source, path)
    }
    private fun isSchemaPath(pointer: String): Boolean {
        // Security and example pointers are excluded first.
        // "#/components/schemas/Pet/examples/0/type" is not a schema path, even though it contains
        // "/components/schemas/".
        if (pointer.contains("/securityDefinitions/") || pointer.contains("/securitySchemes/")) return false
        if (pointer.contains("/example/") || pointer.contains("/examples/")) return false

        // Pure substring matching: any pointer with one of these segments qualifies. For example,
        // a "type" under ".../properties/name/" counts as a schema path.
        return pointer.contains("/schema/") ||
            pointer.contains("/components/schemas/") ||
            pointer.contains("/definitions/") ||
            pointer.contains("/properties/") ||
            pointer.contains("/allOf/") ||
            pointer.contains("/oneOf/") ||
            pointer.contains("/anyOf/") ||
            pointer.contains("/not/") ||
            pointer.endsWith("/items") ||
            pointer.contains("/items/")
    }

    private fun isRequiredPath(pointer: String): Boolean {
        if (!pointer.endsWith("/required")) return false
        // "/properties/required" is the schema of a property named required, not a required list,
        // so it is excluded.
        if (pointer.endsWith("/properties/required")) return false
        // Under parameters, requestBody and responses, required is a boolean flag, so those
        // pointers are excluded. "#/components/schemas/Pet/required" passes, while
        // ".../parameters/0/required" does not.
        if (pointer.contains("/parameters/")) return false
        if (pointer.contains("/requestBody/")) return false
        if (pointer.contains("/responses/")) return false

        return pointer.contains("/components/schemas/") ||
            pointer.contains("/properties/") ||
            pointer.contains("/allOf/") ||
            pointer.contains("/oneOf/") ||
            pointer.contains("/anyOf/") ||
            pointer.contains("/items/")
    }

    private fun isEnumPath(pointer: String): Boolean {
        if (!pointer.endsWith("/enum")) return false
        // Excludes a property named enum. Unlike isSchemaPath, this has no exclusion for example
        // or security pointers.
        if (pointer.endsWith("/properties/enum")) return false
        return pointer.contains("/components/schemas/") ||
            pointer.contains("/schema/") ||
            pointer.contains("/properties/") ||
            pointer.contains("/allOf/") ||
            pointer.contains("/oneOf/") ||
            pointer.contains("/anyOf/") ||
            pointer.contains("/items/")
    }

    private fun isRefPath(pointer: String): Boolean {
        // The pointer must end in a $ref key inside a schema-like segment. A $ref on a path item
        // or a response is not selected.
        if (!pointer.endsWith("/${'$'}ref")) return false
        return pointer.contains("/components/schemas/") ||
            pointer.contains("/schema/") ||
            pointer.contains("/properties/") ||
            pointer.contains("/allOf/") ||
            pointer.contains("/oneOf/") ||
            pointer.contains("/anyOf/") ||
            pointer.contains("/items/")
    }

    private fun typeName(node: JsonNode): String =
        when {
            // Covers the common JSON kinds. Anything else, such as binary or missing nodes, falls
            // back to the lowercased node type name.
            node.isBoolean -> "boolean"
            node.isTextual -> "string"
            node.isNumber -> "number"
            node.isObject -> "object"
            node.isArray -> "array"
            node.isNull -> "null"
            else -> node.nodeType.name.lowercase()
        }

    private fun checkNonNegative(keywords: Set<String>, lintContext: LintContext, config: RuleConfig, located: JsonUtils.LocatedNode) {
        // Non-numeric values, such as the string "-1", are not checked here.
        if (located.key !in keywords || !located.node.isNumber) return
        val number = located.node.asDouble()
        // Written as a negated >=, so a NaN value would also be reported. For example, minLength
        // -1 is reported and 0 passes.
        if (!(number >= 0.0)) {
            reportProblem(
                lintContext,
                ruleId,
                config,
                "The value of the ${located.key} field must be greater than or equal to 0",
                sourceLocation(lintContext, located.pointer),
            )
        }
    }

    private fun checkTypeValue(allowed: Set<String>, lintContext: LintContext, config: RuleConfig, located: JsonUtils.LocatedNode) {
        // Only string types are checked, so type arrays are skipped.
        if (located.key != "type" || !located.node.isTextual || !isSchemaPath(located.pointer)) return
        if (located.node.asText() in allowed) return
        reportProblem(lintContext, ruleId, config, "Expected type `Schema` but got `${located.node.asText()}`", sourceLocation(lintContext, located.pointer))
    }

    private fun checkRequiredValue(lintContext: LintContext, config: RuleConfig, located: JsonUtils.LocatedNode) {
        // Only a non-array value at a qualifying required pointer is reported. An array is
        // accepted without checking its elements.
        if (located.key != "required" || !isRequiredPath(located.pointer) || located.node.isArray) return
        reportProblem(lintContext, ruleId, config, "Expected type `array` but got `${typeName(located.node)}`.", sourceLocation(lintContext, located.pointer))
    }

    private fun checkEnumValue(lintContext: LintContext, config: RuleConfig, located: JsonUtils.LocatedNode) {
        // Any non-array enum value, including null, is reported with its JSON kind from typeName.
        if (!isEnumPath(located.pointer) || located.node.isArray) return
        reportProblem(lintContext, ruleId, config, "Expected type `array` but got `${typeName(located.node)}`.", sourceLocation(lintContext, located.pointer))
    }

    private fun checkDiscriminatorValue(lintContext: LintContext, config: RuleConfig, located: JsonUtils.LocatedNode) {
        if (located.key != "discriminator" || !located.node.isObject) return
        // Unknown keys in a discriminator object are reported at the discriminator's own pointer;
        // x- extensions are accepted.
        checkUnknownProperties(located.node, located.pointer, setOf("propertyName", "mapping", "defaultMapping"), lintContext, config)
    }

    private fun checkXmlValue(allowed: Set<String>, lintContext: LintContext, config: RuleConfig, located: JsonUtils.LocatedNode) {
        if (located.key != "xml" || !located.node.isObject) return
        // An xml object without nodeType passes. A non-string nodeType, such as a number, is
        // reported.
        val nodeType = located.node["nodeType"] ?: return
        if (nodeType.isTextual && nodeType.asText() in allowed) return
        reportProblem(
            lintContext,
            ruleId,
            config,
            "`nodeType` can be one of the following only: \"element\", \"attribute\", \"text\", \"cdata\", \"none\".",
            sourceLocation(lintContext, located.pointer + "/nodeType"),
        )
    }

    private fun checkRefValue(lintContext: LintContext, config: RuleConfig, located: JsonUtils.LocatedNode) {
        if (!isRefPath(located.pointer)) return

        // Top-level allOf refs of component schemas are checked in checkSchemas
        val isAllOfComponentRef = Regex("/components/schemas/[^/]+/allOf/\\d+/\\\$ref$").containsMatchIn(located.pointer)
        // For example, "#/components/schemas/Pet/allOf/0/$ref" returns here, while
        // "#/components/schemas/Pet/properties/a/allOf/0/$ref" continues, because [^/]+ must be
        // the single segment right after schemas/.
        if (isAllOfComponentRef) return
        // Non-string $ref values are left for other checks.
        if (!located.node.isTextual) return

        val resolved = RefResolver.resolveTarget(lintContext.semanticModel.document, lintContext.semanticModel.document.source, located.node.asText())
            ?: return
        val referenced = JsonUtils.resolvePointer(resolved.root, resolved.pointer) ?: return
        // Same rule as in checkSchemas: a ref into components/requestBodies whose target has
        // content is reported at that content, with the referring $ref as the related location.
        if (resolved.pointer.startsWith("#/components/requestBodies/") && referenced.isObject && referenced.has("content")) {
            reportProblem(
                lintContext,
                ruleId,
                config,
                "Property `content` is not expected here.",
                SourceLocation(resolved.source, "${resolved.pointer}/content"),
                SourceLocation(lintContext.semanticModel.document.source, located.pointer),
            )
        }
    }
}

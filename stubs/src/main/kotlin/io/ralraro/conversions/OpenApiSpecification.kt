// Stand-in for the missing shared library: io.ralraro.conversions.OpenApiSpecification, OperationMetadata,
// convertPathParameterStyle (written from their callers). OpenAPI is read with swagger-parser; schemas become
// io.ralraro.core.pattern patterns and each operation/status/content type becomes a Scenario.
package io.ralraro.conversions

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.jayway.jsonpath.Configuration
import com.jayway.jsonpath.JsonPath
import com.jayway.jsonpath.Option
import io.ralraro.core.Feature
import io.ralraro.core.HttpHeadersPattern
import io.ralraro.core.HttpPathPattern
import io.ralraro.core.HttpQueryParamPattern
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.HttpResponse
import io.ralraro.core.HttpResponsePattern
import io.ralraro.core.Issue
import io.ralraro.core.IssueSeverity
import io.ralraro.core.MultiPartFormDataPattern
import io.ralraro.core.NamedStub
import io.ralraro.core.NamedStubSource
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.NoBodyValue
import io.ralraro.core.QueryParameters
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Scenario
import io.ralraro.core.URLPathSegmentPattern
import io.ralraro.core.log.LogStrategy
import io.ralraro.core.log.logger as globalLogger
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.Base64StringPattern
import io.ralraro.core.pattern.BinaryPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DatePattern
import io.ralraro.core.pattern.DateTimePattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.Discriminator
import io.ralraro.core.pattern.EmailPattern
import io.ralraro.core.pattern.EmptyStringPattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.TimePattern
import io.ralraro.core.pattern.UUIDPattern
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.mock.ScenarioStub
import io.swagger.v3.core.util.Json
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.parameters.Parameter
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.oas.models.security.SecurityScheme
import io.swagger.v3.oas.models.servers.Server
import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.parser.core.models.ParseOptions
import io.swagger.v3.parser.core.models.SwaggerParseResult
import java.io.File
import java.math.BigDecimal

/** Summary data of an OpenAPI operation. */
data class OperationMetadata(
    val tags: List<String> = emptyList(),
    val summary: String = "",
    val description: String = "",
    val operationId: String = "",
)

/** "/pets/{id}" to "/pets/(id:string)"-free OpenAPI style and back: (id:type) segments become {id}. */
fun convertPathParameterStyle(path: String): String =
    path.split("/").joinToString("/") { segment ->
        if (segment.startsWith("(") && segment.endsWith(")") && ":" in segment) "{" + segment.removeSurrounding("(", ")").substringBefore(":") + "}"
        else segment
    }

@JvmName("convertPathParameterStyleOf")
fun String.convertPathParameterStyle(): String = convertPathParameterStyle(this)

private val yamlMapper: ObjectMapper = ObjectMapper(YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER).enable(YAMLGenerator.Feature.MINIMIZE_QUOTES))
private val jsonMapper: ObjectMapper = ObjectMapper()

/** An OpenAPI 3 specification, read by swagger-parser, and its conversion to a Feature. */
class OpenApiSpecification(
    fileName: String,
    openApiSpec: OpenAPI,
    val verbose: LogStrategy? = null,
    logger: LogStrategy? = null,
    val lenientMode: Boolean = false,
    val strictMode: Boolean = false,
    val parseMessages: List<String> = emptyList(),
) {
    val openApiFilePath: String = fileName
    val parsedOpenApi: OpenAPI = openApiSpec
    private val log: LogStrategy get() = logOverride ?: verbose ?: globalLogger
    private val logOverride: LogStrategy? = logger

    val servers: List<Server> get() = parsedOpenApi.servers.orEmpty()

    private val componentSchemas: Map<String, Schema<*>> get() = parsedOpenApi.components?.schemas.orEmpty()

    companion object {
        fun fromFile(openApiFilePath: String, lenientMode: Boolean = false, strictMode: Boolean = false): OpenApiSpecification {
            val file = File(openApiFilePath)
            if (!file.exists()) throw ContractException("OpenAPI file $openApiFilePath does not exist")
            val overlay = getImplicitOverlayContent(openApiFilePath)
            val text = if (overlay.isBlank()) file.readText() else applyOverlay(file.readText(), overlay)
            return fromYAML(text, file.canonicalPath, lenientMode = lenientMode, strictMode = strictMode)
        }

        fun fromYAML(yamlContent: String, openApiFilePath: String, lenientMode: Boolean = false, strictMode: Boolean = false): OpenApiSpecification {
            val options = ParseOptions().apply { isResolve = true }
            val parent = File(openApiFilePath).absoluteFile.parentFile
            val result: SwaggerParseResult = if (parent != null && parent.exists())
                OpenAPIV3Parser().readContents(yamlContent, null, options, openApiFilePath.let { File(it).absolutePath })
            else OpenAPIV3Parser().readContents(yamlContent, null, options)
            val messages = result.messages.orEmpty()
            val openApi = result.openAPI
                ?: throw ContractException("Could not parse OpenAPI specification $openApiFilePath: ${messages.joinToString("; ")}")
            if (openApi.paths == null && openApi.components == null && !lenientMode)
                throw ContractException("$openApiFilePath is not an OpenAPI specification: ${messages.joinToString("; ")}")
            if (strictMode && messages.isNotEmpty()) throw ContractException(messages.joinToString("\n"))
            return OpenApiSpecification(openApiFilePath, openApi, lenientMode = lenientMode, strictMode = strictMode, parseMessages = messages)
        }

        /** Overlay file beside the spec: <name>_overlay.yaml (or .yml). Empty text when there is none. */
        fun getImplicitOverlayContent(openApiFilePath: String): String {
            val file = File(openApiFilePath)
            val dir = file.absoluteFile.parentFile ?: return ""
            return listOf("yaml", "yml").map { File(dir, "${file.nameWithoutExtension}_overlay.$it") }
                .firstOrNull { it.isFile }?.readText() ?: ""
        }

        /** Applies an OpenAPI Overlay 1.0 document (actions with target JSONPath, update or remove) to a spec. */
        fun applyOverlay(openApiYaml: String, overlayContent: String): String {
            if (overlayContent.isBlank()) return openApiYaml
            val overlay = yamlMapper.readTree(overlayContent) ?: return openApiYaml
            val document = yamlMapper.readValue(openApiYaml, Any::class.java) ?: return openApiYaml
            val pathConfig = Configuration.builder().options(Option.AS_PATH_LIST, Option.SUPPRESS_EXCEPTIONS).build()
            val docConfig = Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS)
            val context = JsonPath.using(docConfig).parse(document)
            overlay.path("actions").forEach { action ->
                val target = action.path("target").asText("")
                if (target.isBlank()) return@forEach
                val paths: List<String> = JsonPath.using(pathConfig).parse(context.json<Any>()).read<List<String>>(target) ?: emptyList()
                paths.forEach { path ->
                    if (action.path("remove").asBoolean(false)) context.delete(path)
                    else if (action.has("update")) {
                        val update = jsonMapper.convertValue(action.get("update"), Any::class.java)
                        val current = context.read<Any?>(path)
                        context.set(path, mergeOverlay(current, update))
                    }
                }
            }
            return yamlMapper.writeValueAsString(context.json<Any>())
        }

        @Suppress("UNCHECKED_CAST")
        private fun mergeOverlay(current: Any?, update: Any?): Any? = when {
            current is Map<*, *> && update is Map<*, *> -> LinkedHashMap<String, Any?>(current as Map<String, Any?>).also { merged ->
                (update as Map<String, Any?>).forEach { (k, v) -> merged[k] = mergeOverlay(merged[k], v) }
            }
            current is List<*> && update is List<*> -> current + update
            current is List<*> && update != null -> current + update
            else -> update
        }
    }

    // ------------------------------------------------------------------ schemas to patterns

    /** Every schema under components.schemas as a pattern, keyed "(Name)". */
    fun parseUnreferencedSchemas(): Map<String, Pattern> =
        componentSchemas.map { (name, schema) -> "($name)" to toPattern(schema, typeAlias = "($name)") }.toMap()

    private fun refName(ref: String): String = ref.substringAfterLast("/")

    private fun resolveSchema(schema: Schema<*>): Schema<*> {
        var current = schema
        val seen = mutableSetOf<String>()
        while (current.`$ref` != null) {
            val name = refName(current.`$ref`)
            if (!seen.add(name)) break
            current = componentSchemas[name] ?: break
        }
        return current
    }

    private fun schemaType(schema: Schema<*>): String? =
        schema.type ?: schema.types?.firstOrNull { it != "null" }

    private fun isNullable(schema: Schema<*>): Boolean = schema.nullable == true || schema.types?.contains("null") == true

    fun toPattern(schema: Schema<*>?, typeAlias: String? = null): Pattern {
        if (schema == null) return AnythingPattern
        schema.`$ref`?.let { return DeferredPattern("(${refName(it)})") }
        val base = toNonNullPattern(schema, typeAlias)
        return if (isNullable(schema) && base !is NullPattern) AnyPattern(listOf(NullPattern, base), typeAlias = null) else base
    }

    private fun toNonNullPattern(schema: Schema<*>, typeAlias: String?): Pattern {
        schema.allOf?.takeIf { it.isNotEmpty() }?.let { parts -> return allOfPattern(parts, schema, typeAlias) }
        (schema.oneOf?.takeIf { it.isNotEmpty() } ?: schema.anyOf?.takeIf { it.isNotEmpty() })?.let { options ->
            val discriminator = schema.discriminator?.let { Discriminator(it.propertyName, it.mapping.orEmpty()) }
            return AnyPattern(options.map { toPattern(it) }, typeAlias = typeAlias, discriminator = discriminator)
        }
        val enumValues = schema.enum?.takeIf { it.isNotEmpty() }
        if (enumValues != null) {
            val values: List<Value> = enumValues.map { enumValue(it) }
            return if (values.size == 1 && values.single() !is NullValue) ExactValuePattern(values.single(), typeAlias = typeAlias)
            else EnumPattern(values, typeAlias = typeAlias)
        }
        return when (schemaType(schema)) {
            "object" -> objectPattern(schema, typeAlias)
            "array" -> ListPattern(toPattern(schema.items), typeAlias = typeAlias, minItems = schema.minItems, maxItems = schema.maxItems)
            "string" -> stringPattern(schema, typeAlias)
            "integer" -> numberPattern(schema, typeAlias, isDouble = false)
            "number" -> numberPattern(schema, typeAlias, isDouble = true)
            "boolean" -> BooleanPattern()
            "null" -> NullPattern
            else -> if (schema.properties != null || schema.additionalProperties != null) objectPattern(schema, typeAlias) else AnythingPattern
        }
    }

    private fun enumValue(value: Any?): Value = when (value) {
        null -> NullValue
        is Number -> NumberValue(value)
        is Boolean -> BooleanValue(value)
        else -> StringValue(value.toString())
    }

    private fun stringPattern(schema: Schema<*>, typeAlias: String?): Pattern = when (schema.format) {
        "date-time" -> DateTimePattern
        "date" -> DatePattern
        "time" -> TimePattern
        "uuid" -> UUIDPattern
        "email" -> EmailPattern()
        "binary" -> BinaryPattern()
        "byte" -> Base64StringPattern()
        else -> if (schema.maxLength == 0) EmptyStringPattern
            else StringPattern(typeAlias = typeAlias, minLength = schema.minLength, maxLength = schema.maxLength, example = schema.example?.toString(), regex = schema.pattern)
    }

    private fun numberPattern(schema: Schema<*>, typeAlias: String?, isDouble: Boolean): Pattern {
        val exclusiveMin = schema.exclusiveMinimumValue?.let { true } ?: (schema.exclusiveMinimum == true)
        val exclusiveMax = schema.exclusiveMaximumValue?.let { true } ?: (schema.exclusiveMaximum == true)
        return NumberPattern(
            typeAlias = typeAlias,
            minimum = schema.exclusiveMinimumValue ?: schema.minimum,
            exclusiveMinimum = exclusiveMin,
            maximum = schema.exclusiveMaximumValue ?: schema.maximum,
            exclusiveMaximum = exclusiveMax,
            isDoubleFormat = isDouble,
            example = schema.example?.toString(),
        )
    }

    private fun objectPattern(schema: Schema<*>, typeAlias: String?): Pattern {
        val required = schema.required.orEmpty().toSet()
        val properties = schema.properties.orEmpty().map { (name, propertySchema) ->
            (if (name in required) name else "$name?") to toPattern(propertySchema)
        }.toMap()
        val additional: AdditionalProperties = when (val ap = schema.additionalProperties) {
            null, true -> AdditionalProperties.FreeForm
            false -> AdditionalProperties.NoAdditionalProperties
            is Schema<*> -> AdditionalProperties.PatternConstrained(toPattern(ap))
            else -> AdditionalProperties.FreeForm
        }
        return JSONObjectPattern(properties, typeAlias = typeAlias, minProperties = schema.minProperties, maxProperties = schema.maxProperties, additionalProperties = additional)
    }

    private fun allOfPattern(parts: List<Schema<*>>, schema: Schema<*>, typeAlias: String?): Pattern {
        val resolvedParts = parts.map { resolveSchema(it) } + listOfNotNull(schema.takeIf { it.properties != null })
        val oneOfPart = resolvedParts.firstOrNull { !it.oneOf.isNullOrEmpty() || !it.anyOf.isNullOrEmpty() }
        val objectParts = resolvedParts.filter { it.oneOf.isNullOrEmpty() && it.anyOf.isNullOrEmpty() }
        val merged = objectParts.map { objectPattern(it, null) }.filterIsInstance<JSONObjectPattern>()
            .fold(emptyMap<String, Pattern>()) { acc, p ->
                acc + p.pattern.filterKeys { key -> key.removeSuffix("?") !in acc.keys.map { it.removeSuffix("?") } || !key.endsWith("?") }
            }
        val additional = if (objectParts.none { it.additionalProperties == false })
            AdditionalProperties.FreeForm else AdditionalProperties.NoAdditionalProperties
        if (oneOfPart == null) return JSONObjectPattern(merged, typeAlias = typeAlias, additionalProperties = additional)
        val options = (oneOfPart.oneOf ?: oneOfPart.anyOf).map { option ->
            when (val p = toPattern(resolveSchema(option))) {
                is JSONObjectPattern -> p.copy(pattern = merged + p.pattern, typeAlias = option.`$ref`?.let { "(${refName(it)})" })
                else -> p
            }
        }
        val discriminator = (schema.discriminator ?: oneOfPart.discriminator)?.let { Discriminator(it.propertyName, it.mapping.orEmpty()) }
        return AnyPattern(options, typeAlias = typeAlias, discriminator = discriminator)
    }

    // ------------------------------------------------------------------ operations to scenarios

    private fun securitySchemesFor(operation: Operation): List<OpenAPISecurityScheme> {
        val requirements = operation.security ?: parsedOpenApi.security ?: return listOf(NoSecurityScheme())
        if (requirements.isEmpty()) return listOf(NoSecurityScheme())
        val declared = parsedOpenApi.components?.securitySchemes.orEmpty()
        return requirements.map { requirement ->
            val schemes = requirement.map { (name, scopes) -> toSecurityScheme(name, declared[name], scopes) }
            when (schemes.size) {
                0 -> NoSecurityScheme()
                1 -> schemes.single()
                else -> CompositeSecurityScheme(schemes)
            }
        }
    }

    private fun toSecurityScheme(name: String, scheme: SecurityScheme?, scopes: List<String>): OpenAPISecurityScheme {
        scheme ?: throw ContractException("Security scheme $name is used but not declared under components.securitySchemes")
        return when (scheme.type) {
            SecurityScheme.Type.HTTP -> when (scheme.scheme?.lowercase()) {
                "basic" -> BasicAuthSecurityScheme(name)
                else -> BearerSecurityScheme(BearerAuthentication.HttpBearer(name, scheme.bearerFormat))
            }
            SecurityScheme.Type.APIKEY -> when (scheme.`in`) {
                SecurityScheme.In.QUERY -> APIKeyInQueryParamSecurityScheme(scheme.name, name)
                else -> APIKeyInHeaderSecurityScheme(scheme.name, name)
            }
            SecurityScheme.Type.OAUTH2 -> BearerSecurityScheme(BearerAuthentication.OAuth2(name, scheme.flows, scopes))
            SecurityScheme.Type.OPENIDCONNECT -> BearerSecurityScheme(BearerAuthentication.OpenIdConnect(name, scheme.openIdConnectUrl, scopes))
            else -> BearerSecurityScheme(BearerAuthentication.HttpBearer(name))
        }
    }

    private fun resolveParameter(parameter: Parameter): Parameter {
        val ref = parameter.`$ref` ?: return parameter
        return parsedOpenApi.components?.parameters?.get(refName(ref)) ?: parameter
    }

    private fun resolveResponse(response: ApiResponse): ApiResponse {
        val ref = response.`$ref` ?: return response
        return parsedOpenApi.components?.responses?.get(refName(ref)) ?: response
    }

    private fun paramPattern(parameter: Parameter): Pattern {
        val schema = parameter.schema ?: parameter.content?.values?.firstOrNull()?.schema
        return toPattern(schema)
    }

    private fun escapePointer(segment: String): String = segment.replace("~", "~0").replace("/", "~1")

    private fun pathPattern(path: String, parameters: List<Parameter>): HttpPathPattern {
        val pathParams = parameters.filter { it.`in` == "path" }.associateBy { it.name }
        val segments = path.trim('/').split("/").filter { it.isNotEmpty() }.map { segment ->
            if (segment.startsWith("{") && segment.endsWith("}")) {
                val name = segment.removeSurrounding("{", "}")
                URLPathSegmentPattern(pathParams[name]?.let { paramPattern(it) } ?: StringPattern(), name)
            } else URLPathSegmentPattern(ExactValuePattern(StringValue(segment)))
        }
        val internal = "/" + segments.joinToString("/") { s ->
            if (s.pattern is ExactValuePattern) (s.pattern.pattern as Value).toStringLiteral()
            else "(${s.key}:${(s.pattern.typeAlias ?: s.pattern.typeName).removeSurrounding("(", ")")})"
        }
        return HttpPathPattern(segments, if (segments.isEmpty()) "/" else path.ifEmpty { internal })
    }

    private data class BodyShape(
        val contentType: String?,
        val body: Pattern,
        val formFields: Map<String, Pattern> = emptyMap(),
        val multipart: List<MultiPartFormDataPattern> = emptyList(),
        val mediaType: MediaType? = null,
    )

    private fun requestBodyShapes(operation: Operation): List<BodyShape> {
        val requestBody = operation.requestBody?.let { rb ->
            rb.`$ref`?.let { parsedOpenApi.components?.requestBodies?.get(refName(it)) } ?: rb
        } ?: return listOf(BodyShape(null, NoBodyPattern))
        val content = requestBody.content.orEmpty()
        if (content.isEmpty()) return listOf(BodyShape(null, NoBodyPattern))
        val required = requestBody.required == true
        return content.map { (contentType, mediaType) ->
            val schema = mediaType.schema
            when {
                contentType.startsWith("application/x-www-form-urlencoded") -> {
                    val resolved = schema?.let { resolveSchema(it) }
                    val requiredProps = resolved?.required.orEmpty().toSet()
                    BodyShape(contentType, NoBodyPattern, formFields = resolved?.properties.orEmpty().map { (k, v) ->
                        (if (k in requiredProps) k else "$k?") to toPattern(v)
                    }.toMap(), mediaType = mediaType)
                }
                contentType.startsWith("multipart/form-data") -> {
                    val resolved = schema?.let { resolveSchema(it) }
                    val requiredProps = resolved?.required.orEmpty().toSet()
                    BodyShape(contentType, NoBodyPattern, multipart = resolved?.properties.orEmpty().map { (k, v) ->
                        val isFile = resolveSchema(v).format == "binary"
                        MultiPartFormDataPattern(if (k in requiredProps) k else "$k?", if (isFile) null else toPattern(v),
                            mediaType.encoding?.get(k)?.contentType, isFile)
                    }, mediaType = mediaType)
                }
                else -> {
                    val pattern = toPattern(schema)
                    BodyShape(contentType, if (required) pattern else OptionalBodyPattern.fromPattern(pattern), mediaType = mediaType)
                }
            }
        }
    }

    private data class ResponseShape(val status: Int, val statusText: String, val contentType: String?, val headers: Map<String, Pattern>, val body: Pattern, val mediaType: MediaType?)

    private fun responseShapes(operation: Operation): List<ResponseShape> =
        operation.responses.orEmpty().flatMap { (statusText, rawResponse) ->
            val response = resolveResponse(rawResponse)
            val status = if (statusText == "default") 1000 else statusText.replace("X", "0").replace("x", "0").toIntOrNull() ?: 1000
            val headers = response.headers.orEmpty().filterKeys { !it.equals("Content-Type", true) }.map { (name, header) ->
                val resolved = header.`$ref`?.let { parsedOpenApi.components?.headers?.get(refName(it)) } ?: header
                (if (resolved.required == true) name else "$name?") to toPattern(resolved.schema)
            }.toMap()
            val content = response.content.orEmpty()
            if (content.isEmpty()) listOf(ResponseShape(status, statusText, null, headers, NoBodyPattern, null))
            else content.map { (contentType, mediaType) -> ResponseShape(status, statusText, contentType, headers, toPattern(mediaType.schema), mediaType) }
        }

    private fun metadataOf(operation: Operation) = OperationMetadata(
        tags = operation.tags.orEmpty(),
        summary = operation.summary.orEmpty(),
        description = operation.description.orEmpty(),
        operationId = operation.operationId.orEmpty(),
    )

    private fun operationsOf(pathItem: PathItem): List<Pair<String, Operation>> = pathItem.readOperationsMap().map { (method, op) -> method.name to op }

    /** Every operation, status and content type as a Scenario. */
    fun toScenarios(): List<Scenario> {
        val patterns = parseUnreferencedSchemas()
        val dictionary = io.ralraro.core.dictionaryOf(openApiFilePath)
        return parsedOpenApi.paths.orEmpty().flatMap { (path, pathItem) ->
            operationsOf(pathItem).flatMap { (method, operation) ->
                val parameters = (pathItem.parameters.orEmpty() + operation.parameters.orEmpty()).map { resolveParameter(it) }
                    .associateBy { it.`in` to it.name }.values.toList()
                val httpPathPattern = pathPattern(path, parameters)
                val queryPatterns = parameters.filter { it.`in` == "query" }.associate { p ->
                    (if (p.required == true) p.name else "${p.name}?") to paramPattern(p)
                }
                val headerPatterns = parameters.filter { it.`in` == "header" }.associate { p ->
                    (if (p.required == true) p.name else "${p.name}?") to paramPattern(p)
                }
                val securitySchemes = securitySchemesFor(operation)
                val operationPointer = "/paths/${escapePointer(path)}/${method.lowercase()}"
                requestBodyShapes(operation).flatMap { requestShape ->
                    responseShapes(operation).map { responseShape ->
                        val requestPattern = HttpRequestPattern(
                            headersPattern = HttpHeadersPattern(headerPatterns, contentType = requestShape.contentType),
                            httpPathPattern = httpPathPattern,
                            httpQueryParamPattern = HttpQueryParamPattern(queryPatterns),
                            method = method,
                            body = requestShape.body,
                            formFieldsPattern = requestShape.formFields,
                            multiPartFormDataPattern = requestShape.multipart,
                            securitySchemes = securitySchemes,
                        )
                        val responsePattern = HttpResponsePattern(
                            headersPattern = HttpHeadersPattern(responseShape.headers, contentType = responseShape.contentType),
                            status = responseShape.status,
                            body = responseShape.body,
                        )
                        Scenario(
                            name = operation.summary ?: "$method $path",
                            httpRequestPattern = requestPattern,
                            httpResponsePattern = responsePattern,
                            patterns = patterns,
                            statusInDescription = responseShape.statusText,
                            dictionary = dictionary,
                            operationMetadata = metadataOf(operation),
                            sourceSpecPath = openApiFilePath,
                            ralraroProtocol = RalraroProtocol.HTTP,
                            operationSourcePointer = operationPointer,
                        )
                    }
                }
            }
        }
    }

    private fun exampleValue(raw: Any?): Value = when (raw) {
        null -> NullValue
        is JsonNode -> io.ralraro.core.value.jsonNodeToValue(raw)
        is String -> StringValue(raw)
        is Number -> NumberValue(raw)
        is Boolean -> BooleanValue(raw)
        else -> io.ralraro.core.value.nativeToValue(jsonMapper.readTree(Json.mapper().writeValueAsString(raw)))
    }

    private fun namedExamples(examples: Map<String, io.swagger.v3.oas.models.examples.Example>?): Map<String, Any?> =
        examples.orEmpty().mapValues { (_, example) ->
            example.`$ref`?.let { parsedOpenApi.components?.examples?.get(refName(it))?.value } ?: example.value
        }

    /** Inline examples: a response example and the request parameter/body examples of the same name. */
    fun inlineNamedStubs(): List<NamedStub> =
        parsedOpenApi.paths.orEmpty().flatMap { (path, pathItem) ->
            operationsOf(pathItem).flatMap { (method, operation) ->
                val parameters = (pathItem.parameters.orEmpty() + operation.parameters.orEmpty()).map { resolveParameter(it) }
                val requestShapes = requestBodyShapes(operation)
                val operationPointer = "/paths/${escapePointer(path)}/${method.lowercase()}"
                responseShapes(operation).flatMap { responseShape ->
                    val responseExamples = namedExamples(responseShape.mediaType?.examples)
                    val names = responseExamples.keys.ifEmpty {
                        requestShapes.flatMap { namedExamples(it.mediaType?.examples).keys }.toSet()
                            .takeIf { responseShape.body is NoBodyPattern && responseShape.status in 200..299 }.orEmpty()
                    }
                    names.mapNotNull { name ->
                        val requestShape = requestShapes.firstOrNull { name in namedExamples(it.mediaType?.examples) } ?: requestShapes.first()
                        val paramValues = parameters.mapNotNull { p -> namedExamples(p.examples)[name]?.let { p to exampleValue(it).toStringLiteral() } }
                        var concretePath = path
                        paramValues.filter { it.first.`in` == "path" }.forEach { (p, v) -> concretePath = concretePath.replace("{${p.name}}", v) }
                        if (Regex("\\{[^}]+}").containsMatchIn(concretePath)) return@mapNotNull null
                        val requestBody = namedExamples(requestShape.mediaType?.examples)[name]?.let { exampleValue(it) } ?: NoBodyValue
                        val request = HttpRequest(
                            method = method,
                            path = concretePath,
                            headers = paramValues.filter { it.first.`in` == "header" }.associate { it.first.name to it.second } +
                                listOfNotNull(requestShape.contentType?.takeIf { requestBody !is NoBodyValue }?.let { "Content-Type" to it }),
                            body = requestBody,
                            queryParams = QueryParameters(paramValues.filter { it.first.`in` == "query" }.map { it.first.name to it.second }),
                        )
                        val response = HttpResponse(
                            status = responseShape.status,
                            headers = listOfNotNull(responseShape.contentType?.let { "Content-Type" to it }).toMap(),
                            body = responseExamples[name]?.let { exampleValue(it) } ?: io.ralraro.core.value.EmptyString,
                        )
                        val requestPointer = operationPointer + (requestShape.contentType?.let { "/requestBody/content/${escapePointer(it)}" } ?: "")
                        val responsePointer = "$operationPointer/responses/${responseShape.statusText}" +
                            (responseShape.contentType?.let { "/content/${escapePointer(it)}" } ?: "")
                        NamedStub(name, ScenarioStub(request = request, response = response), NamedStubSource(operationPointer, requestPointer, responsePointer))
                    }
                }
            }
        }

    fun toFeature(): Feature = toFeature(null)

    fun toFeature(ralraroConfig: RalraroConfig?): Feature {
        val scenarios = toScenarios()
        val title = parsedOpenApi.info?.title ?: File(openApiFilePath).nameWithoutExtension
        return Feature(
            scenarios = scenarios,
            name = title,
            path = openApiFilePath,
            sourceFilePath = openApiFilePath,
            ralraroConfig = ralraroConfig ?: RalraroConfig(),
            ralraroProtocol = RalraroProtocol.HTTP,
            inlineNamedStubs = inlineNamedStubs(),
            patterns = parseUnreferencedSchemas(),
        )
    }

    /** The feature and the parser's complaints (as text), for editors that show a spec while it is being written. */
    fun toFeatureLenient(): Pair<List<String>, Feature> {
        val feature = try { toFeature() } catch (e: Exception) {
            log.debug(e)
            Feature(name = File(openApiFilePath).nameWithoutExtension, path = openApiFilePath)
        }
        return parseMessages to feature
    }

    fun toIssues(): List<Issue> = parseMessages.map { message ->
        val location = message.substringBefore(" ").takeIf { it.contains(".") } ?: ""
        Issue(path = location, breadCrumbs = location.split(".").filter { it.isNotEmpty() }, value = message, severity = IssueSeverity.ERROR)
    }
}

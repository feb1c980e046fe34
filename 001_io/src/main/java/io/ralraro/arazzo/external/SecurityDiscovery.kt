package io.ralraro.arazzo.external

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.swagger.v3.oas.models.security.SecurityScheme
import io.swagger.v3.parser.OpenAPIV3Parser
import java.io.File

/**
 * The security schemes each OpenAPI source description of an Arazzo spec declares, by source name
 * and scheme name, so the workflow designer can ask for the matching credentials.
 */
class ArazzoSecurityDiscovery(val sources: Map<String, Map<String, Map<String, Any?>>>) {
    fun dumpToJson(): String = jacksonObjectMapper().writeValueAsString(sources)
}

/**
 * Reads the source descriptions of [specification] (relative urls resolve against the folder of
 * [specFile]) and lists the security schemes of each OpenAPI source. [settings] are the workflow's
 * Arazzo settings; their configured security profiles are marked per scheme.
 */
fun discoverArazzoSecurityMechanisms(specification: String, specFile: File, settings: ArazzoSettings): ArazzoSecurityDiscovery {
    val spec = ObjectMapper(YAMLFactory()).readTree(specification)
    val baseDir = specFile.absoluteFile.parentFile
    val configured = settings.securityProfiles?.let { jacksonObjectMapper().valueToTree<com.fasterxml.jackson.databind.JsonNode>(it) }
    val sources = spec?.get("sourceDescriptions")?.toList().orEmpty()
        .filter { (it.get("type")?.asText() ?: "openapi") == "openapi" }
        .associate { source ->
            val name = source.get("name")?.asText().orEmpty()
            val url = source.get("url")?.asText().orEmpty()
            val location = if (url.contains("://")) url else File(url).let { if (it.isAbsolute) it else baseDir.resolve(url) }.path
            val openApi = OpenAPIV3Parser().read(location)
            val schemes = openApi?.components?.securitySchemes.orEmpty().mapValues { (schemeName, scheme) ->
                describe(scheme) + ("configured" to (configured?.findValue(schemeName) != null))
            }
            name to schemes
        }
    return ArazzoSecurityDiscovery(sources)
}

private fun describe(scheme: SecurityScheme): Map<String, Any?> = listOfNotNull(
    "type" to scheme.type?.toString(),
    scheme.scheme?.let { "scheme" to it },
    scheme.bearerFormat?.let { "bearerFormat" to it },
    scheme.`in`?.let { "in" to it.toString() },
    scheme.name?.let { "name" to it },
    scheme.openIdConnectUrl?.let { "openIdConnectUrl" to it },
    scheme.flows?.let { flows ->
        "flows" to listOfNotNull(
            flows.authorizationCode?.let { "authorizationCode" }, flows.clientCredentials?.let { "clientCredentials" },
            flows.implicit?.let { "implicit" }, flows.password?.let { "password" },
        )
    },
).toMap()

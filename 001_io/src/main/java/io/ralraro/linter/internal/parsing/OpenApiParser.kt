/*
 * Turns OpenAPI or Swagger text into an OpenApiDocument, working out the spec version with regexes
 * before choosing a parser. Both public entry points go through parseWith, which sets the YAML
 * size limit, detects the version, runs the supplied reader, and bundles the model with its
 * messages and JSON map and tree forms of the raw text. Swagger 2.0 input goes through
 * SwaggerConverter. OpenAPI 3.2 input is rewritten to claim 3.1.0 before the 3.x parser sees it.
 */
package io.ralraro.linter.internal.parsing

import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.entries.OpenApiDocument
import io.ralraro.linter.internal.engine.ref.JsonUtils
import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.parser.converter.SwaggerConverter
import io.swagger.v3.parser.core.models.ParseOptions
import io.swagger.v3.parser.core.models.SwaggerParseResult
import io.swagger.v3.parser.util.DeserializationUtils
import java.nio.file.Files
import java.nio.file.Path

object OpenApiParser {
    fun parseFile(fileName: String): OpenApiDocument {
        val path = Path.of(fileName).toAbsolutePath().normalize()
        val contents = Files.readString(path)
        // File input always uses the 5 * 1024 * 1024 = 5,242,880 code point cap. Only parse lets
        // callers change it.
        return parseWith(contents, path.toString(), 5 * 1024 * 1024) { version ->
            readFromPath(path, contents, version)
        }
    }

    fun parse(
        content: String,
        fileName: String,
        maxYamlCodePoints: Int = 5 * 1024 * 1024,
    ): OpenApiDocument {
        return parseWith(content, fileName, maxYamlCodePoints) { version ->
            readFromContents(content, fileName, version)
        }
    }

    private fun parseWith(
        content: String,
        fileName: String,
        maxYamlCodePoints: Int,
        parser: (OpenApiSpecVersion) -> SwaggerParseResult,
    ): OpenApiDocument {
        // This is set on the options object returned by DeserializationUtils.getOptions(). It must
        // happen before the reader runs for the limit to apply to this parse.
        DeserializationUtils.getOptions().setMaxYamlCodePoints(maxYamlCodePoints)

        // This throws before any parsing if neither an "openapi" nor a "swagger" field is found.
        val version = detectVersion(content)

        val result = parser(version)

        // A missing model becomes an exception carrying the parser messages joined with "; ".
        val api = result.openAPI
            ?: throw IllegalStateException("Unable to parse OpenAPI document: ${result.messages.joinToString("; ")}")

        return OpenApiDocument(
            api,
            version,
            fileName,
            result.messages ?: emptyList(),
            content,
            JsonUtils.parseMap(content),
            JsonUtils.parseTree(content),
        )
    }

    private fun readFromContents(
        contents: String,
        fileName: String,
        version: OpenApiSpecVersion,
    ): SwaggerParseResult =
        if (version == OpenApiSpecVersion.OAS2) {
            SwaggerConverter().readContents(contents, null, createParseOptions())
        } else {
            readContents(contents, fileName, version)
        }

    private fun readFromPath(
        path: Path,
        contents: String,
        version: OpenApiSpecVersion,
    ): SwaggerParseResult =
        if (version == OpenApiSpecVersion.OAS2) {
            // For Swagger 2.0 files, the converter reads the path itself rather than the contents
            // already read into memory.
            SwaggerConverter().readLocation(path.toString(), null, createParseOptions())
        } else {
            readContents(contents, path.toString(), version)
        }

    private fun readContents(
        contents: String,
        fileName: String,
        version: OpenApiSpecVersion,
    ): SwaggerParseResult {
        val sanitized =
            if (version == OpenApiSpecVersion.OAS3_2) downgradeOas32(contents) else contents
        return OpenAPIV3Parser().readContents(sanitized, null, createParseOptions(), fileName)
    }

    private fun createParseOptions(): ParseOptions {
        return ParseOptions()
    }

    fun detectVersion(body: String): OpenApiSpecVersion {
        val openapi = extractField(body, "openapi")
        if (openapi != null) {
            return parseVersion(openapi)
        }

        val swagger = extractField(body, "swagger")
        if (swagger != null) {
            // Only the exact string "2.0" is accepted, so "2.0.0" is rejected.
            if (swagger == "2.0") {
                return OpenApiSpecVersion.OAS2
            }
            throw UnsupportedVersionException("Unsupported Swagger version: $swagger")
        }

        error("Unable to determine API description version from input.")
    }

    // Looks up a top-level scalar field, first in YAML form, then as a quoted JSON string.
    private fun extractField(
        body: String,
        field: String,
    ): String? {
        // Leading indentation is allowed, so the first line with this key at any depth wins. For
        // example, the line openapi: "3.1.0" yields 3.1.0.
        val yamlRegex = Regex("(?m)^\\s*\"?$field\"?\\s*:\\s*[\"']?([^\"'\\s,}]+)[\"']?")
        val yamlMatch = yamlRegex.find(body)
        if (yamlMatch != null) {
            return yamlMatch.groupValues[1]
        }

        // This is a fallback for JSON where the key does not start a line, such as {"openapi":
        // "3.0.3"} written on one line.
        val jsonRegex = Regex("\"$field\"\\s*:\\s*\"([^\"]+)\"")
        val jsonMatch = jsonRegex.find(body)
        if (jsonMatch != null) {
            return jsonMatch.groupValues[1]
        }
        return null
    }

    fun parseVersion(version: String): OpenApiSpecVersion {
        return when {
            // "3.0.3" maps to OAS3_0. A bare "3.1" throws, because every prefix requires a
            // trailing dot.
            version.startsWith("3.0.") -> OpenApiSpecVersion.OAS3_0

            version.startsWith("3.1.") -> OpenApiSpecVersion.OAS3_1
            version.startsWith("3.2.") -> OpenApiSpecVersion.OAS3_2
            else -> throw UnsupportedVersionException("Unsupported OpenAPI version: $version")
        }
    }

    // Rewrites a 3.2 "openapi" version line to 3.1.0 so the 3.x parser accepts the document.
    private fun downgradeOas32(contents: String): String {
        // openapi: 3.2.0 becomes openapi: 3.1.0. Group 1 keeps the key and the opening quote, and
        // group 3 keeps the closing quote. Only the first matching line changes. A quoted JSON key
        // such as "openapi" does not match, because the pattern has no quote before the key.
        return contents.replaceFirst("(?m)^(\\s*openapi\\s*:\\s*[\"']?)3\\.2(\\.[^\"'\\s]*)?([\"']?\\s*)$".toRegex(), "\$13.1.0\$3")
    }
}

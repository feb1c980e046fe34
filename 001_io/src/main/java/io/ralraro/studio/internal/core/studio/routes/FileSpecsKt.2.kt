package io.ralraro.studio.internal.core.studio.routes

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.internal.bindings.AsyncApiPatternBuilder
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.core.Issue
import io.ralraro.core.IssueSeverity
import io.ralraro.core.OPENAPI_FILE_EXTENSIONS
import io.ralraro.core.config.validation.ConfigValidationResult
import io.ralraro.core.config.validation.ConfigValidationSeverity
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.readValue
import io.ralraro.core.utilities.yamlMapper
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.studio.internal.settings.StudioSettings
import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.dto.AsyncChannelDTO
import io.ralraro.studio.internal.core.studio.dto.AsyncTestOperationDTO
import io.ralraro.studio.internal.core.studio.dto.SpecMetadata
import io.ralraro.studio.internal.core.studio.dto.TreeNode
import io.ralraro.studio.internal.core.studio.util.SpecType2
import io.ralraro.studio.internal.core.studio.util.relativizePath
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

private fun ConfigValidationResult.toIssues(): List<Issue> {
    // A Valid result has no messages and maps to an empty list.
    return (this as? ConfigValidationResult.Invalid)?.output?.map { message ->
        val severity = when (message.severity) {
            ConfigValidationSeverity.ERROR -> IssueSeverity.ERROR
            // INFO has no matching IssueSeverity, so it is reported as a warning.
            ConfigValidationSeverity.WARNING, ConfigValidationSeverity.INFO -> IssueSeverity.WARNING
        }
        val missing = emptyList<String>()

        val instanceLocation = message.instanceLocation
        // "/a//b" becomes ["a", "b"], because empty segments are dropped.
        val breadCrumbs = instanceLocation.split("/").filter { it.isNotBlank() }

        Issue(
            path = instanceLocation,
            breadCrumbs = breadCrumbs,
            missing = missing,
            value = message.error ?: "Unknown Error",
            severity = severity
        )
    } ?: emptyList()
}

private fun loadOperations(file: File): SpecMetadata<AsyncTestOperationDTO> {
    val specInfo = SpecExecutionInfo.from(file)
    val spec = AsyncSpec.FACTORY.createSpec(specInfo, ExecutionMode.TEST)
    // Operations are deduplicated on operation, channel and action together. A blank operationId
    // falls back to the topic.
    val operations = spec.loadOperations(spec.createResolver(AsyncApiPatternBuilder.buildPatterns(spec.schemaResolver)))
        .flatMap { it.operations }
        .map { operation ->
            AsyncTestOperationDTO(
                operation = operation.operationId?.takeIf(String::isNotBlank) ?: operation.topic,
                channel = operation.topic,
                action = operation.action.toString()
            )
        }
        .distinctBy { "${it.operation}|${it.channel}|${it.action}" }
    return SpecMetadata(data = operations, "")
}

private fun loadChannels(file: File): SpecMetadata<AsyncChannelDTO> {
    val specInfo = SpecExecutionInfo.from(file)
    // ExecutionMode.NONE is used here, unlike the TEST mode in loadOperations.
    val spec = AsyncSpec.FACTORY.createSpec(specInfo, ExecutionMode.NONE)
    val operations = spec.loadOperations(spec.createResolver(AsyncApiPatternBuilder.buildPatterns(spec.schemaResolver)))
        .flatMap { it.operations }
        .map { operation ->
            AsyncChannelDTO(
                operation = operation.operationId?.takeIf(String::isNotBlank) ?: operation.topic,
                channel = operation.topic,
                action = operation.action.toString()
            )
        }
        .distinctBy { "${it.operation}|${it.channel}|${it.action}" }
    return SpecMetadata(data = operations, "")
}

fun listFiles(dir: File, recurse: Boolean = false): List<File> {
    // walk() also yields dir itself and its subdirectories. An unreadable dir gives an empty list
    // rather than throwing.
    val files = if(recurse) dir.walk().toList() else dir.listFiles()?.toList() ?: emptyList()
    logger.debug("Found ${files.size} files in ${dir.canonicalPath}")
    return files.filter {
        // Every candidate is read and parsed here, so listing cost grows with file size.
        // Directories are always dropped because checkSpecFile only accepts regular files.
        val fileOrFailure = checkSpecFile(it)
        fileOrFailure is HasValue
     }
}

/**
 * Throws if [file] is outside [root], unless [location] is local.
 */
fun checkAccess(file: File, root: File, location: CacheLocation = CacheLocation.hosted) {
    if(location == CacheLocation.local) return

    // Both sides are canonicalised first so ".." segments and symlinks are resolved before the
    // containment check.
    val canonicalRoot = root.canonicalFile
    val canonicalFile = file.canonicalFile

    // Path.startsWith compares whole name elements, so a sibling such as "/data/root2" does not
    // count as inside "/data/root".
    require(canonicalFile.toPath().startsWith(canonicalRoot.toPath())) {
        "Access denied: ${canonicalFile.path} is outside ${canonicalRoot.path}"
    }
}

/**
 * Lists the visible entries of [dir] as tree nodes, directories first, then by name.
 */
private fun buildTree(dir: File, root: File, settings: StudioSettings): List<TreeNode> =
    dir.listFiles()
        ?.filter { isVisibleFile(it) }
        ?.sortedWith(compareBy(::fileFirstKey, ::lowerCaseName))
        ?.map { file ->
            TreeNode(
                file = file,
                relativePath = file.relativizePath(root)
            )
        } ?: emptyList()

/**
 * Dot-prefixed entries are hidden, except the ".ralraro" entry.
 */
private fun isVisibleFile(file: File): Boolean = !file.name.startsWith(".") || file.name == ".ralraro"
/**
 * False sorts before true, so directories come ahead of files.
 */
private fun fileFirstKey(file: File) = !file.isDirectory
private fun lowerCaseName(file: File): String = file.name.lowercase()

/**
 * Collects the spec files among these nodes.
 */
private fun List<TreeNode>.collectSpecFiles(): List<File> {
    val filteredList =  filter {
        (it.type).isSpecFile
    }
    val filteredListToJoinList = filteredList.map {
        File(it.path)
    }
    return filteredListToJoinList
}

/**
 * Accepts SOAP files and OpenAPI, AsyncAPI or Arazzo specs.
 */
fun checkSpecFile(file: File): ReturnValue<File> {
    if (!file.exists()) return HasFailure("File does not exist")
    if (file.isFile && file.extension == SpecType2.SOAP.value) return HasValue(file)
    if (file.isFile && OPENAPI_FILE_EXTENSIONS.contains(file.extension)) {
        // Parse errors are captured as HasException, so callers get a result instead of a throw.
        return runCatching {
            val json = readValue(file)
            // A top-level array or scalar ends up as HasException through runCatching instead of
            // propagating.
            if (json !is JSONObjectValue) {
                throw ClassCastException("Expected ${JSONObjectValue::class.simpleName} but got ${json::class.simpleName}")
            }
            val jsonObject = json.jsonObject
            val isSpecFile = jsonObject.containsKey("openapi") ||
                    jsonObject.containsKey("asyncapi") ||
                    jsonObject.containsKey("arazzo")

            if (isSpecFile) HasValue(file) else HasFailure("Does not have an openapi or asyncapi or arazzo key")
        }.getOrElse { HasException(it) }
    }

    return HasFailure("Not a file or does not have an OpenAPI extension")
}

private fun parseSizeBytes(s: String?): Long? {
    s ?: return null
    val upper = s.uppercase()
    return when {
        // Units are case-insensitive, so "2kb" gives 2 * 1024 = 2048. A fractional value like
        // "1.5MB" fails toLongOrNull and yields null.
        upper.endsWith("KB") -> upper.stripUnit().toLongOrNull()?.times(1_024)
        upper.endsWith("MB") -> upper.stripUnit().toLongOrNull()?.times(1_048_576)
        else                 -> upper.trim().toLongOrNull()
    }
}
private fun String.stripUnit() =
    this.trim().dropLast(2).trim()

private fun formatConfig(config: JsonObject, file: File): Pair<String, String> =
    when (file.extension.lowercase()) {
        "json" -> {
            val json = Json {
                prettyPrint = true
            }.encodeToString(JsonObject.Companion.serializer(), config)
            json.ensureTrailingNewline() to "json"
        }
        "yaml", "yml" -> {
            // The JSON text is re-read as a tree so that yamlMapper writes it out as YAML.
            val yamlNode = yamlMapper.readTree(config.toString())
            val yamlText = yamlMapper.writeValueAsString(yamlNode)
            // The returned format keeps the file's own extension, so both "yml" and "yaml" are
            // preserved.
            yamlText.ensureTrailingNewline() to file.extension.lowercase()
        }
        else -> throw ContractException("Unsupported config file extension for form save: .${file.extension.lowercase()}")
    }

private fun String.ensureTrailingNewline() = if (endsWith("\n")) this else "$this\n"

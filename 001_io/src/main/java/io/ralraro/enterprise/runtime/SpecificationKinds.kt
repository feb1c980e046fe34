package io.ralraro.enterprise.runtime

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.redis.stub.containsRedisStub
import picocli.CommandLine
import java.io.File

/**
 * The kinds of specification the protocol plug-ins serve. A plug-in's kind follows from the
 * package it lives in (io.ralraro.openapi, io.ralraro.async, ...); a file's kind from its
 * extension or its top-level keys.
 */
internal enum class SpecificationKind(val packageSegment: String, val displayName: String) {
    OPENAPI("openapi", "openapi"), ASYNCAPI("async", "asyncapi"), GRAPHQL("graphql", "graphql"), GRPC("grpc", "grpc"),
    ARAZZO("arazzo", "arazzo"), REDIS("redis", "redis");

    companion object {
        private val yaml = ObjectMapper(YAMLFactory())

        fun ofPlugin(plugin: Any): SpecificationKind? {
            val segments = plugin.javaClass.packageName.split(".")
            return entries.firstOrNull { it.packageSegment in segments }
        }

        fun ofPath(path: String): SpecificationKind? {
            val file = File(path)
            return when (file.extension.lowercase()) {
                "graphql", "graphqls" -> GRAPHQL
                "proto" -> GRPC
                "yaml", "yml", "json" -> ofDocument(file)
                else -> if (file.isDirectory && containsRedisStub(path)) REDIS else null
            }
        }

        private fun ofDocument(file: File): SpecificationKind? {
            val root: JsonNode = runCatching { yaml.readTree(file) }.getOrNull() ?: return null
            return when {
                root.has("openapi") || root.has("swagger") -> OPENAPI
                root.has("asyncapi") -> ASYNCAPI
                root.has("arazzo") -> ARAZZO
                containsRedisStub(file.path) -> REDIS
                else -> null
            }
        }
    }
}

/** True when the specification at [data] is of the kind [plugin] serves. */
internal fun pluginServes(plugin: Any, data: ContractPathData): Boolean {
    val kind = SpecificationKind.ofPlugin(plugin) ?: return false
    return listOfNotNull(data.path, data.specificationPath, data.provides).distinct().any { SpecificationKind.ofPath(it) == kind }
}

/** The protocol a plug-in serves, by name (e.g. "grpc"), or its command's name when its package names none. */
internal fun protocolNameOf(plugin: CommandLineSource): String =
    SpecificationKind.ofPlugin(plugin)?.displayName ?: plugin.commandLine.commandName

/**
 * The command line of a plug-in whose own interface hands it out as `getCommand()` or `val command`.
 */
internal fun commandLineOf(plugin: Any): CommandLine {
    val accessor = plugin.javaClass.methods.firstOrNull {
        it.name == "getCommand" && it.parameterCount == 0 && CommandLine::class.java.isAssignableFrom(it.returnType)
    } ?: throw IllegalStateException("${plugin.javaClass.name} does not provide a command line")
    return accessor.invoke(plugin) as CommandLine
}

/**
 * The contract paths a plug-in gets: those of its kind, first, then the other arguments.
 */
internal fun pluginArguments(plugin: Any, contracts: List<String>, others: List<String>): List<String> =
    contracts.filter { pluginServes(plugin, ContractPathData(".", it)) } + others

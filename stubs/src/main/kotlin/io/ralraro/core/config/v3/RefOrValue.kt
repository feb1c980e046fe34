// Stand-in for the missing shared library: io.ralraro.core.config.v3.RefOrValue, RefOrValueResolver,
// RalraroConfigV3Resolver, resolveElseThrow (written from their callers).
package io.ralraro.core.config.v3

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.nio.file.Path

/** A value written in place, or a "$ref" to one in the components section, optionally with overrides. */
sealed class RefOrValue<out T> {
    data class Value<T>(val value: T) : RefOrValue<T>() {
        // Written by its runtime type: a value read from a file holds the plain map, not a T.
        @JsonValue
        fun toJson(): Any? = value
    }

    data class Reference<T>(val ref: String, val overrides: Map<String, RefOrValue<Any?>> = emptyMap()) : RefOrValue<T>() {
        @JsonValue
        fun toMap(): Map<String, Any?> = linkedMapOf<String, Any?>("\$ref" to ref) + overrides
    }

    companion object {
        /** Reads an object with "\$ref" as a reference (its other keys the overrides), anything else as a value. */
        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        fun from(node: Any?): RefOrValue<Any?> {
            val ref = (node as? Map<*, *>)?.get("\$ref") as? String ?: return Value(node)
            return Reference(ref, node.filterKeys { it != "\$ref" }.entries.associate { (key, value) -> key.toString() to from(value) })
        }
    }
}

/** Resolves "$ref" strings of a version 3 config. */
interface RefOrValueResolver {
    fun resolveRef(ref: String): JsonNode
}

/** Resolves references against the components of a version 3 config written at [configFile]. */
class RalraroConfigV3Resolver(private val components: Components, private val configFile: Path) : RefOrValueResolver {
    /** Resolves against components given as a plain map (as read from the file). */
    constructor(components: Map<*, *>, configFile: Path) : this(ObjectMapper().registerKotlinModule().convertValue(components, Components::class.java), configFile)

    val mapper: ObjectMapper = ObjectMapper().registerKotlinModule()
    private val root: JsonNode by lazy { mapper.createObjectNode().set<ObjectNode>("components", mapper.valueToTree(components)) }

    override fun resolveRef(ref: String): JsonNode {
        require(ref.startsWith("#/")) { "Only references inside ${configFile.fileName} are supported: $ref" }
        return ref.removePrefix("#/").split('/').fold(root as JsonNode?) { node, part -> node?.get(part) }
            ?: throw IllegalArgumentException("Reference $ref in ${configFile.fileName} does not point to anything")
    }

    /** The value of [value], following its reference and applying its overrides. */
    fun <T> resolveElseThrow(value: RefOrValue<*>, type: Class<T>): T = when (value) {
        is RefOrValue.Value<*> -> mapper.convertValue(value.value, type)
        is RefOrValue.Reference<*> -> {
            val node = resolveRef(value.ref).deepCopy<JsonNode>()
            if (node is ObjectNode) value.overrides.forEach { (key, override) -> node.set<JsonNode>(key, mapper.valueToTree(override)) }
            mapper.treeToValue(node, type)
        }
    }
}

inline fun <reified T> RalraroConfigV3Resolver.resolveElseThrow(value: RefOrValue<*>): T = resolveElseThrow(value, T::class.java)

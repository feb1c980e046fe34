// Stand-in for the missing shared library: io.ralraro.core.config.v3.components.services (SpecificationDefinition,
// Definition, CommonServiceConfig, TestServiceConfig, MockServiceConfig). Written from their callers.
package io.ralraro.core.config.v3.components.services

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.core.config.v3.RefOrValue

/** A specification of a definition: its path, or an object with an id and a path. */
sealed class SpecificationDefinition {
    abstract val path: String

    data class StringValue(@get:JsonValue val value: String) : SpecificationDefinition() {
        override val path: String get() = value
    }

    data class ObjectValue(val spec: Specification) : SpecificationDefinition() {
        @get:com.fasterxml.jackson.annotation.JsonIgnore
        override val path: String get() = spec.path
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    data class Specification(val id: String? = null, val path: String)

    /** The id given to the specification, if any, and its path. */
    @get:com.fasterxml.jackson.annotation.JsonIgnore
    val specificationId: String? get() = (this as? ObjectValue)?.spec?.id
    @get:com.fasterxml.jackson.annotation.JsonIgnore
    val specificationPath: String get() = path

    /** How the specification is named in messages. */
    fun describeSpecification(): String = when (this) {
        is StringValue -> value
        is ObjectValue -> spec.id?.let { "$it (${spec.path})" } ?: spec.path
    }

    companion object {
        /** Reads a path string, or an object {spec: {id, path}}. */
        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        fun from(node: JsonNode): SpecificationDefinition =
            if (node.isTextual) StringValue(node.asText()) else ObjectValue(Specification(node["spec"]?.get("id")?.asText(), node["spec"]?.get("path")?.asText().orEmpty()))
    }
}

/** The specifications taken from one source. */
data class Definition(val definition: Value) {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    data class Value(val source: RefOrValue<Any?>, val specs: List<SpecificationDefinition>)
}

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class CommonServiceConfig<R, S>(
    val definitions: List<Definition> = emptyList(),
    val runOptions: RefOrValue<R>? = null,
    val settings: RefOrValue<S>? = null
)

/** The system under test of a version 3 config. */
data class TestServiceConfig(val service: RefOrValue<Any?>)

/** The dependencies of a version 3 config, each mocked. */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class MockServiceConfig(val services: List<Value> = emptyList()) {
    data class Value(val service: RefOrValue<Any?>)
}

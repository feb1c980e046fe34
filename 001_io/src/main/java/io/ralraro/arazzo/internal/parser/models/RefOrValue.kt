package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonUnwrapped
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.JsonNode
import kotlin.jvm.JvmStatic

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION, defaultImpl = RefOrValue.Value::class)
sealed interface RefOrValue<out T : Any> {
    /**
     * Wrapper type for inlined values.
     */
    data class Value<T : Any>(@JsonValue @JsonUnwrapped val value: T) : RefOrValue<T> {
        companion object {
            @JvmStatic
            @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
            fun <T : Any> create(value: T): Value<T> = Value(value)
        }
    }

    /**
     * Represents a reference to a component in the Arazzo specification.
     */
    data class Reference(
        @JsonProperty("reference", required = true) val reference: String,
        /*
         * If both `reference` and `value` fields are provided, both are kept
         * and the final interpretation is left to runtime consumers.
         */
        @JsonProperty("value", required = false) val value: JsonNode? = null
    ) : RefOrValue<Nothing> {

        fun resolve(componentsObject: ComponentsObject): Any {
            return if (isLocalReference()) resolveFromComponents(componentsObject) else resolveFromExternal()
        }

        private fun resolveFromComponents(componentsObject: ComponentsObject): Any {
            val parts = reference.substring(1).split(".")
            if (parts.size < 3) throw IllegalArgumentException("Invalid local reference format: $reference")

            val componentType = parts[1]
            val componentName = parts[2]

            val resolved = when (componentType) {
                "successActions" -> componentsObject.resolveSuccessAction(componentName)
                "parameters" -> componentsObject.resolveParameter(componentName)
                "failureActions" -> componentsObject.resolveFailureAction(componentName)
                else -> throw IllegalArgumentException("Unsupported component type in reference: $componentType")
            }

            return resolved ?: throw IllegalArgumentException("Reference not found: $reference")
        }

        private fun resolveFromExternal(): Any {
            throw IllegalArgumentException("External references are not supported yet: $reference")
        }

        private fun isLocalReference() = reference.startsWith("\$components")
    }

    companion object {
        operator fun <T : Any> invoke(value: T): RefOrValue<T> = Value(value)
        fun <T : Any> reference(reference: String): RefOrValue<T> = Reference(reference) as RefOrValue<T>
    }
}

@Suppress("UNCHECKED_CAST")
inline fun <reified R : Any> RefOrValue<R>.resolve(arazzoObject: ArazzoObject): R {
   val components = arazzoObject.components ?: ComponentsObject()
   return when (val ref = this) {
       is RefOrValue.Reference -> {
           val resolved = ref.resolve(components)
           resolved as? R ?: throw IllegalArgumentException(
               "Could not resolve reference ${ref.reference}, expected ${R::class.simpleName ?: "unknown type"} but got ${resolved.javaClass.simpleName ?: "null"}"
           )
       }
       is RefOrValue.Value -> ref.value as R
   }
}

/**
 * The inlined value, or the component a local reference names in the given components.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified R : Any> RefOrValue<R>.withComponents(components: ComponentsObject): R = when (val ref = this) {
    is RefOrValue.Reference -> ref.resolve(components).let { resolved ->
        resolved as? R ?: throw IllegalArgumentException("Could not resolve reference ${ref.reference}, expected ${R::class.simpleName ?: "unknown type"} but got ${resolved.javaClass.simpleName}")
    }
    is RefOrValue.Value -> ref.value as R
}

/*
 * Holds a reference string and an optional value. resolve looks up references that start with
 * #/components in a ComponentsObject by component type and name, and sends all other references to
 * resolveFromExternal.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonProperty

data class ArazzoReference(
    @JsonProperty("reference", required = true)
    val reference: String,
    @JsonProperty("value", required = false)
    val value: ArazzoValue? = null
) {
    fun resolve(componentsObject: ComponentsObject): Any {
        return if (isLocalReference()) {
            resolveFromComponents(componentsObject)
        } else {
            resolveFromExternal()
        }
    }

    private fun resolveFromComponents(componentsObject: ComponentsObject): Any {
        // For #/components/parameters/foo this gives [components, parameters, foo], so index 1 is
        // the type and index 2 the name. Fewer than three segments are rejected.
        val explodedPath = reference.substring(1).split("/").drop(1)
        if (explodedPath.size < 3) {
            throw IllegalArgumentException("Invalid local reference format: $reference")
        }

        val componentType = explodedPath[1]
        val componentName = explodedPath[2]

        // If the lookup for a supported type returns null, the reference fails with "Reference not
        // found".
        return when (componentType) {
            "successActions" -> componentsObject.resolveSuccessAction(componentName)
            "parameters" -> componentsObject.resolveParameter(componentName)
            "failureActions" -> componentsObject.resolveFailureAction(componentName)
            else -> throw IllegalArgumentException("Unsupported component type in reference: $componentType")
        } ?: throw IllegalArgumentException("Reference not found: $reference")
    }

    private fun resolveFromExternal(): Any {
        TODO("Not Yet Implemented")
    }

    private fun isLocalReference(): Boolean {
        return reference.startsWith("#/components")
    }
}

/*
 * Maps a workflow parameter (name, optional location, value) to and from the internal Parameter
 * type. Unknown JSON keys are kept as extensions. Jackson sends every key that matches no
 * constructor property to setExtension, and getExtensions writes those keys back beside the named
 * fields.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import io.ralraro.arazzo.internal.async.Parameter
import io.ralraro.arazzo.internal.async.ParameterType

data class ParameterObject(
    @JsonProperty("name", required = true) val name: String,
    @JsonProperty("in", required = false) val `in`: ParameterIn? = null,
    @JsonProperty("value", required = true) val value: ExpressionOrValue,
    @field:JsonIgnore private val extensions: Extensions = Extensions()
): HasExtensions {
    companion object {
        /**
         * The location comes from the type's name in lower case, so a type named QUERY is looked
         * up as "query"; extensions are not copied, so the result starts with an empty Extensions.
         */
        fun from(parameter: Parameter): ParameterObject {
            return ParameterObject(
                parameter.name,
                ParameterIn.fromValue(parameter.type.name.lowercase()),
                parameter.value
            )
        }
    }

    /**
     * Jackson calls this once for each unmatched key, for example "x-note", so repeated keys pass
     * through in input order.
     */
    @JsonAnySetter
    override fun setExtension(key: String, value: Any?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, Any?> {
        return extensions.getExtensions()
    }

    fun toParameter(): Parameter {
        // Parameters without an explicit location default to path parameters
        val `in` = `in`?.value ?: "path"
        return Parameter(
            name,
            ParameterType.parser.fromName(`in`),
            value
        )
    }
}

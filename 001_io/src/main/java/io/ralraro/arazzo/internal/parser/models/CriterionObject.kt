/*
 * Converts an Arazzo criterion between its Jackson-bound form and the internal Criteria used by
 * steps. Jackson sends unknown JSON properties through setExtension into the extensions holder,
 * and getExtensions writes them back out flat on serialization. toCriteria and from convert in
 * opposite directions: a missing type becomes "simple" on the way in, and on the way out a simple
 * type is left null.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

import io.ralraro.arazzo.internal.step.Criteria
import io.ralraro.arazzo.internal.step.CriteriaType

data class CriterionObject(
    @JsonProperty("context", required = false) val context: ArazzoExpression? = null,
    @JsonProperty("condition", required = true) val condition: String,
    @JsonProperty("type", required = false) val type: ExpressionType? = null,
    @JsonProperty("version", required = false) val version: String? = null,
    @JsonIgnore private val extensions: Extensions = Extensions(),
) : HasExtensions {
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> {
        return extensions.getExtensions()
    }

    fun toCriteria(): Criteria {
        return Criteria(
            condition = condition,
            context = context?.expression,
            type = CriteriaType.fromValue(type?.type?.value ?: "simple"),
        )
    }

    companion object {
        fun from(criteria: Criteria): CriterionObject {
            return CriterionObject(
                context = criteria.context?.let(::ArazzoExpression),
                condition = criteria.condition,
                type = ExpressionType.fromValue(criteria.type.value).takeIf { it != ExpressionType.SimpleType(ExpressionSelectorType.SIMPLE) },
            )
        }
    }
}

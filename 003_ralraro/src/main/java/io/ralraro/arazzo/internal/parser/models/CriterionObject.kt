/*
 * Describes one criterion with a required condition, an optional context expression and an
 * optional type, and converts it to and from the internal Criteria.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.async.Criteria
import io.ralraro.arazzo.internal.async.CriteriaType

data class CriterionObject(
    @JsonProperty(
        value = "context", required = false,
    )
    val context: ArazzoExpression? = null,

    @JsonProperty(
        value = "condition", required = true,
    )
    val condition: String,

    @JsonProperty(
        value = "type",
        required = false,
    )
    val type: CriterionObjectType? = null,

    @JsonProperty(
        value = "version", required = false,
    )
    val version: String? = null,
) {
    /**
     * A missing type becomes "simple". Version is not carried into Criteria.
     */
    fun toCriteria(): Criteria = Criteria(
        condition = condition,
        context = context?.expression,
        type = CriteriaType.fromValue(type?.value ?: "simple")
    )

    companion object {
        // A simple type is stored as null, so toCriteria on the result gives back simple again.
        // Version stays null.
        fun from(criteria: Criteria): CriterionObject {
            return CriterionObject(
                context = criteria.context?.let { ArazzoExpression(it) },
                condition = criteria.condition,
                type = criteria.type.value.let(CriterionObjectType::fromValue).takeIf { it != CriterionObjectType.Simple }
            )
        }
    }
}

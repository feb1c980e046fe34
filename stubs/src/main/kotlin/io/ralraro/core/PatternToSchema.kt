// Stand-in for the missing shared library: the pattern-to-OpenAPI-schema conversion behind Feature.toOpenApiSchema,
// (written from its callers). Schemas are swagger-models objects.
package io.ralraro.core

import io.ralraro.conversions.OptionalBodyPattern
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.AnyValuePattern
import io.ralraro.core.pattern.Base64StringPattern
import io.ralraro.core.pattern.BinaryPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.DatePattern
import io.ralraro.core.pattern.DateTimePattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.EmailPattern
import io.ralraro.core.pattern.EmptyStringPattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.TimePattern
import io.ralraro.core.pattern.UUIDPattern
import io.ralraro.core.pattern.withoutPatternDelimiters
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.Value
import io.swagger.v3.oas.models.media.ArraySchema
import io.swagger.v3.oas.models.media.BinarySchema
import io.swagger.v3.oas.models.media.BooleanSchema
import io.swagger.v3.oas.models.media.ByteArraySchema
import io.swagger.v3.oas.models.media.ComposedSchema
import io.swagger.v3.oas.models.media.DateSchema
import io.swagger.v3.oas.models.media.DateTimeSchema
import io.swagger.v3.oas.models.media.EmailSchema
import io.swagger.v3.oas.models.media.IntegerSchema
import io.swagger.v3.oas.models.media.NumberSchema
import io.swagger.v3.oas.models.media.ObjectSchema
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.media.StringSchema
import io.swagger.v3.oas.models.media.UUIDSchema

private fun nativeOf(value: Value): Any? = when (value) {
    is NumberValue -> value.number
    is BooleanValue -> value.booleanValue
    is NullValue -> null
    else -> value.toStringLiteral()
}

/** An OpenAPI schema for a pattern; named (deferred) types become $ref to #/components/schemas. */
internal fun patternToSchema(pattern: Pattern): Schema<*> = when (pattern) {
    is DeferredPattern -> Schema<Any>().`$ref`("#/components/schemas/${withoutPatternDelimiters(pattern.pattern)}")
    is OptionalBodyPattern -> patternToSchema(pattern.pattern.pattern.firstOrNull { it !is NoBodyPattern } ?: AnythingPattern)
    is JSONObjectPattern -> ObjectSchema().also { schema ->
        pattern.pattern.forEach { (key, value) -> schema.addProperty(key.removeSuffix("?"), patternToSchema(value)) }
        schema.required = pattern.pattern.keys.filterNot { it.endsWith("?") }.ifEmpty { null }
        schema.minProperties = pattern.minProperties
        schema.maxProperties = pattern.maxProperties
        when (val additional = pattern.additionalProperties) {
            is AdditionalProperties.FreeForm -> schema.additionalProperties = true
            is AdditionalProperties.PatternConstrained -> schema.additionalProperties = patternToSchema(additional.pattern)
            is AdditionalProperties.NoAdditionalProperties -> if (pattern.pattern.isNotEmpty()) schema.additionalProperties = false
        }
    }
    is ListPattern -> ArraySchema().items(patternToSchema(pattern.pattern)).also {
        it.minItems = pattern.minItems
        it.maxItems = pattern.maxItems
    }
    is JSONArrayPattern -> ArraySchema().items(pattern.pattern.firstOrNull()?.let { patternToSchema(it) } ?: Schema<Any>())
    is AnyPattern -> {
        val nonNull = pattern.pattern.filter { it !is NullPattern && it !is NoBodyPattern }
        val nullable = nonNull.size < pattern.pattern.size
        if (nonNull.size == 1) patternToSchema(nonNull.single()).also { if (nullable) it.nullable = true }
        else ComposedSchema().also { schema ->
            schema.oneOf = nonNull.map { patternToSchema(it) }
            if (nullable) schema.nullable = true
            pattern.discriminator?.let { d ->
                schema.discriminator = io.swagger.v3.oas.models.media.Discriminator().propertyName(d.property).also { if (d.mapping.isNotEmpty()) it.mapping = d.mapping }
            }
        }
    }
    is EnumPattern -> {
        val nonNull = pattern.values.filter { it !is NullValue }
        val schema: Schema<Any> = when (nonNull.firstOrNull()) {
            is NumberValue -> @Suppress("UNCHECKED_CAST") (NumberSchema() as Schema<Any>)
            is BooleanValue -> @Suppress("UNCHECKED_CAST") (BooleanSchema() as Schema<Any>)
            else -> @Suppress("UNCHECKED_CAST") (StringSchema() as Schema<Any>)
        }
        schema.enum = pattern.values.map { nativeOf(it) }
        if (nonNull.size < pattern.values.size) schema.nullable = true
        schema
    }
    is ExactValuePattern -> {
        val value = pattern.pattern
        val schema: Schema<Any> = when (value) {
            is NumberValue -> @Suppress("UNCHECKED_CAST") (NumberSchema() as Schema<Any>)
            is BooleanValue -> @Suppress("UNCHECKED_CAST") (BooleanSchema() as Schema<Any>)
            else -> @Suppress("UNCHECKED_CAST") (StringSchema() as Schema<Any>)
        }
        schema.enum = listOf(nativeOf(value))
        schema
    }
    is StringPattern -> StringSchema().also {
        it.minLength = pattern.minLength
        it.maxLength = pattern.maxLength
        it.pattern = pattern.regex
    }
    is EmptyStringPattern -> StringSchema().maxLength(0)
    is EmailPattern -> EmailSchema()
    is NumberPattern -> (if (pattern.isDoubleFormat) NumberSchema() else IntegerSchema()).also {
        it.minimum = pattern.minimum
        it.maximum = pattern.maximum
        if (pattern.exclusiveMinimum) it.exclusiveMinimum = true
        if (pattern.exclusiveMaximum) it.exclusiveMaximum = true
    }
    is BooleanPattern -> BooleanSchema()
    is DateTimePattern -> DateTimeSchema()
    is DatePattern -> DateSchema()
    is TimePattern -> StringSchema().format("time")
    is UUIDPattern -> UUIDSchema()
    is BinaryPattern -> BinarySchema()
    is Base64StringPattern -> ByteArraySchema()
    is NullPattern -> Schema<Any>().also { it.nullable = true }
    is NoBodyPattern, is AnythingPattern, is AnyValuePattern -> Schema<Any>()
    else -> Schema<Any>()
}

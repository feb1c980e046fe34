/*
 * Models an Arazzo Selector Object whose context expression, selector string and expression type
 * are all required in JSON. asArazzoExpression checks that the type is jsonpointer with version
 * rfc6901 and that the pointer and context are well formed. It then joins them into one runtime
 * expression. asArazzoValue and toValue both go through that method, so an invalid selector throws
 * IllegalArgumentException when it is used, not when it is parsed.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

import io.ralraro.core.value.Value

data class ExpressionSelector(
    @JsonProperty("context", required = true) val context: ArazzoExpression,
    @JsonProperty("selector", required = true) val selector: String,
    @JsonProperty("type", required = true) val type: ExpressionType,
    @JsonIgnore private val extensions: Extensions = Extensions(),
): ArazzoResolvableValue, HasExtensions, OutputValue {
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> {
        return extensions.getExtensions()
    }

    override fun asArazzoExpression(): ArazzoExpression {
        if (type.type != ExpressionSelectorType.JSONPOINTER)
            throw IllegalArgumentException(unsupportedSelectorMessage())

        // A missing version is also rejected, since null never equals JSONPOINTER_RFC6901.
        if (type.version != ExpressionSelectorVersion.JSONPOINTER_RFC6901)
            throw IllegalArgumentException(unsupportedSelectorMessage())

        // Under RFC 6901 an empty pointer refers to the whole document, and any other pointer
        // starts with "/", so "id" fails here while "/id" passes.
        require(selector.isEmpty() || selector.startsWith("/")) {
            "Invalid JSON Pointer selector '$selector'. A JSON Pointer selector must be empty or start with '/'."
        }

        // The selector is appended after "#", so a context that already holds one would yield two
        // fragment markers.
        require("#" !in context.expression) {
            "Invalid selector context '${context.expression}'. Selector Object context must not already contain a JSON Pointer fragment."
        }

        // For example, context "$response.body" with selector "/id" gives "$response.body#/id",
        // and an empty selector gives "$response.body" unchanged.
        return if (selector.isEmpty()) {
            ArazzoExpression(context.expression)
        } else {
            ArazzoExpression("${context.expression}#$selector")
        }
    }

    override fun asArazzoValue(): ArazzoValue {
        return ArazzoValue.from(asArazzoExpression().expression)
    }

    private fun unsupportedSelectorMessage(): String {
        // Inside the raw string, ${"$"} emits a literal dollar sign. A null version prints as
        // "NA".
        return """
        Unsupported selector type '${type.type.value}' with version '${type.version?.value ?: "NA"}'.
        Currently supported output values are:
        - Runtime expression, e.g. `${"$"}response.body.id`
        - Selector Object with type 'jsonpointer' and version 'rfc6901', e.g.:
          context: `${"$"}response.body`
          selector: /id
          type: jsonpointer

        Arazzo 1.1 allows selector types 'jsonpath', 'xpath', and 'jsonpointer', but we currently supports only 'jsonpointer'.
        """.trimIndent()
    }

    override fun toValue(): Value {
        // Delegates explicitly to the toValue implementation from ArazzoResolvableValue.
        return super<ArazzoResolvableValue>.toValue()
    }
}

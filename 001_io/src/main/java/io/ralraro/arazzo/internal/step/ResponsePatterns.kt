/*
 * Builds JSON object patterns for the shape of a step's response for HTTP, gRPC and GraphQL
 * operations. Each builder puts the payload under a "response" object, with "body" next to either
 * "header" or "status". The HTTP and GraphQL builders also add a top-level "statusCode". The gRPC
 * builder reuses errorResponsePattern for its status object, and the GraphQL builder takes no
 * resolver parameter.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.graphql.GraphQLOperation
import io.ralraro.core.HttpResponsePattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.NumberValue
import io.ralraro.graphql.response.GraphQLResponsePattern
import io.ralraro.grpc.model.RpcContract
import java.math.BigDecimal

/**
 * Declared header patterns are kept, and FreeForm lets any extra header through. Any status other
 * than 1000, such as 404, must match that exact number.
 */
fun HttpResponsePattern.responsePattern(resolver: Resolver): JSONObjectPattern {
    return JSONObjectPattern(mapOf(
        // 1000 marks a response without a fixed status code
        "statusCode" to if (status == 1000) {
            NumberPattern()
        } else {
            ExactValuePattern(NumberValue(status))
        },
        "response" to JSONObjectPattern(mapOf(
                "header" to JSONObjectPattern(
                    headersPattern.pattern,
                    additionalProperties = AdditionalProperties.FreeForm,
                ),
                "body" to resolvedHop(body, resolver)
            )
        )
    ))
}

/**
 * Runs the contract's response pattern through resolvedHop with the given resolver.
 * grpcResponsePattern uses the result as the body.
 */
fun RpcContract.grpcBodyPattern(resolver: Resolver): Pattern {
    return resolvedHop(responsePattern, resolver)
}

fun RpcContract.grpcResponsePattern(resolver: Resolver): Pattern {
    return JSONObjectPattern(mapOf(
        "response" to JSONObjectPattern(mapOf(
            "body" to grpcBodyPattern(resolver),
            "status" to errorResponsePattern()
        ))
    ))

}

/**
 * Shapes a gRPC status object: code is a number bounded from 0 to 16, and details accepts a list
 * of any values.
 */
fun errorResponsePattern(): JSONObjectPattern {
    return JSONObjectPattern(mapOf(
        "message?" to StringPattern(),
        "details?" to ListPattern(AnythingPattern),
        "code" to NumberPattern(minimum = BigDecimal(0), maximum = BigDecimal(16))
    ))
}

fun GraphQLOperation.graphqlResponsePattern(wrapped: Boolean = true): JSONObjectPattern {
    // Each root field adds one entry keyed by its alias or name. A root field whose scenario body
    // is not a GraphQLResponsePattern stops the build with ContractException.
    val fieldPatterns = rootFields.associate { rootField ->
        val pattern = rootField.scenario.httpResponsePattern.body as? GraphQLResponsePattern
            ?: throw ContractException("Expected a GraphQL response pattern for root field '${rootField.fieldName}'")
        // When wrapped is true, the entry is the pattern for that single field. Otherwise it is
        // the body pattern's inner pattern.
        val fieldValuePattern = if (wrapped) {
            pattern.patternForField(rootField.field, parsedDocument, resolver)
        } else {
            pattern.pattern
        }
        rootField.aliasOrName to fieldValuePattern
    }

    val dataPattern = JSONObjectPattern(fieldPatterns)
    // Error entries need a string message. Path elements may be strings or integers, locations
    // hold integer line and column, and extra keys are accepted.
    val errorPattern = JSONObjectPattern(
        mapOf(
            "message" to StringPattern(),
            "extensions?" to JSONObjectPattern(additionalProperties = AdditionalProperties.FreeForm),
            "path?" to ListPattern(AnyPattern(listOf(StringPattern(), NumberPattern(isDoubleFormat = false)), extensions = emptyMap())),
            "locations?" to ListPattern(JSONObjectPattern(
                mapOf(
                    "line" to NumberPattern(isDoubleFormat = false),
                    "column" to NumberPattern(isDoubleFormat = false),
                )
            ))
        ),
        additionalProperties = AdditionalProperties.FreeForm
    )

    // data may be the field object or null, so a body that carries only errors still matches.
    val responseBodyPattern = JSONObjectPattern(
        mapOf(
            "errors?" to ListPattern(errorPattern),
            "extensions?" to JSONObjectPattern(additionalProperties = AdditionalProperties.FreeForm),
            "data?" to AnyPattern(listOf(dataPattern, NullPattern), extensions = emptyMap()),
        ),
        additionalProperties = AdditionalProperties.FreeForm
    )

    // Unlike the HTTP builder, this accepts any numeric status code and any headers.
    return JSONObjectPattern(mapOf(
        "statusCode" to NumberPattern(),
        "response" to JSONObjectPattern(mapOf(
            "body" to responseBodyPattern,
            "header" to JSONObjectPattern(additionalProperties = AdditionalProperties.FreeForm)
        ))
    ))
}

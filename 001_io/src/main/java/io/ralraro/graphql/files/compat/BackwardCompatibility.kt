package io.ralraro.graphql.files.compat

import io.ralraro.core.Feature
import io.ralraro.core.IFeature
import io.ralraro.core.NewAndOldSpecificationRequestMismatches
import io.ralraro.core.NewAndOldSpecificationResponseMismatches
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.JSONObjectPattern

/**
 * Checks that a newer GraphQL specification keeps every operation of the older one, accepts
 * every request the older one accepted (arguments) and returns what the older one promised
 * (fields of the result).
 */
object BackwardCompatibility {
    fun check(oldFeature: IFeature, newFeature: IFeature): Results {
        val older = oldFeature as Feature
        val newer = newFeature as Feature
        return Results(older.scenarios.map { oldScenario ->
            val newScenario = newer.scenarios.find { it.name == oldScenario.name }
                ?: return@map Result.Failure("Operation ${oldScenario.name} is in the old specification but not in the new one", breadCrumb = oldScenario.name)

            val oldRequestResolver = oldScenario.resolver.copy(mismatchMessages = NewAndOldSpecificationRequestMismatches)
            val newRequestResolver = newScenario.resolver.copy(mismatchMessages = NewAndOldSpecificationRequestMismatches)
            val requestResult = newScenario.httpRequestPattern.body
                .encompasses(oldScenario.httpRequestPattern.body, newRequestResolver, oldRequestResolver)
                .breadCrumb("REQUEST.BODY")

            // A client selects the fields it reads, so fields added to an object of the response are compatible.
            val oldResponseResolver = oldScenario.resolver.copy(
                mismatchMessages = NewAndOldSpecificationResponseMismatches,
                newPatterns = oldScenario.resolver.newPatterns.mapValues { (_, pattern) ->
                    if (pattern is JSONObjectPattern) pattern.copy(additionalProperties = AdditionalProperties.FreeForm) else pattern
                }
            )
            val newResponseResolver = newScenario.resolver.copy(mismatchMessages = NewAndOldSpecificationResponseMismatches)
            val responseResult = oldScenario.httpResponsePattern.body
                .encompasses(newScenario.httpResponsePattern.body, oldResponseResolver, newResponseResolver)
                .breadCrumb("RESPONSE.BODY")

            Result.fromResults(listOf(requestResult, responseResult)).breadCrumb(oldScenario.name)
        })
    }
}

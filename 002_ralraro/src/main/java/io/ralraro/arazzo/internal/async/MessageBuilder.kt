/*
 * Builds the message a step sends from two parts: its request body bound against run-context
 * values, and headers generated with the step's own values and then flattened into a map.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.arazzo.internal.flow.RunContext
import io.ralraro.arazzo.internal.valuewalk.Arguments
import io.ralraro.arazzo.internal.valuewalk.MapFlattener
import io.ralraro.arazzo.internal.valuewalk.PathCursor
import io.ralraro.async.core.api.MessageValueDTO
import io.ralraro.async.core.api.OperationDTO
import io.ralraro.core.BreadCrumb
import io.ralraro.core.NoBodyValue
import io.ralraro.core.Resolver
import io.ralraro.core.value.JSONObjectValue

fun OperationDTO.toMessageValue(
    step: ArazzoStep2,
    context: RunContext,
    resolver: Resolver
): MessageValueDTO {
    val arguments = Arguments()
    val headersFlattener = MapFlattener()
    val value = step.requestBody?.resolvePayload() ?: NoBodyValue
    // bind is given context.getValueAt as the lookup for the payload's references.
    val arguments1 = arguments.bind(value) { context.getValueAt(it) }

    // Narrowing the resolver to header parameters with the step's dictionary makes generated
    // headers take the step's values.
    val headersResolver = resolver
        .copy(dictionary = step.toDictionary(context))
        .updateLookupPath(BreadCrumb.PARAMETERS)
        .updateLookupForParam(BreadCrumb.HEADER)

    // A non-object result throws with the step id, and each flattened value is asserted non-null.
    val headers = headersPattern.generate(headersResolver)
        .let { it as? JSONObjectValue }
        ?.let { headersFlattener.flatten(it, PathCursor(Unit)) }
        ?.mapValues { it.value!! }
        ?: throw Exception("Could not generate headers for step: ${step.stepId}")
    return MessageValueDTO(headers, arguments1)
}

/*
 * Holds callbacks that map a resolved request to a Mutation result, plus an identifier.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.graphql.response.ResolvedRequest

data class RequestEntry(val callBacks: List<(ResolvedRequest) -> Result<Mutation>>, val lastIdentifier: String)

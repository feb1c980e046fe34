/*
 * Extension key and value that select OneOfRequest's first-resolvable tie-break.
 */
package io.ralraro.arazzo.internal.graphql.response

internal const val TIE_STRATEGY_EXTENSION = "x-ralraro-force-resolve-tie-strategy"
internal const val FIRST_FORCE_RESOLVABLE = "first-force-resolvable"

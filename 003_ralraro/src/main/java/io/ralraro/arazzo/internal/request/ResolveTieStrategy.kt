/*
 * Extension key and value that select the first-success tie rule for one-of requests.
 */
package io.ralraro.arazzo.internal.request

const val TIE_STRATEGY_KEY = "x-ralraro-force-resolve-tie-strategy"
const val FIRST_FORCE_RESOLVABLE = "first-force-resolvable"

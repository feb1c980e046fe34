/*
 * Declares one package-level string constant, NONE, holding the text "none".
 */
package io.ralraro.arazzo.internal.profile2

const val NONE: String = "none"

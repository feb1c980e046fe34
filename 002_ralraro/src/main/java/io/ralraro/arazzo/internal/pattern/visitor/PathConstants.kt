/*
 * Holds the token used as the first-element index in dictionary keys.
 */
package io.ralraro.arazzo.internal.pattern.visitor

const val FIRST_INDEX = "[0]"

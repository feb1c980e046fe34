/*
 * Holds the index-zero path segment text as a compile-time constant.
 */
package io.ralraro.arazzo.internal.pathpattern

const val FIRST_INDEX = "[0]"

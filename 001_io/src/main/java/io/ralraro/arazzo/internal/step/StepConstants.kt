/*
 * Declares a top-level string constant with the value STEP for this package.
 */
package io.ralraro.arazzo.internal.step

const val stepType = "STEP"

/*
 * Holds one shared constant, the text STEP, as StepConstants.TYPE.
 */
package io.ralraro.arazzo.internal.async

object StepConstants {
    const val TYPE: String = "STEP"
}

/*
 * Carries a JSON object value together with a JSON object pattern as one unit.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.value.JSONObjectValue

data class GeneratedWorkflowInputs(val value: JSONObjectValue, val pattern: JSONObjectPattern)

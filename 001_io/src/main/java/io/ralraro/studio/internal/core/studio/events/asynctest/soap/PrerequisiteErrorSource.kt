/*
 * Declares a way for callers to poll for a pending prerequisite error.
 */
package io.ralraro.studio.internal.core.studio.events.asynctest.soap

import io.ralraro.studio.internal.core.studio.dto.PrerequisiteErrorEvent

interface PrerequisiteErrorSource {
    fun getErrorIfAny(): PrerequisiteErrorEvent?
}

/*
 * Maps a reference string to the form used for lookups in one scope: the global scope passes it to
 * ReferenceResolver's stripDollarPrefix, and a workflow scope qualifies it with its own workflow
 * id.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.conversion.ReferenceResolver

sealed interface Scope  {
    fun resolve(reference: String): String

    data object Global : Scope {
        override fun resolve(reference: String): String {
            return with(ReferenceResolver) { reference.stripDollarPrefix() }
        }
    }

    data class Workflow(val workflowId: String, val outputUsageIndex: ActionIndex) : Scope {
        override fun resolve(reference: String): String {
            return ReferenceResolver.qualifyReference(reference, workflowId);
        }
    }
}

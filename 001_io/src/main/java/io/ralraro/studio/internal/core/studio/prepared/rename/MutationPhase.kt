/*
 * Marks whether a file mutation belongs before or after document edits.
 */
package io.ralraro.studio.internal.core.studio.prepared.rename

enum class MutationPhase {
    BEFORE_DOCUMENTS,
    AFTER_DOCUMENTS,
}

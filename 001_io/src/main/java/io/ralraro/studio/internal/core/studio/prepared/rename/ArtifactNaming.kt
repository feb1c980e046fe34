/*
 * Lists the naming patterns that candidatePaths turns into sibling artifact paths.
 */
package io.ralraro.studio.internal.core.studio.prepared.rename

enum class ArtifactNaming {
    OVERLAY,
    DICTIONARY,
    ARAZZO_INPUTS,
    EXAMPLES_DIRECTORY,
}

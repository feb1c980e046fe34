/*
 * Declares the contract for producers of path changes from a rename context, returning moves plus
 * findings.
 */
package io.ralraro.studio.internal.core.studio.rename

import io.ralraro.studio.internal.core.studio.dto.RenamePathChange
import io.ralraro.studio.internal.core.studio.prepared.rename.RenameContext

interface RenamePathContributor {
    fun collectPathChanges(context: RenameContext): RenameContribution<RenamePathChange>
}

/*
 * Declares the contract for producers of prepared file updates, given a rename context and path
 * resolver, returning updates plus findings.
 */
package io.ralraro.studio.internal.core.studio.rename

import io.ralraro.studio.internal.core.studio.prepared.rename.PreparedFileUpdate
import io.ralraro.studio.internal.core.studio.prepared.rename.RenameContext
import io.ralraro.studio.internal.core.studio.prepared.rename.RenamePathResolver

interface RenameItemContributor {
    fun collectEntries(context: RenameContext, resolver: RenamePathResolver): RenameContribution<PreparedFileUpdate>
}

/*
 * Builds the rewritten Ralraro configuration file for a rename and reports every failure as a
 * BLOCKER finding instead of letting an exception escape. collectEntries locates and reads the
 * configuration, loads it through ConfigLoader and asks the loader how the rename affects it; only
 * an Updated outcome reaches buildConfigRename. That method renders the new text and packages it
 * as a full-content replacement. The replacement carries a SHA-256 fingerprint of the text read at
 * the start, so the edit is tied to the exact content that was loaded.
 */
package io.ralraro.studio.internal.core.studio.rename

import io.ralraro.core.getConfigFilePath
import io.ralraro.studio.internal.core.studio.dto.RenameFileUpdate
import io.ralraro.studio.internal.core.studio.dto.RenameFinding
import io.ralraro.studio.internal.core.studio.dto.RenameFindingCode
import io.ralraro.studio.internal.core.studio.dto.RenameFindingSeverity
import io.ralraro.studio.internal.core.studio.dto.RenameReason
import io.ralraro.studio.internal.core.studio.config2.ConfigChange
import io.ralraro.studio.internal.core.studio.config2.ConfigLoader
import io.ralraro.studio.internal.core.studio.prepared.rename.DocumentEdit
import io.ralraro.studio.internal.core.studio.prepared.rename.PreparedFileUpdate
import io.ralraro.studio.internal.core.studio.prepared.rename.RenameContext
import io.ralraro.studio.internal.core.studio.prepared.rename.RenamePathResolver
import io.ralraro.studio.internal.core.studio.prepared.rename.normalizedPath
import java.io.File
import java.security.MessageDigest

/**
 * Contributes the rewritten Ralraro configuration when a rename changes its references. Every
 * failure becomes a BLOCKER finding instead of an exception.
 */
class ConfigRenamer : RenameItemContributor {
    /**
     * Returns an empty contribution when there is no configuration file or the rename leaves it
     * untouched. It returns a single BLOCKER finding when reading, loading or renaming fails, and
     * otherwise returns one prepared file update.
     */
    override fun collectEntries(
        context: RenameContext,
        resolver: RenamePathResolver,
    ): RenameContribution<PreparedFileUpdate> {
        // The working directory and the resulting path are both canonicalized, so the file
        // location is independent of symlinks or relative segments. A missing file, or a path that
        // is not a regular file, simply means there is nothing to contribute.
        val configFile = File(getConfigFilePath(context.workingDirectory.toFile().canonicalPath)).canonicalFile
        if (!configFile.isFile) return RenameContribution()
        // The raw text is read before loading because it is needed later twice: to detect a render
        // that changed nothing and to compute the source fingerprint.
        val originalText = runCatching { configFile.readText() }.getOrElse { error ->
            return RenameContribution(
                findings = listOf(
                    RenameFinding(
                        message = "Unable to read Ralraro configuration ${configFile.path}: ${error.message}",
                        code = RenameFindingCode.CONFIGURATION_LOAD_FAILED,
                        severity = RenameFindingSeverity.BLOCKER,
                    ),
                ),
            )
        }
        val loader = runCatching { ConfigLoader.factory.loadFile(configFile) }.getOrElse { error ->
            return RenameContribution(
                findings = listOf(
                    RenameFinding(
                        message = "Unable to load Ralraro configuration ${configFile.path}: ${error.message}",
                        code = RenameFindingCode.CONFIGURATION_LOAD_FAILED,
                        severity = RenameFindingSeverity.BLOCKER,
                    ),
                ),
            )
        }

        // Unchanged contributes nothing. Blocked passes the loader's own message through unchanged
        // as the finding text.
        return when (val change = loader.rename(resolver)) {
            ConfigChange.Unchanged -> RenameContribution()
            is ConfigChange.Updated -> buildConfigRename(configFile, originalText, context, resolver, change)
            is ConfigChange.Blocked ->
                RenameContribution(
                    findings =
                        listOf(
                            RenameFinding(
                                message = change.message,
                                code = RenameFindingCode.CONFIGURATION_RENAME_BLOCKED,
                                severity = RenameFindingSeverity.BLOCKER,
                            ),
                        ),
                )
        }
    }

    /**
     * Turns an Updated change into a replace-whole-content edit. It yields a BLOCKER finding
     * instead when rendering throws or produces text identical to the original.
     */
    private fun buildConfigRename(
        configFile: File,
        originalText: String,
        context: RenameContext,
        resolver: RenamePathResolver,
        change: ConfigChange.Updated,
    ): RenameContribution<PreparedFileUpdate> {
        val updatedText =
            runCatching { change.modifier.describe() }.getOrElse { error ->
                return RenameContribution(
                    findings =
                        listOf(
                            RenameFinding(
                                message = "Unable to serialize Ralraro configuration ${configFile.path}: ${error.message}",
                                code = RenameFindingCode.CONFIGURATION_RENDER_FAILED,
                                severity = RenameFindingSeverity.BLOCKER,
                            ),
                        ),
                )
            }
        // An Updated change whose rendered text equals the original means the reported changes
        // never reached the output, so this is treated as a render failure rather than a silent
        // no-op.
        if (updatedText == originalText) return failureResult(
            message = "Ralraro configuration changes were not materialized in ${configFile.path}.",
            code = RenameFindingCode.CONFIGURATION_RENDER_FAILED,
        )

        return RenameContribution(
            changes =
                listOf(
                    PreparedFileUpdate(
                        update =
                            RenameFileUpdate(
                                path = context.normalizedPath(resolver.resolve(configFile.toPath())),
                                reason = RenameReason.RALRARO_CONFIGURATION,
                                changes = change.changes,
                            ),
                        mutation =
                            DocumentEdit.ReplaceContent(
                                content = updatedText,
                                expectedSourceFingerprint = originalText.sha256Hex(),
                            ),
                    ),
                ),
        )
    }

    /**
     * Each byte becomes exactly two lowercase hex digits; negative bytes are formatted as
     * unsigned, so -1 gives "ff". A 32-byte SHA-256 digest therefore yields a 64-character string.
     */
    private fun ByteArray.toHexString(): String = joinToString("") { byte -> "%02x".format(byte) }

    /**
     * The text is hashed as its UTF-8 bytes, so the fingerprint depends on the decoded string, not
     * on the file's original byte encoding.
     */
    private fun String.sha256Hex(): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
            .toHexString()

    /**
     * Wraps one message and code into a contribution holding a single BLOCKER finding and no
     * changes.
     */
    private fun failureResult(
        message: String,
        code: RenameFindingCode,
    ): RenameContribution<PreparedFileUpdate> =
        RenameContribution(
            findings =
                listOf(
                    RenameFinding(
                        message = message,
                        code = code,
                        severity = RenameFindingSeverity.BLOCKER,
                    ),
                ),
        )
}

/*
 * Small helpers for the async pathing code. They default a null Result to Success, unescape JSON
 * Pointer tokens, write text to a file, compare enum names without regard to case, and find and
 * read an overlay for a spec. loadOverlayText stops at the first source that names a file. A file
 * named by the config or the flag that does not exist throws ContractException and does not fall
 * through to the next source.
 */
package io.ralraro.async.internal.pathing

import io.ralraro.async.ExecutionMode
import io.ralraro.async.asString
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.consoleLogWithTag
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Flags
import io.ralraro.reporter.model.SpecType
import java.io.File

internal fun Result?.orDefaultResult(): Result = this ?: Result.Success()

@JvmName("unescapeJsonPointerOf")
internal fun unescapeJsonPointer(pointer: String): String = pointer.unescapeJsonPointer()

internal fun String.unescapeJsonPointer(): String {
    // The order matters: "~01" must become "~1", but replacing "~0" first would turn it into "~1"
    // and then "/".
    return this.replace("~1", "/").replace("~0", "~")
}

internal fun writeStringToFile(content: String, path: String): File {
    return File(path).also {
        // parentFile is null for a bare file name; mkdirs creates any missing directories so the
        // writer can open the file.
        it.parentFile?.mkdirs()
        it.writer().use { writer ->
            writer.write(content.asString())
        }
    }
}

// Overlay lookup order: path from the config for the mode, then the RALRARO_OVERLAY_FILE flag,
// then <spec name>_overlay.yaml next to the spec; empty text when none is found.
internal fun loadOverlayText(file: File, mode: ExecutionMode): String {
    // Only TEST and MOCK ask the config; any other mode goes straight to the flag.
    val overlayFile = when (mode) {
        ExecutionMode.TEST -> ralraroConfig().getTestOverlayFilePath(file, SpecType.ASYNCAPI)?.let(::File)
        ExecutionMode.MOCK -> ralraroConfig().getStubOverlayFilePath(file, SpecType.ASYNCAPI)?.let(::File)
        else -> null
    }

    if (overlayFile != null) {
        consoleLogWithTag("Applying the overlay file specified at: ${overlayFile.path}", mode)
        if (overlayFile.exists()) return overlayFile.readText()

        throw ContractException("Could not find overlay file at ${overlayFile.path}", overlayFile.path)
    }

    val flag = Flags.getStringValue("RALRARO_OVERLAY_FILE")
    if (flag != null) {
        consoleLogWithTag("Applying the overlay file specified at: ${File(flag).path}", mode)
        if (File(flag).exists()) return File(flag).readText()

        throw ContractException("Could not find overlay file at $flag", flag)
    }

    // A spec given as "orders.yaml" has no parent, so "./orders_overlay.yaml" in the working
    // directory is tried.
    val directory = file.parentFile ?: File(".")

    val generatedOverlay = directory.resolve(file.nameWithoutExtension + "_overlay.yaml")

    if (generatedOverlay.exists()) {
        consoleLogWithTag("Applying the overlay file specified at: ${generatedOverlay.path}", mode)
        return generatedOverlay.readText()
    }

    // An empty string means no overlay was found.
    return ""
}

fun Enum<*>.enumNameEquals(other: Any?): Boolean {
    // Null or any value other than an enum or a string compares as false.
    val otherName: String = when (other) {
        is Enum<*> -> other.name
        is String -> other
        else -> return false
    }

    return this.name.equals(otherName, ignoreCase = true)
}

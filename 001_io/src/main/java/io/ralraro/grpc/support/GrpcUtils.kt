package io.ralraro.grpc.support

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.protobuf.util.JsonFormat
import io.ralraro.core.WorkingDirectory
import io.ralraro.core.configFileName
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.Flags
import io.ralraro.core.utilities.capitalizeFirstChar
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.grpc.proto.isProtoFile
import java.io.File
import java.nio.file.Paths
import java.util.Locale

val lineSeparator: String = System.lineSeparator()

fun errorResponsePattern(
    errorCodePattern: Pattern = NumberPattern(),
    errorMessagePattern: Pattern = StringPattern()
): JSONObjectPattern {
    return JSONObjectPattern(
        mapOf(
            "errorCode" to errorCodePattern,
            "errorMessage" to errorMessagePattern
        )
    )
}

fun logMessage(message: Any? = "") {
    logger.log("$message")
}

fun logWarning(message: Any? = "", warning: Boolean = false) {
    val level = if (warning) "WARNING: " else ""
    logger.log("[Ralraro gRPC] $level$message")
}

fun logDebug(message: Any? = "") {
    logger.debug("[Ralraro gRPC] $message")
}

fun logTestStart(testName: String, prefix: String = "") {
    logger.log("\n${prefix}Starting test >> $testName\n")
}

fun logTestFinished() {
    logger.log("<< Test finished\n")
}

fun appendImportPath(path: String) {
    val currentPaths = System.getProperty("IMPORT_PATHS") ?: ""
    // With no existing property the value starts with a comma, e.g. ",/a". Duplicates are kept,
    // unlike addImportPath.
    System.setProperty("IMPORT_PATHS", "$currentPaths,$path")
}

/**
 * Adds a new import path to the IMPORT_PATHS system property if it doesn't already exist.
 * This method takes a `File` object, converts it to its canonical path, and appends it to the
 * existing list of import paths stored in the `IMPORT_PATHS` system property. It ensures that
 * the new path is not already present in the list before adding it.
 *
 * @param file The `File` object representing the directory to be added to the import paths.
 */
fun addImportPath(file: File) {
    val currentPaths = Flags.getCommaSeparatedList("IMPORT_PATHS").orEmpty()
    // The canonical form keeps one entry per directory however it was written, and distinct also
    // drops repeats already present.
    System.setProperty("IMPORT_PATHS", (currentPaths + file.canonicalPath).distinct().joinToString(","))
}

/**
 * Removes an import path from the IMPORT_PATHS system property.
 * This method takes a `File` object and removes it from the current list of import paths stored in the
 * `IMPORT_PATHS` system property. It ensures that the specified path is not present after removal.
 *
 * @param file The `File` object representing the directory to be removed from the import paths.
 */
fun removeImportPath(file: File) {
    val currentPaths = Flags.getCommaSeparatedList("IMPORT_PATHS").orEmpty()
    // Only an entry equal to the canonical path is removed; one stored in another form stays.
    System.setProperty("IMPORT_PATHS", (currentPaths - file.canonicalPath).distinct().joinToString(","))
}

fun valueToObject(value: Value): Any =
    when (value) {
        is NumberValue -> value.number
        is StringValue -> value.string
        is BooleanValue -> value.booleanValue
        is JSONArrayValue -> value.list.map { valueToObject(it) }
        is JSONObjectValue -> value.jsonObject.mapValues { valueToObject(it.value) }
        else -> throw Exception("Not implemented for: $value")
    }

fun String.removeOptionalSuffix(): String {
    // Only one trailing "?" is removed, so "a??" gives "a?".
    return if (this.endsWith("?")) this.removeSuffix("?") else this
}

fun String.addOptionalSuffix(): String {
    return "$this?"
}

fun String.parseJsonToMap(): Map<String, Any?> {
    // The top-level JSON must be an object, or Jackson throws.
    return ObjectMapper().readValue(this, Map::class.java) as Map<String, Any?>
}

fun findContractFiles(configFile: String = configFileName): List<ContractPathData> {
    return contractFilePathsFrom(configFile, WorkingDirectory().path, false, ::filterContractsByPath)
}

fun Map<String, Pattern>.hasOptionalKeys(): Boolean {
    return this.keys.any { it.endsWith("?") }
}

/**
 * Exactly two keys are required, so any extra field means the map is not treated as an error.
 */
fun Map<String, Any?>.isErrorResponse(): Boolean =
    this.size == 2 && this.keys.containsAll(setOf("errorCode", "errorMessage"))

fun String.toFileFromPath(): File {
    if (Paths.get(this).isAbsolute) return File(this)
    // Relative paths get a "./" prefix, e.g. "a/b" becomes "./a/b", resolved against the process
    // directory.
    return Paths.get(this.takeIf { it.startsWith("./") } ?: "./$this").toFile()
}

fun String.toCamelCase(): String {
    // A string with no underscore comes back unchanged, so "ABC" stays "ABC" while "ABC_x"
    // lowercases its first word.
    if (this.isEmpty() || !this.contains("_")) {
        return this
    }

    return this.split("_")
        .filter { it.isNotEmpty() }
        .mapIndexed { index, word ->
            if (index == 0) {
                word.lowercase(Locale.ROOT)
            } else {
                word.capitalizeFirstChar()
            }
        }
        .joinToString("")
}

fun jsonPrinter(): JsonFormat.Printer = JsonFormat.printer()

fun jsonPrinterWithDefaults(): JsonFormat.Printer = JsonFormat.printer().includingDefaultValueFields()

fun Any.toJsonString(): String {
    return when (this) {
        is String -> this.stripBom()
        else -> (ObjectMapper().writeValueAsString(this) ?: "").stripBom()
    }
}

/**
 * Trimming runs first, so whitespace after a leading BOM stays.
 */
fun String.stripBom(): String = this.trim().removePrefix("\uFEFF")

/**
 * Only test contracts are kept, and among them only proto files.
 */
private fun filterContractsByPath(source: ContractSource): List<ContractSourceEntry> =
    source.testContracts.filter { it.path.isProtoFile() }

@JvmName("lineSeparatorValue")
fun getLineSeparator(): String = lineSeparator

val JSON_PRINTER: JsonFormat.Printer = jsonPrinter()

/**
 * Callers reach the functions of this file as GrpcUtils.fn().
 */
object GrpcUtils {
    val lineSeparator: String get() = io.ralraro.grpc.support.lineSeparator
    @JvmName("lineSeparatorValue")
    fun getLineSeparator(): String = io.ralraro.grpc.support.getLineSeparator()
    fun logMessage(message: Any? = "") = io.ralraro.grpc.support.logMessage(message)
    fun logWarning(message: Any? = "", warning: Boolean = false) = io.ralraro.grpc.support.logWarning(message, warning)
    fun logTestStart(testName: String, prefix: String = "") = io.ralraro.grpc.support.logTestStart(testName, prefix)
    fun logTestFinished() = io.ralraro.grpc.support.logTestFinished()
    fun appendImportPath(path: String) = io.ralraro.grpc.support.appendImportPath(path)
    fun addImportPath(file: File) = io.ralraro.grpc.support.addImportPath(file)
    fun removeImportPath(file: File) = io.ralraro.grpc.support.removeImportPath(file)
    fun findContractFiles(configFile: String = configFileName): List<ContractPathData> = io.ralraro.grpc.support.findContractFiles(configFile)
    fun jsonPrinter(): JsonFormat.Printer = io.ralraro.grpc.support.jsonPrinter()
    fun jsonPrinterWithDefaults(): JsonFormat.Printer = io.ralraro.grpc.support.jsonPrinterWithDefaults()
}

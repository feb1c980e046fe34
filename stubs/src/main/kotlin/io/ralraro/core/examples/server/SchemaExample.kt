// Stand-in for the missing shared library: io.ralraro.core.examples.server.SchemaExample, FixExampleResponse
// (written from their callers).
package io.ralraro.core.examples.server

import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.jsonStringToValue
import io.ralraro.core.value.Value
import java.io.File

/**
 * An example of one schema rather than of an operation. The file is named
 * `<SchemaName>.example.json`, or `<DiscriminatorValue>.<SchemaName>.example.json` for a schema
 * picked by a discriminator; it holds the example value.
 */
data class SchemaExample(
    val file: File,
    val value: Value,
    val schemaBasedOn: String,
    val discriminatorBasedOn: String? = null,
) {
    companion object {
        private const val SUFFIX = ".example.json"

        fun isSchemaExampleFile(file: File): Boolean = file.name.endsWith(SUFFIX) && file.name.removeSuffix(SUFFIX).isNotBlank()

        fun fromFile(file: File): ReturnValue<SchemaExample> {
            if (!isSchemaExampleFile(file)) return HasFailure("${file.name} is not named <SchemaName>$SUFFIX")
            val parts = file.name.removeSuffix(SUFFIX).split(".")
            return try {
                val value = jsonStringToValue(file.readText())
                HasValue(
                    if (parts.size >= 2) SchemaExample(file, value, schemaBasedOn = parts.last(), discriminatorBasedOn = parts.dropLast(1).joinToString("."))
                    else SchemaExample(file, value, schemaBasedOn = parts.single())
                )
            } catch (e: Throwable) {
                HasFailure("Could not read schema example ${file.name}: ${exceptionCauseMessage(e)}")
            }
        }
    }
}

/** The outcome of fixing one example file: no [errorMessage] means it was fixed (or needed nothing). */
data class FixExampleResponse(val exampleFile: File, val errorMessage: String? = null) {
    val isSuccess: Boolean get() = errorMessage == null
}

/*
 * Validates Arazzo document text against the schema ArazzoSchemas picks for its declared version,
 * and returns the schema library's error list. Format assertions are switched on through the
 * execution context, so format keywords report errors instead of acting only as annotations.
 */
package io.ralraro.arazzo.internal.parser

import com.networknt.schema.Error
import com.networknt.schema.ExecutionConfig
import com.networknt.schema.ExecutionContext
import com.networknt.schema.InputFormat
import java.io.File

class ArazzoValidator(
    private val content: String,
    private val format: InputFormat,
) {
    fun validate(): List<Error> {
        return ArazzoSchemas.selectSchema(content, format).validate(content, format, ::configureExecutionContext)
    }

    companion object {
        /** Validates an Arazzo file against the JSON schema. */
        fun validateFile(file: File): List<Error> {
            // The whole file is read before its extension is checked, so an unsupported extension
            // fails only after reading.
            val content = file.readText()
            val format = detectFormat(file)
            val validator = ArazzoValidator(content, format)
            return validator.validate()
        }

        private fun detectFormat(file: File): InputFormat {
            // The extension match ignores case, so .YML is accepted; any other extension, or none,
            // throws IllegalArgumentException.
            return when (file.extension.lowercase()) {
                "json" -> InputFormat.JSON
                "yaml", "yml" -> InputFormat.YAML
                else -> throw IllegalArgumentException("Unsupported file format: ${file.extension}")
            }
        }

        private fun configureExecutionContext(context: ExecutionContext) {
            context.executionConfig(::enableFormatAssertions)
        }

        private fun enableFormatAssertions(builder: ExecutionConfig.Builder) {
            builder.formatAssertionsEnabled(true)
        }

    }
}

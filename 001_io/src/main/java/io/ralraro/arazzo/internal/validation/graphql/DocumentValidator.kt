/*
 * Checks a parsed GraphQL document against a schema read from a file path, turning each validation
 * error, schema load error or thrown exception into a failure tagged GRAPHQL-OPERATION.
 */
package io.ralraro.arazzo.internal.validation.graphql

import graphql.language.Document
import graphql.schema.idl.SchemaGenerator
import graphql.validation.Validator
import io.ralraro.core.Result
import io.ralraro.core.pattern.toFailure
import java.io.File
import java.util.Locale

class DocumentValidator(private val filePath: String, private val document: Document) {
    /**
     * The schema file is read and mocked once, on the first validate; a load failure is kept in
     * the Result and reported again on each later call.
     */
    private val lazySchema = lazy {
        runCatching { SchemaGenerator.createdMockedSchema(File(this.filePath).readText()) }
    }

    private val schema get() = lazySchema.value

    fun validate(): Result {
        val schemaResult = schema.getOrElse { return it.toFailure().breadCrumb("GRAPHQL-OPERATION") }

        return runCatching {
            val errors = Validator().validateDocument(schemaResult, document, Locale.ROOT)
            // runCatching is inline, so this return exits validate directly.
            if (errors.isEmpty()) return Result.Success()

            Result.fromResults(errors.map { Result.Failure(it.description) }).breadCrumb("GRAPHQL-OPERATION")
        }.getOrElse { it.toFailure().breadCrumb("GRAPHQL-OPERATION") }
    }
}

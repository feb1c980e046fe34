/*
 * Registers the Ktor routes under /openapi/examples that list, generate, convert, validate,
 * update, fix, partialize, delete and rename examples for an OpenAPI spec file. The list,
 * partialize and delete handlers are written inline. They read the spec path from the query string
 * or request body, pass it through validateOpenApiFile and unwrapOrContractException, and then
 * call the examples service from StudioServices with the Ralraro config. Each of them responds
 * with whatever that service returns. The other paths hand the call to a handler object's
 * create().
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ralraro.core.OPENAPI_FILE_EXTENSIONS
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.readValue
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesDeleteRequest
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesPartializeRequest
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.studio.internal.core.studio.util.SpecType
import java.io.File

fun Route.openApiExamplesRoutes() {
    route(path = "/openapi/examples") {
        registerExampleRoutes()
    }
}

private fun Route.registerExampleRoutes() {
    get {
        // The spec path comes from the specFile query parameter, and a request without it throws
        // ContractException.
        val specFileName = call.parameters["specFile"] ?: throw ContractException("specFile is missing")
        val specFile = File(specFileName).validateOpenApiFile().unwrapOrContractException()
        // The examples directory is looked up again for each request from the services bound to
        // this call.
        val examplesDir = File(StudioServices.forContext(this).examplesPath())
        val listResponse =
            StudioServices.forContext(this)
                .openApiExamples()
                .listExamples(specFile, StudioServices.forContext(this).ralraroConfig(), examplesDir)
        call.respond(listResponse)
    }

    get("/content") { with(ExampleContentHandler) { create() } }

    post("/generate") { with(OpenApiExamplesGenerateHandler) { create() } }

    // Nesting puts import and export at /openapi/examples/convert/import and
    // /openapi/examples/convert/export.
    route("/convert") {
        registerImportExportRoutes()
    }

    post("/validate") { with(ValidateExamplesHandler) { create() } }

    post("/update") { with(UpdateExamplesHandler) { create() } }

    post("/fix") { with(FixExamplesHandler) { create() } }

    post("/partialize") {
        val request = call.receive<OpenApiExamplesPartializeRequest>()
        val specFile = File(request.specFile).validateOpenApiFile().unwrapOrContractException()
        val examplesDir = File(StudioServices.forContext(this).examplesPath())
        val partializeResponse =
            StudioServices.forContext(this)
                .openApiExamples()
                .partializeExample(specFile, StudioServices.forContext(this).ralraroConfig(), request.exampleId, examplesDir)
        call.respond(partializeResponse)
    }

    post("/delete") {
        val request = call.receive<OpenApiExamplesDeleteRequest>()
        val specFile = File(request.specFile).validateOpenApiFile().unwrapOrContractException()
        // Unlike list and partialize, delete passes no examples directory, only the spec, config
        // and the ids from the request.
        val deleteResponse =
            StudioServices.forContext(this)
                .openApiExamples()
                .deleteExamples(specFile, StudioServices.forContext(this).ralraroConfig(), request.exampleIds)
        call.respond(deleteResponse)
    }

    post("/rename") { with(ExampleRenameHandler) { create() } }
}

private fun Route.registerImportExportRoutes() {
    post("/import") { with(ImportExamplesHandler) { create() } }
    post("/export") { with(ExportExamplesHandler) { create() } }
}

// Accepts only existing files with an OpenAPI extension whose top-level object declares the OpenAPI key.
internal fun validateOpenApiFile(file: File): ReturnValue<File> = file.validateOpenApiFile()

/**
 * Gives callers that expect a member on an object the same check as the top-level function.
 */
object OpenApiExamplesRoutes {
    fun validateOpenApiFile(file: File): ReturnValue<File> = file.validateOpenApiFile()
}

// Named apart on the JVM from the top-level validateOpenApiFile(file), which has the same signature there.
@JvmName("validateOpenApiSpecFile")
private fun File.validateOpenApiFile(): ReturnValue<File> {
    // The checks run in order: existence, then regular file with a listed extension, then parse,
    // then the OpenAPI key.
    if (!exists()) return HasFailure("File does not exist")
    if (isFile && extension in OPENAPI_FILE_EXTENSIONS)
        return try {
            val value = readValue(this)
            if (value !is JSONObjectValue)
                // The error is thrown rather than returned so the catch below wraps it as
                // HasException, the same as a parse failure.
                throw ClassCastException("Expected ${JSONObjectValue::class.simpleName} but got ${value::class.simpleName}")
            if (value.jsonObject.containsKey(SpecType.OPENAPI.value)) HasValue(this)
            else HasFailure("Only OpenAPI specifications are supported")
        } catch (e: Throwable) {
            HasException(e)
        }
    // Directories and files with any other extension end here without being read.
    return HasFailure("Not a file or does not have an OpenAPI extension")
}

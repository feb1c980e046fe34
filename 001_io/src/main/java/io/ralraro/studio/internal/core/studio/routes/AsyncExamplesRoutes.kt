/*
 * Serves HTTP routes under /async/examples for listing, reading, validating, generating, updating,
 * deleting, renaming, importing and exporting the examples of an async spec file. Every handler
 * reads the spec path from a query parameter or a JSON body and passes it through checkSpecFile,
 * unwrapped by unwrapOrContractException. It then hands the checked file to the
 * asyncExampleService looked up through StudioServices.of for the current call. Handlers that
 * write or list example files on disk also pass the folder from examplesRootPath. Nothing is kept
 * between requests, because services and paths are looked up again on each call.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.util.reflect.typeInfo
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.studio.internal.core.studio.dto.AsyncExamplesDeleteRequest
import io.ralraro.studio.internal.core.studio.dto.AsyncExamplesDeleteResponse
import io.ralraro.studio.internal.core.studio.dto.AsyncExamplesGenerateRequest
import io.ralraro.studio.internal.core.studio.dto.AsyncExamplesGenerateResponse
import io.ralraro.studio.internal.core.studio.dto.AsyncExamplesUpdateRequest
import io.ralraro.studio.internal.core.studio.dto.AsyncExamplesValidateRequest
import io.ralraro.studio.internal.core.studio.dto.ExampleRenameRequest
import io.ralraro.studio.internal.core.studio.dto.ExampleRenameResponse
import io.ralraro.studio.internal.core.studio.dto.ExamplesConversionRequest
import io.ralraro.studio.internal.core.studio.services.StudioServices
import java.io.File

/**
 * Entry point that mounts every handler below under one prefix, so a relative path such as
 * /content is served as /async/examples/content.
 */
internal fun Route.install() {
    route("/async/examples") { examplesRoutes() }
}

private fun Route.examplesRoutes() {
    get {
        // A missing query parameter fails with a ContractException before any file is checked or
        // any service is reached.
        val specFile = call.parameters["specFile"] ?: throw ContractException("specFile is missing")
        
        // The spec file is checked before the service is looked up, so a path that fails the check
        // never reaches the service.
        val validatedFile = checkSpecFile(File(specFile)).unwrapOrContractException()
        val examplesFolder = File(StudioServices.of(this).examplesRootPath())
        
        call.respond(StudioServices.of(this).asyncExampleService().buildListResponse(validatedFile, examplesFolder))
    }
    
    get("/content") {
        val specFile = call.parameters["specFile"] ?: throw ContractException("specFile is missing")
        val exampleId = call.parameters["exampleId"] ?: throw ContractException("exampleId is missing")
        
        val file = checkSpecFile(File(specFile)).unwrapOrContractException()
        call.respond(StudioServices.of(this).asyncExampleService().getExampleContent(file, exampleId))
    }
    
    post("/validate") {
        // receiveNullable yields null for an empty body; the elvis turns that into the same
        // exception type a body of the wrong shape produces, so both cases are reported alike.
        val request = call.receiveNullable<AsyncExamplesValidateRequest>()
            ?: throw CannotTransformContentToTypeException(typeInfo<AsyncExamplesValidateRequest>().kotlinType!!)

        val file = checkSpecFile(File(request.specFile)).unwrapOrContractException()
        call.respond(StudioServices.of(this).asyncExampleService().validateExample(file, request.exampleId))
    }
    
    post("/generate") {
        val request = call.receiveNullable<AsyncExamplesGenerateRequest>()
            ?: throw CannotTransformContentToTypeException(typeInfo<AsyncExamplesGenerateRequest>().kotlinType!!)

        val file = checkSpecFile(File(request.specFile)).unwrapOrContractException()
        val examplesFolder = File(StudioServices.of(this).examplesRootPath())
        // The generate route lists the examples of request.operationName in the examples folder
        // and wraps that list in the response.
        val examples = StudioServices.of(this).asyncExampleService().listOperationExamples(file, request.operationName, examplesFolder)
        call.respond(AsyncExamplesGenerateResponse(examples))
    }
    
    // Nesting gives the paths /async/examples/convert/import and /async/examples/convert/export.
    route("/convert") { conversionRoutes() }
    
    post("/update") {
        val request = call.receiveNullable<AsyncExamplesUpdateRequest>()
            ?: throw CannotTransformContentToTypeException(typeInfo<AsyncExamplesUpdateRequest>().kotlinType!!)

        val file = checkSpecFile(File(request.specFile)).unwrapOrContractException()
        val examplesFolder = File(StudioServices.of(this).examplesRootPath())
        call.respond(
            StudioServices.of(this).asyncExampleService().updateExample(file, request.content, request.exampleId, examplesFolder)
        )
    }
    
    post("/delete") {
        val request = call.receiveNullable<AsyncExamplesDeleteRequest>()
            ?: throw CannotTransformContentToTypeException(typeInfo<AsyncExamplesDeleteRequest>().kotlinType!!)

        val file = checkSpecFile(File(request.specFile)).unwrapOrContractException()
        // The service's return value is not used; the response reports success whenever this call
        // returns without throwing.
        StudioServices.of(this).asyncExampleService().deleteExamples(file, request.exampleIds)
        call.respond(AsyncExamplesDeleteResponse(status = "success"))
    }
    
    post("/rename") {
        val request = call.receiveNullable<ExampleRenameRequest>()
            ?: throw CannotTransformContentToTypeException(typeInfo<ExampleRenameRequest>().kotlinType!!)

        val file = checkSpecFile(File(request.specFile)).unwrapOrContractException()
        val examplesFolder = File(StudioServices.of(this).examplesRootPath())
        // Only the id is taken from request.example; the service returns the descriptor sent back
        // to the client.
        val renamedDescriptor = StudioServices.of(this).asyncExampleService().renameExample(
            file,
            request.example.id,
            request.newName,
            examplesFolder
        )
        call.respond(ExampleRenameResponse(example = renamedDescriptor))
    }
}

/**
 * Both handlers take the same request type and pass the same three arguments, differing only in
 * which service method they call.
 */
private fun Route.conversionRoutes() {
    post("/import") {
        val request = call.receiveNullable<ExamplesConversionRequest>()
            ?: throw CannotTransformContentToTypeException(typeInfo<ExamplesConversionRequest>().kotlinType!!)

        val file = checkSpecFile(File(request.specFile)).unwrapOrContractException()
        call.respond(
            StudioServices.of(this).asyncExampleService().importExamples(
                file,
                request.examples,
                File(StudioServices.of(this).examplesRootPath())
            )
        )
    }

    post("/export") {
        val request = call.receiveNullable<ExamplesConversionRequest>()
            ?: throw CannotTransformContentToTypeException(typeInfo<ExamplesConversionRequest>().kotlinType!!)

        val file = checkSpecFile(File(request.specFile)).unwrapOrContractException()
        call.respond(
            StudioServices.of(this).asyncExampleService().exportExamples(
                file,
                request.examples,
                File(StudioServices.of(this).examplesRootPath())
            )
        )
    }
}

package io.ralraro.studio.internal.core.studio.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext
import java.io.File

// The handlers the workflow routes mount, each on its handler object.

internal typealias WorkflowHandler = suspend PipelineContext<Unit, ApplicationCall>.(Unit) -> Unit

/** The recorded data of one step of a workflow run. */
internal fun postEvent(): WorkflowHandler = { with(WorkflowTestDataRoute) { respondWithTestData() } }

/** The context diagrams of a workflow run. */
internal fun eventContexts(): WorkflowHandler = { EventsHandler.handle(this, it) }

/** One diagram a workflow run saved. */
internal fun eventDiagram(): WorkflowHandler = { DiagramHandler.handle(this, it) }

/** The skeleton Mermaid diagram of an Arazzo spec. */
internal fun diagramHandler(): WorkflowHandler = { with(DiagramHandler) { generateDiagram() } }

internal fun securityHandler(file: File): WorkflowHandler = { SecurityDiscoveryHandler.handle(file, this, it) }

internal fun generateHandler(file: File): WorkflowHandler = { WorkflowGenerationHandler.handle(file, this, it) }

internal fun exportHandler(file: File): WorkflowHandler = { with(FlowExportHandler(file)) { exportFlow() } }

internal fun inputHandler(): WorkflowHandler = { with(InputFileHandler()) { serveInputFile() } }

internal fun validateHandler(): WorkflowHandler = { with(ValidateSpecificationRoute) { validateSpecification() } }

internal fun serversHandler(file: File): WorkflowHandler = { with(WorkflowServersRoute) { respondWithServers(file) } }

package io.ralraro.openapi.commands

// Program class missing from the parts: io.ralraro.openapi.commands.ApiOperation (written from its callers).
/**
 * Marks the OpenAPI plug-ins of the enterprise commands (test, mock, validate,
 * backward-compatibility-check); their members come from the plug-in interfaces they implement.
 */
interface ApiOperation

/*
 * Shared category label that command classes attach through the Category annotation.
 */
package io.ralraro.openapi.commands2

const val OPENAPI_CATEGORY = "OpenAPI"

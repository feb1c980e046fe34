/*
 * Being an Error, it passes through catch blocks written for Exception.
 */
package io.ralraro.studio.internal.core.studio.stoppage

class StudioTestStoppedError(val event: String): OutOfMemoryError("Studio test stopped by user for event $event")

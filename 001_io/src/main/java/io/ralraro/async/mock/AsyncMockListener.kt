package io.ralraro.async.mock

/** Told of every message the async mock handles. */
interface AsyncMockListener {
    fun onEvent(event: AsyncMockEvent)
}

/*
 * Defines a single-event callback for mock listeners and a helper that runs a block on each
 * listener in a list.
 */
package io.ralraro.kafka.mock

interface KafkaMockListener {
    fun onEvent(event: KafkaMockEvent)
}

fun List<KafkaMockListener>.onEach(block: (KafkaMockListener) -> Unit) {
    forEach(block)
}

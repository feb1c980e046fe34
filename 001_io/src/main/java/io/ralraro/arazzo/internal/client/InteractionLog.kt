/*
 * Holds interaction results shared by related sessions, keyed by an atomic counter so resultList
 * returns them in index order.
 */
package io.ralraro.arazzo.internal.client

import io.ralraro.arazzo.external.InteractionResult
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.atomic.AtomicLong

internal class InteractionLog {
    val counter = AtomicLong()
    val results = ConcurrentSkipListMap<Long, InteractionResult>()

    fun resultList(): List<InteractionResult> = results.values.toList()
}

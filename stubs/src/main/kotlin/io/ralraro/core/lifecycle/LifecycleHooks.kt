// Stand-in for the missing shared library: io.ralraro.core.lifecycle.LifecycleHooks (written from its callers).
package io.ralraro.core.lifecycle

import io.ralraro.core.Feature
import io.ralraro.mock.ScenarioStub
import java.util.concurrent.CopyOnWriteArrayList

/** Told about the specifications and the examples loaded with them, once the static examples are loaded. */
fun interface AfterLoadingStaticExamples {
    fun call(examples: List<Pair<Feature, List<ScenarioStub>>>)
}

/** Listeners that code may add for a while; whoever reaches the point calls them all. */
class LifecycleHook<T> {
    private val listeners = CopyOnWriteArrayList<T>()

    fun register(listener: T) {
        listeners.add(listener)
    }

    fun remove(listener: T) {
        listeners.remove(listener)
    }

    fun forEach(action: (T) -> Unit) = listeners.forEach(action)
}

object LifecycleHooks {
    val afterLoadingStaticExamples = LifecycleHook<AfterLoadingStaticExamples>()

    fun afterLoadingStaticExamples(examples: List<Pair<Feature, List<ScenarioStub>>>) =
        afterLoadingStaticExamples.forEach { it.call(examples) }
}

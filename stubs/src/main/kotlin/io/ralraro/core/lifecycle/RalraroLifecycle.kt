// Stand-in for the missing shared library: io.ralraro.core.lifecycle.RalraroLifecycle, NoOpShutdownRegistrar
// (written from its callers).
package io.ralraro.core.lifecycle

import io.ralraro.commons.shutdown.JvmShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownRegistration
import io.ralraro.commons.shutdown.ShutdownTask
import io.ralraro.core.RalraroConfig
import io.ralraro.license.core.Executor

/** Process-wide start state: how the program was started, its arguments and config, and the shutdown registrar. */
object RalraroLifecycle {
    val shutdownRegistrar: ShutdownRegistrar = JvmShutdownRegistrar()

    @Volatile
    var executor: Executor? = null
        private set

    @Volatile
    var args: List<String> = emptyList()
        private set

    @Volatile
    var ralraroConfig: RalraroConfig? = null
        private set

    fun initialize(executor: Executor, args: List<String> = emptyList()) {
        this.executor = executor
        this.args = args
    }

    fun initialize(executor: Executor, ralraroConfig: RalraroConfig) {
        this.executor = executor
        this.ralraroConfig = ralraroConfig
    }
}

/** A registrar for runners whose owner stops them itself: nothing is kept, nothing runs at shutdown. */
object NoOpShutdownRegistrar : ShutdownRegistrar {
    override fun register(task: ShutdownTask): ShutdownRegistration = ShutdownRegistration { }
}

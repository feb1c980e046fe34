package io.ralraro.openapi.internal.plugins

import io.ralraro.core.RalraroConfig
import io.ralraro.stub.HttpStub

/**
 * Called with the loaded Ralraro config and the HttpStub to set up.
 */
interface HttpStubInitializer {
    fun initialize(config: RalraroConfig, httpStub: HttpStub)
}

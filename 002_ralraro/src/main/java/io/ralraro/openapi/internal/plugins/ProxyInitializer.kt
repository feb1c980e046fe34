package io.ralraro.openapi.internal.plugins

import io.ralraro.core.RalraroConfig
import io.ralraro.proxy.Proxy

/**
 * Called with the loaded Ralraro config and the proxy instance to set up.
 */
interface ProxyInitializer {
   fun initialize(config: RalraroConfig, proxy: Proxy)
}

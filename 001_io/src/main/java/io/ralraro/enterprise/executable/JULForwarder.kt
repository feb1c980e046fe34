/*
 * Redirects java.util.logging records to SLF4J by installing the SLF4J bridge handler.
 */
package io.ralraro.enterprise.executable

import java.util.logging.LogManager
import org.slf4j.bridge.SLF4JBridgeHandler

object JULForwarder {
    fun forward() {
        LogManager.getLogManager().reset()
        // This leaves the bridge as the root logger's only handler, so records are not printed
        // twice.
        SLF4JBridgeHandler.removeHandlersForRootLogger()
        SLF4JBridgeHandler.install()
    }
}

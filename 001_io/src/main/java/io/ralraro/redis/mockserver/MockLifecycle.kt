/*
 * Start and stop contract for a mock server, implemented by RedisMockServer.
 */
package io.ralraro.redis.mockserver

interface MockLifecycle {
    fun start()
    fun stop()
}

package io.ralraro.redis.mock

import io.ralraro.redis.mockserver.MockLifecycle
import io.ralraro.redis.mockserver.RedisMockServer
import io.ralraro.redis.stub2.EmbeddedMockServer
import io.ralraro.redis.stub2.MockServerClient

/**
 * A Redis mock on the given host and port. Expectations go to an embedded mock, which answers
 * every command the Redis server receives.
 */
class RedisMock(host: String, port: Int) : MockLifecycle {
    private val expectationClient: MockServerClient = EmbeddedMockServer()
    private val redisServer: MockLifecycle = RedisMockServer(host, port, expectationClient)

    fun setExpectation(expectation: String) {
        expectationClient.setExpectation(expectation)
    }

    override fun start() {
        redisServer.start()
    }

    /**
     * Stops the Redis server first, then closes the embedded mock.
     */
    override fun stop() {
        redisServer.stop()
        expectationClient.close()
    }
}

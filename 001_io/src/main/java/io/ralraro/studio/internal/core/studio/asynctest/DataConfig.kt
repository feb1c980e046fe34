package io.ralraro.studio.internal.core.studio.asynctest

import io.ralraro.enterprise.fixture.FixtureExecutionRecord
import io.ralraro.enterprise.fixture.FixtureExecutionStack
import io.ralraro.enterprise.fixture.FixtureListener
import io.ralraro.enterprise.fixture.FixtureNotifier
import io.ralraro.enterprise.fixture.FixturePhase
import io.ralraro.studio.internal.core.studio.dto.mock.IOData
import java.io.Closeable
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Collects the fixtures run during one test session. While open, its notifier sits on the fixture
 * execution stack, so fixtures run on this thread (and threads it starts) are recorded here.
 */
class DataConfig : Closeable, FixtureListener {
    private val notifier = FixtureNotifier().also { it.addListener(this) }
    private val captured = ConcurrentLinkedQueue<FixtureDrillDownData>()

    init {
        FixtureExecutionStack.push(notifier)
    }

    override fun onEvent(record: FixtureExecutionRecord) {
        val request = record.request?.let { IOData(serializedValue = it.toLogString(), rawValue = it.toJsonValue(), label = "${record.fixtureId} Request") }
        val response = record.response?.let { IOData(serializedValue = it.toLogString(), rawValue = it.toJsonValue(), label = "${record.fixtureId} Response") }
        captured.add(FixtureDrillDownData(record.phase, request, response))
    }

    /**
     * Takes the fixtures captured since the last call, split into those that ran before the test
     * and those that ran after it (unknown phases count as before).
     */
    fun splitLists(): Pair<List<FixtureDrillDownData>, List<FixtureDrillDownData>> {
        val drained = generateSequence { captured.poll() }.toList()
        return drained.partition { it.phase != FixturePhase.AFTER }
    }

    fun capturedData(): Pair<List<FixtureDrillDownData>, List<FixtureDrillDownData>> = splitLists()

    override fun close() {
        notifier.removeListener(this)
        FixtureExecutionStack.pop()
    }
}

typealias SessionData = DataConfig

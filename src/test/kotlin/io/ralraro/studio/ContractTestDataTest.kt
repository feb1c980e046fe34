/*
 * Checks how ContractTestService stores the test data it records for one operation response of a
 * run, keyed by run id and the OpenAPI path, method and status. Each test uses a TempFileStore as
 * the backing store, sends results inside a SessionScope session, and reads them back with
 * loadTestData. findMatchingTestData and saveTestDataGroups let a stored group be found and
 * replaced. The second test shows that fixture records announced on the FixtureExecutionStack
 * during the session are merged into the request and response lists of the next result sent.
 */
package io.ralraro.studio

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.enterprise.fixture.FixtureExecutionRecord
import io.ralraro.enterprise.fixture.FixtureExecutionStack
import io.ralraro.enterprise.fixture.FixtureInput
import io.ralraro.enterprise.fixture.FixtureOutput
import io.ralraro.enterprise.fixture.FixturePhase
import io.ralraro.enterprise.fixture.FixtureType
import io.ralraro.reporter.model.TestResult
import io.ralraro.studio.internal.core.studio.asynctest.ContractTestService
import io.ralraro.studio.internal.core.studio.asynctest.SessionScope
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.TestData
import io.ralraro.studio.internal.core.studio.dto.mock.IOData
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.TempFileStore
import io.ralraro.studio.internal.core.studio.util.ProcEventLog
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** The test data the studio keeps per operation response of a contract test run (the drill-down). */
class ContractTestDataTest {
    /**
     * Every result here is for GET /items answering 200, and the same value serves as the lookup
     * key.
     */
    private val identifier = DataRepresentation.OpenApiDataRepresentation("/items", "GET", "200")

    /**
     * Holds one request and one response, so a result without fixtures keeps lists of size one.
     */
    private fun testData(name: String) = TestData(
        name = name, result = TestResult.Success, details = "$name has SUCCEEDED", issues = emptyList(), time = 5,
        request = listOf(IOData(HttpRequest("GET", "/items"))), response = listOf(IOData(HttpResponse(200, "[]")))
    )

    private fun fixture(phase: FixturePhase, path: String) = FixtureExecutionRecord(
        fixtureType = FixtureType.HTTP, phase = phase, fixtureId = path, fixtureNumber = null,
        request = FixtureInput.Http(HttpRequest("POST", path)), response = FixtureOutput.Http(HttpResponse(201, "{}")),
        result = Result.Success()
    )

    @Test
    fun `results of one operation accumulate and a saved group replaces them`() {
        TempFileStore().use { store ->
            val service = ContractTestService(EventPublisher(ProcEventLog()), store, "localhost", ".", "ralraro.yaml") { false }
            SessionScope.useSession { session ->
                service.send("run-1", identifier, testData("first"), session)
                service.send("run-1", identifier, testData("second"), session)
            }
            // Two results sent under the same run and operation are appended in send order, not
            // overwritten.
            assertEquals(listOf("first", "second"), service.loadTestData("run-1", identifier)!!.map { it.name })

            val (key, stored) = service.findMatchingTestData("run-1", identifier).single()
            // Saving a group under its key replaces what was stored: keeping only the first result
            // drops second.
            service.saveTestDataGroups("run-1", listOf(key to stored.take(1)))
            assertEquals(listOf("first"), service.loadTestData("run-1", identifier)!!.map { it.name })
            // Changing only the method to POST finds no group, so the method is part of the match.
            assertEquals(emptyList<Pair<String, List<TestData>>>(), service.findMatchingTestData("run-1", identifier.copy(method = "POST")))
        }
    }

    @Test
    fun `fixtures run during a session are placed around the test exchange, each only once`() {
        TempFileStore().use { store ->
            val service = ContractTestService(EventPublisher(ProcEventLog()), store, "localhost", ".", "ralraro.yaml") { false }
            SessionScope.useSession { session ->
                FixtureExecutionStack.peek()!!.notifyListeners(fixture(FixturePhase.BEFORE, "/setup"))
                FixtureExecutionStack.peek()!!.notifyListeners(fixture(FixturePhase.AFTER, "/teardown"))
                service.send("run-2", identifier, testData("with fixtures"), session)
                service.send("run-2", identifier, testData("without"), session)
            }
            // Once the session ends, its entry has been popped and the stack is empty.
            assertNull(FixtureExecutionStack.peek())

            val (withFixtures, without) = service.loadTestData("run-2", identifier)!!
            // The first result gets the before fixture ahead of its own request and the after
            // fixture behind it, three entries in all; the test exchange itself has no label,
            // hence the null in the middle.
            assertEquals(
                listOf("/setup Request", null, "/teardown Request"),
                withFixtures.request.map { it?.label }
            )
            assertEquals(listOf("POST /setup", "GET /items", "POST /teardown"), withFixtures.request.map { it!!.serializedValue!!.lineSequence().first().trim() })
            assertEquals(3, withFixtures.response.size)
            // The fixtures were used up by the first send, so the second result keeps only its own
            // request.
            assertEquals(1, without.request.size)
        }
    }
}

/*
 * Checks in-process that the validate command passes or fails Arazzo workflows from the test
 * resources, judged by exit code and printed summary. Each test calls validate, which runs the
 * program's command line with --file and captures standard output along with the exit code. The
 * assertions then look for summary phrases such as the passed and failed counts.
 */
package io.ralraro.arazzo

import application.mcp.server.tools.captureStandardStreams
import io.ralraro.enterprise.exec.internal.CommandLineFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/**
 * W3 through the program's command line, in-process: `ralraro validate --file x.arazzo.yaml`
 * reaches the Arazzo validator, which loads the workflow with its OpenAPI source and inputs.
 */
class ArazzoValidateCommandTest {
    /**
     * Resolved against the process working directory.
     */
    private val dir = File("src/test/resources/arazzo/shop")

    private fun validate(file: String): Pair<Int, String> =
        captureStandardStreams { CommandLineFactory.createCommandLine().execute("validate", "--file", File(dir, file).path) }
            .let { (code, out) -> code to out }

    @Test
    fun `a good workflow passes and one whose step refers to an unknown step fails`() {
        val (goodCode, goodOut) = validate("shop.arazzo.yaml")
        assertEquals(0, goodCode, goodOut)
        assertTrue("Arazzo: 1 specification(s) validated, 1 passed" in goodOut, goodOut)

        val (badCode, badOut) = validate("bad.arazzo.yaml")
        assertEquals(1, badCode, badOut)
        assertTrue("'noSuchStep' was not found" in badOut && "0 passed, 1 failed" in badOut, badOut)
    }

    @Test
    fun `a step without successCriteria holds for its operation's 2xx responses`() {
        // The path climbs out of the shop directory into the sibling parcels one.
        val (code, out) = validate("../parcels/parcels.arazzo.yaml")
        assertEquals(0, code, out)
        assertTrue("1 passed, 0 failed" in out, out)
    }
}

/*
 * Checks through a loopback Studio that renaming a spec takes two steps: /specification/rename
 * returns a plan, and /task/start runs it by the plan's taskId. A plan to a file name that already
 * exists is marked as not executable. The rename itself runs asynchronously, so the test polls for
 * the new file.
 */
package io.ralraro.studio

import io.ralraro.studio.StudioClient.call
import io.ralraro.studio.StudioClient.json
import io.ralraro.studio.StudioClient.withStudio
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** S2: renaming a spec is planned first, then runs as a task the browser starts. */
class RenameRouteTest {
    @TempDir
    lateinit var workspace: File

    @Test
    fun `plans and runs a rename, and refuses a name that is taken`() {
        val spec = File(workspace, "petstore.yaml")
        spec.writeText(javaClass.getResource("/studio/validate/petstore.yaml")!!.readText())
        // A copy under taken.yaml makes that name unavailable for the first rename plan.
        File(workspace, "taken.yaml").writeText(spec.readText())
        withStudio(workspace) { base ->
            val taken = json(call("POST", "$base/specification/rename", mapOf("sourcePath" to "petstore.yaml", "newFileName" to "taken.yaml")).second)
            // Paths in the request are relative to the workspace. A taken target gives a plan that
            // cannot be executed.
            assertFalse(taken["executable"].asBoolean(), taken.toString())

            val plan = json(call("POST", "$base/specification/rename", mapOf("sourcePath" to "petstore.yaml", "newFileName" to "pets.yaml")).second)
            assertTrue(plan["executable"].asBoolean(), plan.toString())
            // The plan alone moves nothing; the rename runs only once the task with the plan's
            // taskId is started.
            assertEquals(200, call("POST", "$base/task/start", mapOf("id" to plan["taskId"].asText())).first)
            val renamed = File(workspace, "pets.yaml")
            val deadline = System.currentTimeMillis() + 10_000
            // Polls for up to 10 seconds, because the task start returns before the file has been
            // moved.
            while (!renamed.exists() && System.currentTimeMillis() < deadline) Thread.sleep(100)
            assertTrue(renamed.exists())
            // The rename moves the file, so the old name is gone rather than copied.
            assertFalse(spec.exists())
        }
    }
}

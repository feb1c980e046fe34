/*
 * Checks that the compatibility service compares an edited spec text against the spec file saved
 * in the workspace, counting passed and failed checks and listing issues. The service is built on
 * a file watcher rooted at the temporary workspace, and the edit is passed only as text. The final
 * assertion shows the workspace holds nothing but the spec afterwards.
 */
package io.ralraro.studio

import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.FileWatcher2
import io.ralraro.studio.internal.core.studio.events.compatibility.BackwardCompatibilityService
import io.ralraro.studio.internal.core.studio.util.ProcEventLog
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** S12: an edit of a workspace spec is checked against the saved file before it is saved. */
class BackwardCompatibilityTest {
    @TempDir
    lateinit var workspace: File

    @Test
    fun `an edit that drops a required response field is reported as breaking, the unchanged spec is not`() {
        val spec = workspace.resolve("items.yaml")
        val original = javaClass.getResource("/studio/compat-items.yaml")!!.readText()
        spec.writeText(original)
        FileWatcher2(EventPublisher(ProcEventLog()), "s1", rootPath = workspace.path).use { watcher ->
            val service = BackwardCompatibilityService(watcher)

            val unchanged = service.checkEditedSpecification(spec, original)
            assertEquals(0, unchanged.failed)
            assertTrue(unchanged.passed > 0)

            // Narrowing the required list from id and name to id alone lets name be missing from
            // the response, which the check must count as a failure.
            val edited = original.replace("required: [id, name]", "required: [id]")
            val breaking = service.checkEditedSpecification(spec, edited)
            assertTrue(breaking.failed > 0, "$breaking")
            assertTrue(breaking.issues.isNotEmpty())
        }
        assertEquals(listOf("items.yaml"), workspace.list()!!.toList())
    }
}

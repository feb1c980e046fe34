package io.ralraro.studio

import io.ralraro.studio.internal.core.studio.config2.ConfigChange
import io.ralraro.studio.internal.core.studio.config2.ConfigLoader
import io.ralraro.studio.internal.core.studio.dto.RenamePathChange
import io.ralraro.studio.internal.core.studio.dto.RenamePathKind
import io.ralraro.studio.internal.core.studio.dto.RenameReason
import io.ralraro.studio.internal.core.studio.prepared.rename.RenamePathResolver
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** A spec rename carries over into the ralraro config that names the spec. */
class ConfigRenameTest {
    @TempDir
    lateinit var workspace: File

    private fun rename(from: String, to: String) = RenamePathResolver(
        workspace.toPath(),
        listOf(RenamePathChange(RenamePathKind.FILE, RenameReason.SELECTED_SPECIFICATION, from, to))
    )

    @Test
    fun `renaming a provided spec rewrites its path in a v2 config, other specs and unrelated renames change nothing`() {
        workspace.resolve("api").mkdirs()
        workspace.resolve("api/orders.yaml").writeText("openapi: 3.0.0\n")
        workspace.resolve("api/users.yaml").writeText("openapi: 3.0.0\n")
        val configFile = workspace.resolve("ralraro.yaml")
        configFile.writeText(
            """
            version: 2
            contracts:
              - filesystem:
                  directory: "."
                provides:
                  - api/orders.yaml
                  - api/users.yaml
            """.trimIndent()
        )
        val loader = ConfigLoader.loadFile(configFile)

        val change = loader.rename(rename("api/orders.yaml", "api/purchases.yaml"))
        assertTrue(change is ConfigChange.Updated, "$change")
        change as ConfigChange.Updated
        val rendered = change.modifier.describe()
        assertTrue("api/purchases.yaml" in rendered, rendered)
        assertTrue("api/orders.yaml" !in rendered, rendered)
        assertTrue("api/users.yaml" in rendered, rendered)
        assertEquals(1, change.changes.size)

        assertEquals(ConfigChange.Unchanged, loader.rename(rename("api/other.yaml", "api/else.yaml")))
    }
}

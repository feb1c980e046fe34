/*
 * Checks that renaming a spec file carries into the ralraro config that lists it, for a version 2
 * config and for a version 3 config built from components. Each test writes the config into a
 * temporary workspace, loads it with ConfigLoader, and passes it a RenamePathResolver built from
 * one file rename. rename answers either Unchanged or Updated, and the Updated modifier renders
 * the rewritten config text that the assertions inspect.
 */
package io.ralraro.studio

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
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

    /**
     * Builds a resolver for a single file rename, marked as a selected-specification change, with
     * paths written as the config itself writes them.
     */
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

        // Only orders.yaml is renamed, so users.yaml must appear in the rendered config exactly as
        // before.
        val change = loader.rename(rename("api/orders.yaml", "api/purchases.yaml"))
        assertTrue(change is ConfigChange.Updated, "$change")
        change as ConfigChange.Updated
        val rendered = change.modifier.describe()
        assertTrue("api/purchases.yaml" in rendered, rendered)
        assertTrue("api/orders.yaml" !in rendered, rendered)
        assertTrue("api/users.yaml" in rendered, rendered)
        // Only the one provides entry that named orders.yaml is counted as a change.
        assertEquals(1, change.changes.size)

        // Renaming a file the config never names leaves it Unchanged, with no modifier to render.
        assertEquals(ConfigChange.Unchanged, loader.rename(rename("api/other.yaml", "api/else.yaml")))
    }

    @Test
    fun `renaming a spec rewrites its path in a v3 config, keeping its references and run options`() {
        // In the version 3 layout the spec path sits deep in components.services, reached through
        // $ref links from systemUnderTest.
        workspace.resolve("orders.yaml").writeText("openapi: 3.0.0\n")
        val configFile = workspace.resolve("ralraro.yaml")
        configFile.writeText(
            """
            version: 3
            systemUnderTest:
              service:
                ${'$'}ref: "#/components/services/orders"
                runOptions:
                  ${'$'}ref: "#/components/runOptions/orders"
            components:
              sources:
                local:
                  filesystem:
                    directory: "."
              services:
                orders:
                  definitions:
                  - definition:
                      source:
                        ${'$'}ref: "#/components/sources/local"
                      specs:
                      - orders.yaml
              runOptions:
                orders:
                  openapi:
                    type: test
                    baseUrl: http://127.0.0.1:8080
            """.trimIndent()
        )

        val change = ConfigLoader.loadFile(configFile).rename(rename("orders.yaml", "purchases.yaml"))
        assertTrue(change is ConfigChange.Updated, "$change")
        val rendered = (change as ConfigChange.Updated).modifier.describe()
        val yaml = ObjectMapper(YAMLFactory())
        // Both texts are parsed as YAML trees, so formatting and quoting differences don't matter;
        // the only allowed change is orders.yaml becoming purchases.yaml, and refs such as
        // #/components/services/orders stay untouched because they don't contain orders.yaml.
        assertEquals(yaml.readTree(configFile.readText().replace("orders.yaml", "purchases.yaml")), yaml.readTree(rendered))
    }
}

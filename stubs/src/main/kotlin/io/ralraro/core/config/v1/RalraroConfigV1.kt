// Stand-in for the missing shared library: io.ralraro.core.config.v1.RalraroConfigV1 (written from its callers),
// with the version 1 to version 2 transformation.
package io.ralraro.core.config.v1

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.ProxyConfig
import io.ralraro.core.ReportConfigurationDetails
import io.ralraro.core.StubConfiguration
import io.ralraro.core.TestConfiguration
import io.ralraro.core.VirtualServiceConfiguration
import io.ralraro.core.config.ConfigPathMapper
import java.io.File

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
data class RalraroConfigV1(
    val sources: List<SourceV1> = emptyList(),
    val test: TestConfiguration? = null,
    val stub: StubConfiguration? = null,
    val virtualService: VirtualServiceConfiguration? = null,
    val report: ReportConfigurationDetails? = null,
    val proxy: ProxyConfig? = null,
    val examples: List<String>? = null
) {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class SourceV1(
        val provider: String = "filesystem",
        val repository: String? = null,
        val branch: String? = null,
        val directory: String? = null,
        val test: List<String>? = null,
        val stub: List<String>? = null
    )

    /** This config as a version 2 tree; [paths] rewrites the specification paths on the way. */
    fun transform(paths: ConfigPathMapper?, baseDirectory: File = File(".")): JsonNode {
        val mapper = ObjectMapper().registerKotlinModule()
        val pathMapper = paths ?: ConfigPathMapper.Identity
        val root: ObjectNode = mapper.valueToTree(copy(sources = emptyList()))
        root.remove("sources")
        root.put("version", 2)
        val contracts = root.putArray("contracts")
        sources.forEachIndexed { index, source ->
            val contract = contracts.addObject()
            if (source.provider == "git") contract.putObject("git").apply {
                source.repository?.let { put("url", it) }
                source.branch?.let { put("branch", it) }
            } else contract.putObject("filesystem").put("directory", source.directory ?: ".")
            val sourcePaths = pathMapper.child("sources").child(index)
            source.test?.let { specs -> contract.set<JsonNode>("provides", JsonNodeFactory.instance.arrayNode().apply { specs.forEachIndexed { i, it -> add(sourcePaths.child("test").child(i).map(it, baseDirectory)) } }) }
            source.stub?.let { specs -> contract.set<JsonNode>("consumes", JsonNodeFactory.instance.arrayNode().apply { specs.forEachIndexed { i, it -> add(sourcePaths.child("stub").child(i).map(it, baseDirectory)) } }) }
        }
        return root
    }
}

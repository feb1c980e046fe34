/*
 * Holds the settings for a workflow test run. Each server and path value comes from a constructor
 * argument or, when that is null, from a flag or config lookup that runs on every read. The
 * secondary constructor copies the resolved values out of a thread-local instance, so the copy
 * keeps whatever the original resolved at that moment. The spec file, specification and feature
 * start null. They are set together by assignSpecAndFeature, and the require methods throw
 * IllegalArgumentException until then.
 */
package io.ralraro.arazzo.internal.runner

import io.ralraro.arazzo.external.WorkFlowTestHook
import io.ralraro.arazzo.internal.async.ArazzoSpecification
import io.ralraro.arazzo.internal.async.ResolverGroup
import io.ralraro.core.getConfigFilePath
import io.ralraro.core.utilities.Flags
import java.io.File

/**
 * As a data class, its equality, hashCode and copy cover every constructor parameter, including
 * the three mutable ones, so calling assignSpecAndFeature changes the hash.
 */
data class WorkflowTestSettings(
    val workflowHooks: List<WorkFlowTestHook> = emptyList(),
    val reportBaseDirectory: String? = null,
    val labels: Set<String> = emptySet(),
    private val internalServerUrlProperties: Map<String, String>? = null,
    private val internalServerUrl: String? = null,
    private val internalAsyncServerUrl: String? = null,
    private val internalServerUrlIndex: Int? = null,
    private val internalServerName: String? = null,
    private val internalContractPaths: String? = null,
    private val internalConfigFilePath: String? = null,
    private var specFile: File? = null,
    private var specification: ArazzoSpecification? = null,
    private var feature: ResolverGroup? = null
) {
    /**
     * If the thread-local is empty, every argument becomes null or empty, so the getters fall back
     * to flags later. The spec file, specification and feature are not copied, so the new instance
     * needs assignSpecAndFeature again.
     */
    constructor(threadLocal: ThreadLocal<WorkflowTestSettings>) : this(
        workflowHooks = threadLocal.get()?.workflowHooks ?: emptyList(),
        reportBaseDirectory = threadLocal.get()?.reportBaseDirectory,
        labels = threadLocal.get()?.labels ?: emptySet(),
        internalServerUrlProperties = threadLocal.get()?.serverUrlProperties,
        internalServerUrl = threadLocal.get()?.serverUrl,
        internalAsyncServerUrl = threadLocal.get()?.asyncServerUrl,
        internalServerUrlIndex = threadLocal.get()?.serverUrlIndex,
        internalServerName = threadLocal.get()?.serverName,
        internalContractPaths = threadLocal.get()?.contractPaths,
        internalConfigFilePath = threadLocal.get()?.configFilePath,
    )

    // System properties take precedence over environment variables
    val serverUrlProperties: Map<String, String> get() = internalServerUrlProperties ?: (System.getenv() + System.getProperties().entries.associate { it.key.toString() to it.value.toString() })
    /**
     * With no explicit URL, this is built from ARAZZO_HOST and ARAZZO_PORT, and it is null if
     * either is missing.
     */
    val serverUrl: String? get() = internalServerUrl ?: defaultServerUrl()
    val asyncServerUrl: String? get() = internalAsyncServerUrl ?: Flags.getStringValue("ARAZZO_ASYNC_URL")
    val serverUrlIndex: Int? get() = internalServerUrlIndex ?: Flags.getIntValue("SERVER_URL_INDEX")
    val serverName: String? get() = internalServerName ?: Flags.getStringValue("SERVER_NAME")
    val contractPaths: String? get() = internalContractPaths ?: Flags.getStringValue(CONTRACT_PATHS)
    val configFilePath: String get() = internalConfigFilePath ?: getConfigFilePath()

    /**
     * True only when all three are set.
     */
    fun hasSpecAndFeature(): Boolean {
        return specFile != null && specification != null && feature != null
    }

    fun requireSpecFile(): File {
        return specFile ?: throw IllegalArgumentException("No spec file provided")
    }

    fun requireSpecification(): ArazzoSpecification {
        return specification ?: throw IllegalArgumentException("No specification provided")
    }

    fun requireFeature(): ResolverGroup {
        return feature ?: throw IllegalArgumentException("No feature provided")
    }

    fun assignSpecAndFeature(file: File, spec: ArazzoSpecification, feature: ResolverGroup) {
        this.specFile = file
        this.specification = spec
        this.feature = feature
    }

    companion object {
        const val CONTRACT_PATHS = "contractPaths"

        fun defaultServerUrl(): String? {
            val host = Flags.getStringValue("ARAZZO_HOST") ?: return null
            val port = Flags.getStringValue("ARAZZO_PORT") ?: return null
            return "http://$host:$port"
        }
    }
}

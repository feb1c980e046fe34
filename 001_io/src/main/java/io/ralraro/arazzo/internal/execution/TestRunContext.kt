package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.external.WorkFlowTestHook

/**
 * Optional values are kept nullable internally, and the public getters supply the defaults.
 */
data class TestRunContext(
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
) {

    val serverUrl: String? get() = internalServerUrl
    val asyncServerUrl: String? get() = internalAsyncServerUrl
    val serverUrlIndex: Int? get() = internalServerUrlIndex
    val serverName: String? get() = internalServerName
    val contractPaths: String? get() = internalContractPaths

    /**
     * When unset, this falls back to the global configFilePath, read again on each access.
     */
    val configFilePath: String get() = internalConfigFilePath ?: io.ralraro.core.configFilePath

    val serverUrlProperties: Map<String, String> get() = internalServerUrlProperties ?: emptyMap()

    /**
     * Copies the current thread's settings, or all defaults if none is set. Values are read
     * through the public getters, so the fallback configFilePath and an empty property map get
     * fixed into the copy.
     */
    constructor(threadLocal: ThreadLocal<TestRunContext>) : this(
        internalServerUrlProperties = threadLocal.get()?.serverUrlProperties,
        internalServerUrl = threadLocal.get()?.serverUrl,
        internalAsyncServerUrl = threadLocal.get()?.asyncServerUrl,
        internalServerUrlIndex = threadLocal.get()?.serverUrlIndex,
        internalServerName = threadLocal.get()?.serverName,
        internalContractPaths = threadLocal.get()?.contractPaths,
        internalConfigFilePath = threadLocal.get()?.configFilePath,
        reportBaseDirectory = threadLocal.get()?.reportBaseDirectory,
        workflowHooks = threadLocal.get()?.workflowHooks ?: emptyList(),
        labels = threadLocal.get()?.labels ?: emptySet(),
    )

    val listeners: List<WorkFlowTestHook> get() = workflowHooks
    val baseDirectory: String get() = configFilePath
    val baseUrl: String? get() = asyncServerUrl
    val host: String? get() = serverName
    val port: Int? get() = serverUrlIndex
    val authToken: String? get() = serverUrl
    val tags: Set<String> get() = labels
    val flags: Map<String, String> get() = serverUrlProperties

}

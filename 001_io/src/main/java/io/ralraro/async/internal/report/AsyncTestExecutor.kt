package io.ralraro.async.internal.report

import io.ralraro.async.api.AsyncTestFilters
import io.ralraro.async.api.AsyncTestListener
import io.ralraro.async.internal.metadata.TestExecutionMetadata
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Settings an embedding program (the studio) gives the next async contract test run: the spec
 * files to test instead of the config's, the operations to keep, where reports go, and listeners
 * told of every result.
 */
object AsyncTestExecutor {
    private val listeners = CopyOnWriteArrayList<AsyncTestListener>()

    @Volatile
    var specFiles: List<File>? = null
        private set

    @Volatile
    var filters: AsyncTestFilters? = null
        private set

    @Volatile
    var reportDirectory: String? = null
        private set

    fun reset() {
        listeners.clear()
        specFiles = null
        filters = null
        reportDirectory = null
    }

    fun addListener(listener: AsyncTestListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AsyncTestListener) {
        listeners.remove(listener)
    }

    fun setSpecFiles(files: List<File>?) {
        specFiles = files
    }

    fun setFilters(filters: AsyncTestFilters?) {
        this.filters = filters
    }

    fun setReportDirectory(directory: String?) {
        reportDirectory = directory
    }

    fun notifyResult(metadata: TestExecutionMetadata) {
        listeners.forEach { it.onTestResult(metadata) }
    }

    fun notifyComplete(results: List<TestExecutionMetadata>) {
        listeners.forEach { it.onTestSuiteComplete(results) }
    }
}

package io.ralraro.studio.internal.core.studio.context

import io.ralraro.studio.internal.core.studio.asynctest.ContractTestService
import io.ralraro.studio.internal.core.studio.asynctest.WorkflowTestRunner
import io.ralraro.studio.internal.core.studio.events.TempFileStore
import io.ralraro.studio.internal.core.studio.services.SessionServices

// The session's spec services (tests, workflows, examples), made on first use and closed with the
// session. Kept out of SessionServices itself: their closure is most of the product.

/** Test data files the session's runs share. */
val SessionServices.tempFiles: TempFileStore
    get() = component(TempFileStore::class.java) { TempFileStore() }

/** Runs contract tests and reads endpoints and operations of the session's specs. */
val SessionServices.fileSync: ContractTestService
    get() = component(ContractTestService::class.java) {
        ContractTestService(messenger, tempFiles, sessionId, projectDirectory, configPath, dataStore)
    }

/** Runs workflow tests and reads the steps of the session's Arazzo specs. */
val SessionServices.storeSync: WorkflowTestRunner
    get() = component(WorkflowTestRunner::class.java) {
        WorkflowTestRunner(messenger, tempFiles, sessionId, dataStore, configPath)
    }

// The session's OpenAPI examples (pathResolver) are in SessionExamples.kt: their closure may not build.

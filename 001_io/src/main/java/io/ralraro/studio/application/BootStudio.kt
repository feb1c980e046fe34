/*
 * Separates preloading contracts from starting the studio server, which receives the preload
 * outcome.
 */
package io.ralraro.studio.application

import java.io.File

interface BootStudio {
    fun preloadContracts(specDir: File): Result<Unit>

    fun startStudio(
        specDir: File,
        host: String,
        port: Int,
        preloadResult: Result<Unit>
    )
}

/*
 * Pairs a file with the watch event kind reported for it.
 */
package io.ralraro.studio.internal.core.studio.events

import java.io.File
import java.nio.file.WatchEvent

data class WatchRecord(val file: File, val kind: WatchEvent.Kind<*>)

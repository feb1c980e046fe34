/*
 * Groups a target path, a watched path and a name, with a toString that labels them Pending.
 */
package io.ralraro.studio.internal.core.studio.events

import java.nio.file.Path

internal data class PendingWatch(val target: Path, val watching: Path, val nextName: String) {
    override fun toString(): String = "Pending(target=$target, watching=$watching, nextName=$nextName)"
}

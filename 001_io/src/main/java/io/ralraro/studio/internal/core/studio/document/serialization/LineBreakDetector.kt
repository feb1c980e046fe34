/*
 * Learns a text's line ending style and whether it starts with a byte order mark, so serialized
 * output can match the source. Both facts are taken once at construction; callers read lineBreak
 * for the dumper and pass finished output through restoreBom.
 */
package io.ralraro.studio.internal.core.studio.document.serialization

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.DumperOptions.LineBreak.MAC
import org.yaml.snakeyaml.DumperOptions.LineBreak.UNIX
import org.yaml.snakeyaml.DumperOptions.LineBreak.WIN

internal class LineBreakDetector(text: String) {
    val lineBreak: DumperOptions.LineBreak = detectLineBreak(text)
    private val hasBom: Boolean = text.startsWith(BYTE_ORDER_MARK)

    fun restoreBom(text: String): String =
        if (hasBom) "$BYTE_ORDER_MARK$text" else text

    // Picks the dominant line ending; CRLF wins ties, and text without breaks counts as UNIX.
    private fun detectLineBreak(text: String): DumperOptions.LineBreak {
        var carriageReturnCount = 0
        var carriageReturnLineFeedCount = 0
        var lineFeedCount = 0
        var index = 0
        while (index < text.length) {
            when {
                // A CRLF pair is tested before single characters so it counts once, not as one CR
                // plus one LF.
                text.startsWith("\r\n", index) -> {
                    carriageReturnLineFeedCount++
                    index += 2
                }
                text[index] == '\n' -> {
                    lineFeedCount++
                    index++
                }
                text[index] == '\r' -> {
                    carriageReturnCount++
                    index++
                }
                else -> index++
            }
        }
        return when {
            carriageReturnLineFeedCount == 0 && lineFeedCount == 0 && carriageReturnCount == 0 -> UNIX
            carriageReturnLineFeedCount >= lineFeedCount && carriageReturnLineFeedCount >= carriageReturnCount -> WIN
            // A lone CR wins only when strictly more frequent than LF: "a\rb\rc\n" has CR 2, LF 1
            // and CRLF 0, giving MAC, while equal CR and LF counts fall through to UNIX.
            carriageReturnCount > lineFeedCount -> MAC
            else -> UNIX
        }
    }
}

/*
 * Reads a whole text file into one string by appending each line with no separator between lines,
 * so "a\nb" gives "ab"; a null path or file yields an empty string.
 */
package io.ralraro.redis.files

import java.io.BufferedReader
import java.io.File
import java.io.FileReader

fun readFile(filePath: String?): String {
    return readLines(filePath?.let { File(it) })
}

fun readLines(file: File?): String {
    // A null file leaves the reader null, so the use block below is skipped and the builder stays
    // empty.
    val bufferedReader = file?.let { BufferedReader(FileReader(file)) }
    val contentBuilder = StringBuilder()

    bufferedReader?.use { reader ->
        var line: String? = reader.readLine()
        while (line != null) {
            contentBuilder.append(line)
            line = reader.readLine()
        }
    }

    return contentBuilder.toString()
}

package io.ralraro.async.constants

val newLine: String = System.lineSeparator()

/**
 * The value of an environment variable, else of the system property of that name, else [default].
 */
fun read(name: String, default: String = ""): String =
    System.getenv(name)?.takeIf { it.isNotEmpty() } ?: System.getProperty(name) ?: default

fun String.read(): String = read(this)

/*
 * Category label for Arazzo commands, seen from Java on class CommandCategories.
 */
@file:JvmName("CommandCategories")

package io.ralraro.arazzo.internal.cli

const val category = "Arazzo commands"

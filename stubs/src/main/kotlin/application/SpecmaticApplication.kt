// Stand-in for the missing shared library: application.SpecmaticApplication (written from its callers).
package application

import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream

/** Holds the process's real standard output, whatever System.out has been redirected to since. */
object SpecmaticApplication {
    val originalStdout: PrintStream = PrintStream(FileOutputStream(FileDescriptor.out), true)
}

package testscan

import java.nio.file.Files
import java.nio.file.Path

/** Writes [text] to [relative] under this folder, creating its parents; returns the file. */
fun Path.writeFile(relative: String, text: String): Path =
    resolve(relative).also { Files.createDirectories(it.parent); Files.writeString(it, text.trimIndent()) }

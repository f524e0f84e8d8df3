package com.altatix.codereview.github

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

// Finds an executable by name: first in the inherited PATH, then in common install directories.
internal object Executables {
    fun find(name: String): Path? {
        val home = System.getProperty("user.home")
        val inherited = System.getenv("PATH").orEmpty().split(File.pathSeparatorChar).filter { it.isNotBlank() }
        return (inherited + listOf("/opt/homebrew/bin", "/usr/local/bin", "/usr/bin", "$home/.local/bin", "$home/bin"))
            .map { Path.of(it, name) }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
    }
}

package com.altatix.projectmodel

import java.nio.file.Files
import java.nio.file.Path

/** A project: its [root] folder and the files known in it (paths relative to [root]); the disk answers for the rest. */
class ProjectFiles(val root: Path, val files: List<String>) {
    /** Whether the project holds the file [path]. */
    fun has(path: String): Boolean = path in files || Files.isRegularFile(root.resolve(path))
}

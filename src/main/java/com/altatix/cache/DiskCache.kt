package com.altatix.cache

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** Named spaces of files kept under [folder], one subfolder each, across runs of the app. */
class DiskCache(private val folder: Path) {
    private val spaces = ConcurrentHashMap<String, DiskSpace>()

    /**
     * The space called [name], kept as [policy] says. Its files are deleted when they were
     * written by another [version] of its format. Asking twice for a name gives the same space.
     */
    fun space(name: String, version: Int, policy: DiskPolicy): DiskSpace = spaces.computeIfAbsent(name) {
        val folderName = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "space" }
        DiskSpace(name, folder.resolve(folderName), version, policy)
    }
}

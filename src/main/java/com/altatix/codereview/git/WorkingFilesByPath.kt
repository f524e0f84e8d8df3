package com.altatix.codereview.git

// Orders working files by path.
class WorkingFilesByPath : Comparator<WorkingFile> {
    /**
     * Strings compare by UTF-16 code unit, so "Z/x" sorts before "a/x".
     */
    override fun compare(a: WorkingFile, b: WorkingFile) = compareValues(a.path, b.path)
}

package com.altatix.codewriter

/** Writes files of the open folder; paths are relative to its root. */
interface CodeWriter {
    /** Writes [text] to [path], creating its folders. */
    fun write(path: String, text: String)

    /** Deletes [path]; false when there was no such file. */
    fun delete(path: String): Boolean
}

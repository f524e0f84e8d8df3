package com.altatix.codewriter

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Writes and deletes files under the folder [root] gives, refusing paths outside it. */
class DefaultCodeWriter(private val root: () -> Path?) : CodeWriter {

    override fun write(path: String, text: String) {
        val file = resolve(path)
        Files.createDirectories(file.parent)
        // Beside the target, so the atomic move never crosses filesystems.
        val temp = Files.createTempFile(file.parent, ".${file.fileName}", ".tmp")
        Files.writeString(temp, text)
        // The file written over keeps its permissions, not the temporary file's owner-only ones.
        if (Files.exists(file) && "posix" in file.fileSystem.supportedFileAttributeViews()) {
            Files.setPosixFilePermissions(temp, Files.getPosixFilePermissions(file))
        }
        // Readers see the whole old file or the whole new one.
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    override fun delete(path: String): Boolean = Files.deleteIfExists(resolve(path))

    private fun resolve(path: String): Path {
        val top = (root() ?: throw IllegalStateException("No folder is open.")).toAbsolutePath().normalize()
        val file = top.resolve(path).normalize()
        // After normalize, 'a/../../x' lands outside top and is refused; so is the root itself.
        require(file.startsWith(top) && file != top) { "$path is outside the open folder." }
        return file
    }
}

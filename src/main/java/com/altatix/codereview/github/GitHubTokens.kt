package com.altatix.codereview.github

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The GitHub tokens a host is reached with: one from the environment, the sign-in saved in
 * [file], or the GitHub CLI's, in that order. The saved file holds one token per host and the
 * last-used host; it is readable by its owner only.
 */
class GitHubTokens(
    private val file: Path,
    private val env: Map<String, String>,
) {
    /** A token and where it came from; [source] reads after "from". */
    data class Token(val value: String, val source: String, val saved: Boolean)

    private val fromCli = ConcurrentHashMap<String, String>()

    /** The token for [host], or null when none is known. Blocks while the GitHub CLI answers. */
    fun resolve(host: String): Token? {
        val names = if (host == "github.com") listOf("GH_TOKEN", "GITHUB_TOKEN") else listOf("GH_ENTERPRISE_TOKEN", "GITHUB_ENTERPRISE_TOKEN")
        names.firstNotNullOfOrNull { name -> env[name]?.trim()?.ifBlank { null }?.let { Token(it, "the $name environment variable", saved = false) } }
            ?.let { return it }
        read().tokens[host]?.let { return Token(it, "this app's sign-in", saved = true) }
        val cli = fromCli.getOrPut(host) { cliToken(host) }
        return cli.ifBlank { null }?.let { Token(it, CLI, saved = false) }
    }

    /** The host last signed in to here, or null. */
    fun savedHost(): String? = read().host

    /** Saves [token] as the sign-in for [host], which becomes the last-used host. */
    @Synchronized
    fun save(host: String, token: String) {
        val saved = read()
        write(Saved(host, saved.tokens + (host to token)))
    }

    /** Signs out here: forgets every saved sign-in. */
    @Synchronized
    fun remove() {
        Files.deleteIfExists(file)
    }

    /** What [file] holds. */
    private data class Saved(val host: String? = null, val tokens: Map<String, String> = emptyMap())

    private fun read(): Saved =
        if (!Files.isRegularFile(file)) Saved()
        else runCatching { Json.mapper.readValue(Files.readString(file), Saved::class.java) }.getOrDefault(Saved())

    private fun write(saved: Saved) {
        Files.createDirectories(file.parent)
        if (!Files.exists(file)) {
            runCatching { Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))) }
        }
        Files.writeString(file, Json.write(saved))
    }

    /** `gh auth token` for [host]; empty when gh is missing, signed out or slow. */
    private fun cliToken(host: String): String {
        val gh = Executables.find("gh") ?: return ""
        return runCatching {
            val process = ProcessBuilder(gh.toString(), "auth", "token", "--hostname", host)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            if (!process.waitFor(10, TimeUnit.SECONDS)) return "".also { process.destroyForcibly() }
            if (process.exitValue() == 0) process.inputStream.bufferedReader().readText().trim() else ""
        }.getOrDefault("")
    }

    private companion object {
        /** The source name [GitHubSignIn] recognises as the GitHub CLI. */
        const val CLI = "the GitHub CLI (gh)"
    }
}

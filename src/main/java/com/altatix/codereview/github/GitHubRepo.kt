package com.altatix.codereview.github

// Identity of a GitHub repository.
data class GitHubRepo(
    val host: String,
    val owner: String,
    val name: String,
) {
    val slug: String get() = "$owner/$name"

    // API base for this host; github.com has its own, GitHub Enterprise is /api/v3.
    val apiBase: String get() = if (host == "github.com")
        "https://api.github.com" else "https://$host/api/v3"

    // Canonical clone URL, derived from the identity fields.
    val httpsUrl: String get() = "https://$host/$owner/$name.git"

    companion object {
        private val SCP = Regex("^(?:[\\w.-]+@)?([\\w.-]+):/?([\\w.-]+)/([\\w.-]+?)(?:\\.git)?/?$")
        private val URL = Regex("^(?:https?|ssh|git)://(?:[^@/]+@)?([\\w.-]+)(?::\\d+)?/([\\w.-]+)/([\\w.-]+?)(?:\\.git)?/?$")

        // Parse a URL-style or scp-style GitHub remote. Null means it is not a
        // GitHub repository reference.
        fun parse(url: String?): GitHubRepo? {
            val input = url?.trim().orEmpty()
            val match = URL.matchEntire(input)
                ?: input.takeUnless { "://" in it }?.let { SCP.matchEntire(it) }
                ?: return null
            val (host, owner, name) = match.destructured
            if (!host.contains("github", ignoreCase = true)) return null
            // Lowercase the host and fold an "ssh." alias onto the clone host, so
            // alias and https forms of one repository compare equal.
            return GitHubRepo(host.lowercase().removePrefix("ssh."), owner, name)
        }
    }
}

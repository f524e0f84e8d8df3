package com.altatix.codereview.github

data class GitHubSignIn(
    /** Where the sign-in came from, as shown to the user (e.g. "the GitHub CLI (gh)"). */
    val source: String,
    /** The host it authenticates to. */
    val host: String,
    /**
     * A GitHub OAuth app client id the user can authorize against to grant an organization
     * access: the caller's app id for a token it saved, [GH_CLIENT_ID] for a token borrowed from
     * the GitHub CLI, and null otherwise, so no grant link is offered.
     */
    val clientId: String?,
    /** True when this token is one the app saved itself. */
    val saved: Boolean,
) {
    /**
     * Guidance for a sign-in the GitHub organization never approved. Tells the user how to grant
     * it and, for a saved token, how to sign out, naming the [source] that's in use.
     */
    fun notApproved(org: String): String = buildString {
        append("The $org organization lets only apps it approved read its repositories, and it has not approved the one behind $source. ")
        if (clientId != null) append("Open https://$host/settings/connections/applications/$clientId and choose Request (or Grant, if you own $org) beside $org. ")
        else append("Ask an owner of $org to approve it (organization settings → Third-party access). ")
        append("Once $org approves it, Try again works.")
        if (saved) append(" Or sign out of GitHub here (Settings → GitHub) to use the GitHub CLI's sign-in, if it has access.")
    }

    companion object {
        /** The app's GitHub OAuth client id, offered for tokens borrowed from the GitHub CLI. */
        const val GH_CLIENT_ID = "YOUR_GITHUB_CLIENT_ID"

        /** Builds the guidance for [token] sign-in against [host]; [appClientId] is used for a saved token. */
        fun of(token: GitHubTokens.Token, host: String, appClientId: String?) = GitHubSignIn(
            source = token.source,
            host = host,
            clientId = when {
                token.saved -> appClientId
                token.source == "the GitHub CLI (gh)" -> GH_CLIENT_ID
                else -> null
            },
            saved = token.saved,
        )
    }
}

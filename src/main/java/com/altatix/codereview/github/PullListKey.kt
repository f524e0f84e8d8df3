package com.altatix.codereview.github

import java.security.MessageDigest

/**
 * Identifies a cached pull list by (API, repository, account, query). [account] is a fingerprint
 * of the token (see [fingerprint]) rather than the raw token. [query] is
 * [PullRequestQuery.toQueryString].
 */
internal data class PullListKey(
    val api: String,
    val repository: String,
    val account: String,
    val query: String,
) {
    companion object {
        fun of(api: String, repository: String, token: String, query: PullRequestQuery) =
            PullListKey(api, repository, fingerprint(token), query.toQueryString())

        /** Hex of the first 16 bytes of the SHA-256 digest of [token]. */
        fun fingerprint(token: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(token.toByteArray(Charsets.UTF_8))
            return digest.take(16).joinToString("") { "%02x".format(it) }
        }
    }
}

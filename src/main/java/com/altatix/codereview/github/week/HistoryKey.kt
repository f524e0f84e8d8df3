/*
 * Keys history by API, repository and account, where `of` derives the account from a token via
 * PullListKey.fingerprint.
 */
package com.altatix.codereview.github.week

import com.altatix.codereview.github.PullListKey

data class HistoryKey(val api: String, val repository: String, val account: String) {
    /**
     * Joins all three fields with '|', e.g. "a|r|x".
     */
    val scope: String get() = "$api|$repository|$account"

    companion object {
        fun of(api: String, repository: String, token: String): HistoryKey =
            HistoryKey(api, repository, PullListKey.fingerprint(token))
    }
}

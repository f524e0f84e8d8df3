package com.altatix.notification

/** A deep link to one of the app's screens, with the values that screen is opened with. */
data class Link(val screen: String, val params: Map<String, String> = emptyMap()) {

    companion object {
        /** The review of [base]..[head]; either end may be a ref, a commit or `WORKTREE`. */
        fun review(base: String, head: String): Link = Link("review", mapOf("base" to base, "head" to head))

        /** The productivity screen, where delivery readings are shown. */
        fun productivity(): Link = Link("productivity")
    }
}

package com.altatix.notification

/**
 * A piece of long-running work to announce: [id] names the kind of work, [title] is shown to the
 * user, [root] is the folder it runs for, and [link] opens the screen it belongs to.
 */
data class Work(val id: String, val title: String, val root: String?, val link: Link)

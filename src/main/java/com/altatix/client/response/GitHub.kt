package com.altatix.client.response

/** The GitHub connection of the open folder and who is signed in. */
data class GitHubStatusResponse(
    /** Whether the folder's repository is on GitHub and a working token reaches it. */
    val configured: Boolean,
    /** Whether the app can sign in itself (an OAuth app is set up). */
    val appAvailable: Boolean,
    val host: String,
    /** The `owner/name` of the folder's GitHub repository. */
    val repository: String?,
    val remote: String?,
    val note: String?,
    val signedIn: Boolean = false,
    /** The signed-in login. */
    val name: String? = null,
    /** Where the token comes from. */
    val source: String? = null,
    /** Whether the token is saved by the app. */
    val saved: Boolean = false,
)

/**
 * The state of a GitHub device-flow sign-in: `idle`, `waiting` (for the person to enter [userCode] at
 * [verificationUri]), `signed-in`, `expired`, `denied` or `failed` (with [message]).
 */
data class GitHubLoginResponse(
    val state: String,
    val host: String? = null,
    val userCode: String? = null,
    val verificationUri: String? = null,
    /** When the code expires, epoch millis. */
    val expiresAt: Long? = null,
    val message: String? = null,
)

/** A pull request of the folder's repository, and the refs a review of it starts and ends at. */
data class PullRequestResponse(
    val number: Int,
    val title: String,
    val url: String,
    val state: String,
    val draft: Boolean,
    val author: String?,
    val baseRef: String,
    val headRef: String,
    val baseSha: String,
    val headSha: String,
    /** Whether the head commit is in the checkout. */
    val headLocal: Boolean,
    /** The ref a review starts at; null when the head commit is not in the checkout. */
    val reviewBase: String?,
    /** The ref a review ends at; null when the head commit is not in the checkout. */
    val reviewHead: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val labels: List<PullRequestLabelResponse>,
    val requestedReviewers: List<String>,
    /** The part's folder under the open folder, `""` for the folder itself. */
    val dir: String,
    /** The `owner/name` of the repository. */
    val repository: String?,
    /** Whether it was read from GitHub. */
    val github: Boolean,
)

/** A pull request label, with its colour as GitHub gives it. */
data class PullRequestLabelResponse(val name: String, val color: String)

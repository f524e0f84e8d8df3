/*
 * Declares the suspending commit operations a review uses: checking status, drafting a message for
 * chosen paths, committing and pushing.
 */
package com.altatix.codereview.commit

import com.altatix.client.request.CommitRequest
import com.altatix.client.request.PushRequest
import com.altatix.client.response.CommitMessageResponse
import com.altatix.client.response.CommitResultResponse
import com.altatix.client.response.CommitStatusResponse

/**
 * Commit operations: status, message generation, commit, push.
 */
interface CommitFlow {
    /**
     * Both ends of the range are nullable, so callers may leave either one unset.
     */
    suspend fun commitStatus(base: String?, head: String?): CommitStatusResponse

    suspend fun commitMessage(paths: List<String>): CommitMessageResponse

    suspend fun commit(request: CommitRequest): CommitResultResponse

    suspend fun push(request: PushRequest): CommitResultResponse
}

/*
 * Publishes a range's draft comments and summary as a pull request review with the given event,
 * returning a Publication.
 */
package com.altatix.codereview.draft

import com.altatix.codereview.diff.FileDiff
import com.altatix.codereview.diff.ResolvedRange
import com.altatix.codereview.store.DraftComment

interface ReviewPublisher {
   suspend fun publish(range: ResolvedRange, pullRequest: Int, event: String, summary: String, comments: List<DraftComment>, files: Map<String, FileDiff>): Publication
}

/*
 * Declares the operations on review drafts, each keyed by a base and head revision pair. They
 * cover starting and following a draft, editing its comments and summary, browsing or restoring
 * kept history, and posting the result. The run members and tested have default bodies, so an
 * implementation that keeps no runs need only supply the rest.
 */
package com.altatix.codereview.draft

import com.altatix.client.request.DraftCommentAddRequest
import com.altatix.client.request.DraftCommentUpdateRequest
import com.altatix.client.request.DraftReviewRequest
import com.altatix.client.request.DraftSummaryRequest
import com.altatix.client.request.PostReviewRequest
import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.DraftProgressResponse
import com.altatix.client.response.PostedReviewResponse
import com.altatix.client.response.ReviewDraftResponse
import com.altatix.client.response.ReviewHistoryEntryResponse
import com.altatix.client.response.ReviewOptionsResponse
import com.altatix.client.response.ReviewRunResponse
import com.altatix.client.response.ReviewedRangeResponse
import com.altatix.codereview.CodeReviewException
import kotlinx.coroutines.flow.Flow

interface ReviewDrafts {
   /**
    * The result is nullable, so callers must handle a range with no draft.
    */
   suspend fun draft(base: String, head: String): ReviewDraftResponse?

   fun follow(base: String, head: String): Flow<DraftProgressResponse>

   /**
    * Unlike the other range lookups, base and head may be null here.
    */
   suspend fun options(base: String?, head: String?): ReviewOptionsResponse

   suspend fun history(base: String, head: String): List<ReviewHistoryEntryResponse>

   suspend fun historyItem(base: String, head: String, id: String): ReviewDraftResponse

   suspend fun restore(base: String, head: String, id: String): ReviewDraftResponse

   suspend fun startDraft(request: DraftReviewRequest): ReviewDraftResponse

   /**
    * Like draft and clear, this may yield null instead of a draft.
    */
   suspend fun cancelDraft(base: String, head: String): ReviewDraftResponse?

   suspend fun clear(base: String, head: String): ReviewDraftResponse?

   suspend fun deleteHistory(base: String, head: String, id: String): List<ReviewHistoryEntryResponse>

   suspend fun updateComment(request: DraftCommentUpdateRequest): ReviewDraftResponse

   suspend fun addComment(request: DraftCommentAddRequest): ReviewDraftResponse

   suspend fun deleteComment(base: String, head: String, id: String): ReviewDraftResponse

   suspend fun updateDraft(request: DraftSummaryRequest): ReviewDraftResponse

   suspend fun post(request: PostReviewRequest): PostedReviewResponse

   suspend fun reviewed(): List<ReviewedRangeResponse>

   suspend fun runs(base: String, head: String): List<ReviewRunResponse> = emptyList()

   /**
    * By default this throws RUN_NOT_FOUND with status 404, so every id counts as missing.
    */
   suspend fun run(base: String, head: String, id: String): ReviewRunResponse = throw CodeReviewException("RUN_NOT_FOUND", "That review run is not kept for this range.", 404)

   /**
    * By default nothing is deleted and an empty list comes back.
    */
   suspend fun deleteRun(base: String, head: String, id: String): List<ReviewRunResponse> = emptyList()

   /**
    * By default state and log are ignored unless overridden.
    */
   suspend fun tested(base: String, head: String, state: String, log: List<DraftLogLine>) = Unit
}

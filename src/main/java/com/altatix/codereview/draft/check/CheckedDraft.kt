/*
 * Holds a check's outcome: kept comments, a proposed count and dropped strings, all read-only.
 */
package com.altatix.codereview.draft.check

import com.altatix.codereview.store.DraftComment

class CheckedDraft(kept: List<DraftComment>, proposed: Int, dropped: List<String>) {
   val kept: List<DraftComment> = kept

   val proposed: Int = proposed

   val dropped: List<String> = dropped
}

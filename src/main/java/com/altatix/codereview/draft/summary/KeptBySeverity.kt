/*
 * Orders draft comments by their severity's position in ReviewSummary.SEVERITIES.
 */
package com.altatix.codereview.draft.summary

import com.altatix.codereview.store.DraftComment

class KeptBySeverity : Comparator<DraftComment> {
    /**
     * Unlisted severities index as -1, so they sort first.
     */
    override fun compare(a: DraftComment, b: DraftComment): Int =
        compareValues(
            ReviewSummary.SEVERITIES.indexOf(a.severity),
            ReviewSummary.SEVERITIES.indexOf(b.severity),
        )
}

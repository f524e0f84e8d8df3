package com.altatix.codereview.draft.write

import com.altatix.client.response.WalkStepResponse
import com.altatix.codereview.draft.check.CheckedDraft

class WrittenPart(
    val drafted: DraftedReview,
    val checked: CheckedDraft,
    val omitted: List<String>,
    // Walk steps that go with this part; empty unless given.
    val walk: List<WalkStepResponse> = emptyList(),
) {
    companion object {
        // Stand-in for a part that failed: an empty draft with a note naming how many files went unreviewed.
        fun failed(index: Int, of: Int, files: Int, why: String?): WrittenPart =
            WrittenPart(
                drafted = DraftedReview(),
                checked =
                    CheckedDraft(
                        emptyList(),
                        0,
                        listOf(
                            "part ${index + 1} of $of failed ($why); its $files files were not reviewed: review them on their own",
                        ),
                    ),
                omitted = emptyList(),
            )
    }
}

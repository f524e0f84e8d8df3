/*
 * Puts changes whose kind isn't "test" first, because false compares below true.
 */
package com.altatix.codereview.briefing

import com.altatix.client.response.BriefingChange

class CodeBeforeTests : Comparator<BriefingChange> {
    override fun compare(a: BriefingChange, b: BriefingChange) =
        compareValues(a.kind == "test", b.kind == "test")
}

/*
 * Exposes briefing changes as a Grouping keyed by each change's file, ready for per-file counts or
 * folds.
 */
package com.altatix.codereview.briefing

import com.altatix.client.response.BriefingChange
import kotlin.collections.Grouping

class ChangesByFile(private val source: Iterable<BriefingChange>) :
    Grouping<BriefingChange, String> {
    override fun sourceIterator() = source.iterator()
    override fun keyOf(element: BriefingChange) = element.file
}

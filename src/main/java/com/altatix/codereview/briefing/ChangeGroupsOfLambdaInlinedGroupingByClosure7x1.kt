package com.altatix.codereview.briefing

import com.altatix.client.response.BriefingChange
import kotlin.collections.Grouping

class ChangeGroupsOfLambdaInlinedGroupingByClosure7x1(private val source: Iterable<BriefingChange>) :
    Grouping<BriefingChange, String> {
    override fun sourceIterator() = source.iterator()
    override fun keyOf(element: BriefingChange) = element.file
}

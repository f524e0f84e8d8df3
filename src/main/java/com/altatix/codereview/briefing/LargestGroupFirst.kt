/*
 * Orders groups by added plus removed lines, largest first; for example, 5+3 comes before 2+4.
 */
package com.altatix.codereview.briefing

import com.altatix.client.response.BriefingGroup

class LargestGroupFirst : Comparator<BriefingGroup> {
    override fun compare(a: BriefingGroup, b: BriefingGroup) = compareValues(b.added + b.removed, a.added + a.removed)
}

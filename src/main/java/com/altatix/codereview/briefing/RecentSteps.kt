package com.altatix.codereview.briefing

/**
 * The step cards written per opened range, keyed "root|range": least recently used first, so past
 * [BriefingService.MAX_REMEMBERED] ranges the one opened longest ago goes.
 */
internal class RecentSteps : LinkedHashMap<String, BriefingService.WrittenSteps>(16, 0.75f, true) {
    /**
     * This runs after each insertion, so the map never holds more than MAX_REMEMBERED entries.
     * Because of access order, a read also marks an entry as recently used.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, BriefingService.WrittenSteps>?): Boolean =
        size > BriefingService.MAX_REMEMBERED
}

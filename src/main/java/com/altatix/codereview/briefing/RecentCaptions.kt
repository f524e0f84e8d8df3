package com.altatix.codereview.briefing

/**
 * The captions written per opened range, keyed "root|range": least recently used first, so past
 * [BriefingService.MAX_REMEMBERED] ranges the one opened longest ago goes.
 */
internal class RecentCaptions : LinkedHashMap<String, BriefingService.Written>(16, 0.75f, true) {
    /**
     * This runs after each insertion, so the map never holds more than MAX_REMEMBERED entries.
     * Because of access order, a read also marks an entry as recently used.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, BriefingService.Written>?): Boolean =
        size > BriefingService.MAX_REMEMBERED
}
